/*
 * Tracks the sharding state of one compiled section mesh: one shard group per layer, the owning
 * section, and the generation it was started under. The first begin registers the mesh with the
 * owner's pending set and with the dispatcher's upload registry. uploaded passes a finished layer
 * on to the owner only while nothing has gone stale. release returns each layer's shards to that
 * layer's vertex store and undoes both registrations. A cancel on the owner bumps its pending
 * generation, which makes every older state fail isCurrent and ignore late upload callbacks.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;

import org.slf4j.Logger;

public final class TerrainMeshState
{
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shard groups are created lazily by begin, at most one per layer, and all of them are dropped
     * by release.
     */
    private final Map<ChunkSectionLayer, TerrainLayerShards> layers = new EnumMap<>(ChunkSectionLayer.class);
    /**
     * Stays null until generation or begin sets it, and while it is null isCurrent reports true.
     */
    private TerrainSectionAccess owner;
    /**
     * Set only by the first begin, so a null value here is what marks a state that has not yet
     * been registered.
     */
    private CompiledSectionMesh parent;
    private long generation;
    private boolean released;
    private TerrainCpuBatch cpuBatch;

    public void cpuBatch(final TerrainCpuBatch cpuBatch)
    {
        this.cpuBatch = cpuBatch;
    }

    public TerrainCpuBatch cpuBatch()
    {
        return cpuBatch;
    }

    public void generation(final TerrainSectionAccess owner, final long generation)
    {
        this.owner = owner;
        this.generation = generation;
    }
    public boolean isCurrent(final TerrainSectionAccess owner)
    {
        // Example: the stored generation is 3 and a cancel has moved the owner's counter to 4, so
        // this returns false and stage drops the work. A different owner also gives false.
        return this.owner == null || this.owner == owner && generation == owner.scena$pending().generation();
    }
    public TerrainSectionAccess owner()
    {
        return owner;
    }
    public boolean isReleased()
    {
        return released;
    }
    public TerrainLayerShards layer(final ChunkSectionLayer layer)
    {
        return layers.get(layer);
    }
    public TerrainLayerShards begin(
        final TerrainSectionAccess owner,
        final CompiledSectionMesh parent,
        final ChunkSectionLayer layer,
        final List<ByteBuffer> vertices,
        final int stride,
        final int budget)
    {
        if (released)
            throw new IllegalStateException("Cannot initialize a released mesh");
        if (this.parent == null)
        {
            // Keeps a generation that was already set through generation(...) instead of
            // overwriting it.
            if (this.owner == null)
                generation(owner, owner.scena$pending().generation());
            this.parent = parent;
            owner.scena$pending().add(parent);
            ((TerrainDispatcherAccess)owner.scena$dispatcher()).scena$uploads().add(this);
        }
        // Every layer of one state must share the same owner and parent, so a begin from another
        // section throws.
        if (this.owner != owner || this.parent != parent)
            throw new IllegalStateException("Terrain shard owner changed");
        // A repeated begin for the same layer returns the existing shards and ignores the new
        // vertices, stride and budget.
        return layers.computeIfAbsent(layer, ignored -> new TerrainLayerShards(vertices, stride, budget, layer));
    }
    public void uploaded(final ChunkSectionLayer layer)
    {
        // Holds the same dispatcher lock as TerrainShardHooks.stage, so this check and the
        // notification cannot interleave with staging.
        owner.scena$dispatcher().lock();
        try
        {
            // Late callbacks are dropped when the state is released, when a cancel has changed the
            // generation, or when the registry is closed.
            if (released || generation != owner.scena$pending().generation() || ((TerrainDispatcherAccess)owner.scena$dispatcher()).scena$uploads().isClosed())
                return;
            TerrainShardStats.recordShardsUploaded(layers.get(layer).keys().size());
            LOGGER.info("Experimental terrain shards uploaded: layer={}, shards={}", layer, layers.get(layer).keys().size());
            owner.scena$vertexUploaded(parent, layer);
        }
        finally
        {
            owner.scena$dispatcher().unlock();
        }
    }
    public void release()
    {
        if (released)
            return;
        released = true;
        // Only a state that went through begin registered anything, so only then are shards
        // returned and registrations undone.
        if (owner != null && parent != null)
        {
            final TerrainDispatcherAccess dispatcher = (TerrainDispatcherAccess)owner.scena$dispatcher();
            layers.forEach((layer, layerShards) -> layerShards.release(dispatcher.scena$vertices(layer)));
            owner.scena$pending().published(parent);
            dispatcher.scena$uploads().remove(this);
        }
        // The map is cleared in both branches, so layer(...) returns null afterwards and
        // TerrainShardHooks.first and appendDraws treat the mesh as unsharded.
        layers.clear();
    }
}
