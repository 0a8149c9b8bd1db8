/*
 * Holds the meshes a section still has in flight, in insertion order, plus a generation counter.
 * cancel bumps the counter, so older TerrainMeshState instances stop being current, then hands
 * each pending mesh to the release callback.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class TerrainSectionState<M>
{
    private long generation;
    private final Set<M> pending = new LinkedHashSet<>();
    public long generation()
    {
        return generation;
    }
    public void add(final M mesh)
    {
        pending.add(mesh);
    }
    public void published(final M mesh)
    {
        pending.remove(mesh);
    }
    public void cancel(final Consumer<M> release)
    {
        generation++;
        // Iterates over a copy, so a callback that calls published can remove meshes without
        // breaking the loop.
        for (final M mesh : new ArrayList<>(pending))
            release.accept(mesh);
        pending.clear();
    }
}
