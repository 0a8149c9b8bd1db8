/*
 * Holds every TerrainMeshState that began sharding under one dispatcher. close marks the registry
 * disposed, cancels each owner's tasks and releases each state, and after that add throws.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TerrainUploadRegistry
{
    private final Set<TerrainMeshState> meshes = new LinkedHashSet<>();
    private boolean closed;
    public void add(final TerrainMeshState state)
    {
        if (closed)
            throw new IllegalStateException("Terrain dispatcher has been disposed");
        meshes.add(state);
    }
    public void remove(final TerrainMeshState state)
    {
        meshes.remove(state);
    }
    public boolean isClosed()
    {
        return closed;
    }
    public void close()
    {
        closed = true;
        // Iterates over a copy because TerrainMeshState.release removes itself from this set.
        for (final TerrainMeshState state : new ArrayList<>(meshes))
        {
            state.owner().scena$cancelTasks();
            state.release();
        }
        meshes.clear();
    }
}
