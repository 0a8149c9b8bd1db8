/*
 * Routes compiled terrain layers through sharding, stages them, and expands their draws. eligible
 * and needsShards pick the path: the gate must be on, the layer must not be translucent, the data
 * must be vertex-only, and it must either sit in a CPU batch or exceed the byte budget. stage runs
 * under the dispatcher lock, creates the layer's shards on first use through
 * TerrainMeshState.begin, and routes upload completion back through state.uploaded. At draw time,
 * first swaps the mesh for shard 0 and appendDraws adds one draw for each remaining shard.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.slf4j.Logger;

public final class TerrainShardHooks
{
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Caps the debug log in needsShards at five lines for the whole process.
     */
    private static int NEEDS_SHARDS_LOGS;
    private TerrainShardHooks() {}

    public static boolean eligible(
        final ChunkSectionLayer layer,
        final ByteBuffer vertices,
        final ByteBuffer indices)
    {
        // Returns false for every layer when the gate property is off.
        return TerrainShardGate.isEnabled() && layer != ChunkSectionLayer.TRANSLUCENT && vertices != null && indices == null;
    }
    public static boolean needsShards(
        final TerrainSectionAccess owner,
        final CompiledSectionMesh mesh,
        final ChunkSectionLayer layer,
        final int totalBytes)
    {
        final TerrainCpuBatch batch = ((TerrainMeshAccess)mesh).scena$shards().cpuBatch();
        final int budget = budget((TerrainDispatcherAccess)owner.scena$dispatcher(), layer);
        if (Boolean.getBoolean("scena.debugTerrainSharding") && NEEDS_SHARDS_LOGS < 5)
        {
            NEEDS_SHARDS_LOGS++;
            LOGGER.info("Terrain shard check: layer={} bytes={} budget={} cpuBatch={}", layer, totalBytes, budget, batch != null && batch.hasLayer(layer));
        }
        // Because && binds before ||, a layer held in the CPU batch is sharded whatever its size.
        // Otherwise the size decides: with an 8 MiB budget, 9 MiB gives true and exactly 8 MiB
        // gives false.
        return batch != null && batch.hasLayer(layer) || totalBytes > budget;
    }
    private static int budget(final TerrainDispatcherAccess dispatcher, final ChunkSectionLayer layer)
    {
        // Smallest of MAX_VERTEX_BYTES, staging capacity and the layer's heap capacity. Example:
        // staging 8 MiB, heap 64 MiB gives 8 MiB.
        return Math.min(TerrainCpuBatch.MAX_VERTEX_BYTES, Math.min(dispatcher.scena$stagingCapacity(), dispatcher.scena$heapCapacity(layer)));
    }
    public static boolean stage(
        final TerrainSectionAccess owner,
        final ChunkSectionLayer layer,
        final CompiledSectionMesh parent,
        final ByteBuffer vertices)
    {
        final SectionRenderDispatcher dispatcher = owner.scena$dispatcher();
        dispatcher.lock();
        try
        {
            final TerrainMeshState state = ((TerrainMeshAccess)parent).scena$shards();
            final TerrainDispatcherAccess access = (TerrainDispatcherAccess)dispatcher;
            // A closed registry means the dispatcher is disposed, so the section's tasks are
            // cancelled. Going on would also make begin throw when it tries to register.
            if (access.scena$uploads().isClosed())
            {
                owner.scena$cancelTasks();
                return false;
            }
            // A released state, or one whose generation a cancel has moved past, is dropped
            // without staging.
            if (state.isReleased() || !state.isCurrent(owner))
            {
                return false;
            }

            final int stride = layer.vertexFormat().getVertexSize();
            final TerrainCpuBatch batch = state.cpuBatch();
            final boolean cpuSharded = batch != null && batch.hasLayer(layer);
            // When the CPU batch holds this layer, its buffers replace the vertices that were
            // passed in.
            final List<ByteBuffer> sources = cpuSharded ? batch.buffers(layer) : List.of(vertices);
            TerrainLayerShards shards = state.layer(layer);
            // Only the first stage for a layer creates and logs the shards. Later calls, such as a
            // retry after a rejection, reuse them.
            if (shards == null)
            {
                shards = state.begin(owner, parent, layer, sources, stride, budget(access, layer));
                LOGGER.info(
                    "Experimental terrain sharding: layer={}, bytes={}, shards={}, shardBudget={}",
                    layer, sources.stream().mapToLong(Buffer::remaining).sum(),
                    shards.keys().size(), budget(access, layer));
                parent.setIndexBufferUploaded(layer);
                // Counts every shard as staged as soon as the layer is split, not as each one is
                // accepted.
                TerrainShardStats.recordLayerSharded(shards.keys().size());
            }
            final boolean accepted = shards.stage(
                sources,
                access.scena$vertices(layer),
                () -> state.uploaded(layer));
            // The batch's copy of the layer is released only after the shards accept it, so a
            // rejected attempt keeps the data for a retry.
            if (accepted && cpuSharded)
                batch.releaseLayer(layer);

            if (!accepted && RenderSystem.isOnRenderThread())
                dispatcher.uploadTerrainBuffersToGpu();
            // False means nothing was taken, either because the registry was closed, the state was
            // stale, or the shards rejected the data.
            return accepted;
        }
        finally
        {
            dispatcher.unlock();
        }
    }
    public static SectionMesh first(final SectionMesh mesh, final ChunkSectionLayer layer)
    {
        // For a sharded layer, the caller's first draw is made against shard 0's key. A mesh
        // without shards for this layer is returned unchanged.
        if (mesh instanceof TerrainMeshAccess access)
        {
            final TerrainLayerShards shards = access.scena$shards().layer(layer);
            if (shards != null)
                return shards.keys().getFirst();
        }
        return mesh;
    }
    public static <T> boolean appendDraws(
        final Consumer<RenderPass.Draw<T>> append,
        final RenderPass.Draw<T> first,
        final SectionMesh parent,
        final ChunkSectionLayer layer,
        final SectionRenderDispatcher dispatcher)
    {
        append.accept(first);
        if (parent instanceof TerrainMeshAccess access)
        {
            final TerrainLayerShards shards = access.scena$shards().layer(layer);
            if (shards != null)
            {
                final int stride = layer.vertexFormat().getVertexSize();
                // Starts at 1 because the first draw, built from first(...), already covers shard
                // 0.
                for (int i = 1; i < shards.keys().size(); i++)
                {
                    final SectionMesh key = shards.keys().get(i);
                    final var slice = dispatcher.getRenderSectionSlice(key, layer);
                    // Every shard after the first must have a GPU slice by draw time, and a
                    // missing one throws rather than being skipped.
                    if (slice == null)
                        throw new IllegalStateException("Published terrain shard has no GPU allocation");
                    // Turns the slice's byte offset into a base vertex. Example: offset 96000 with
                    // stride 32 gives base 3000. toIntExact throws if the result does not fit in
                    // an int.
                    final int base = Math.toIntExact(slice.vertexBufferOffset() / stride);
                    // Each extra draw reuses the first draw's slot and uniform consumer, has no
                    // index buffer, and takes its index count from the shard key's section draw.
                    append.accept(new RenderPass.Draw<>(
                        first.slot(), slice.vertexBuffer(), null, null, 0,
                        key.getSectionDraw(layer).indexCount(), base,
                        first.uniformUploaderConsumer()));
                }
                TerrainShardStats.recordDrawsAppended(shards.keys().size() - 1);
            }
        }
        // Returns true on every path that does not throw.
        return true;
    }
}
