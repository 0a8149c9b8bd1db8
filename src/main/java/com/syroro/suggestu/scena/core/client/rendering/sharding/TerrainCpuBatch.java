/*
 * Splits large non-translucent terrain layers into CPU-side vertex shards while one section
 * compiles on one thread. compile installs a thread-local batch around the compile operation.
 * rotate, given a layer's current builder, seals it once one more quad would pass the byte budget
 * and swaps in a fresh builder. After the operation, finish appends each sharded layer's final
 * mesh from the results, and the batch is attached to those results. Later callers read shard
 * buffers per layer, count extra quads, and release single layers or the whole batch.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.SectionPos;

import org.slf4j.Logger;

public final class TerrainCpuBatch
{

    /**
     * Byte budget per builder: 32 * 1024 * 1024 = 33,554,432 bytes.
     */
    public static final int MAX_VERTEX_BYTES = 32 * 1024 * 1024;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counters that cap debug output at 10 rotate-check lines and 20 compile-result lines.
     */
    private static int ROTATE_LOGS;
    private static int COMPILE_LOGS;
    /**
     * Batch of the compile running on this thread, or null outside compile; rotate does nothing
     * when it is null.
     */
    private static final ThreadLocal<TerrainCpuBatch> CURRENT = new ThreadLocal<>();

    /**
     * Pairs a sealed mesh with the byte buffer backing it so closing frees both; owner is null for
     * a layer's first shard, whose builder memory this batch did not create.
     */
    private record OwnedMesh(MeshData mesh, ByteBufferBuilder owner)
    {
        void close()
        {
            mesh.close();
            if (owner != null) owner.close();
        }
    }

    /**
     * Sealed shards per layer in seal order; after finish each list ends with the results' own
     * mesh for that layer.
     */
    private final Map<ChunkSectionLayer, List<OwnedMesh>> meshes = new EnumMap<>(ChunkSectionLayer.class);
    /**
     * Backing buffer of the builder this batch created and is currently filling for each layer; it
     * moves into an OwnedMesh when that builder is sealed.
     */
    private final Map<ChunkSectionLayer, ByteBufferBuilder> current = new EnumMap<>(ChunkSectionLayer.class);
    /**
     * Set by finish so quadCount skips the last entry of each list.
     */
    private boolean finished;
    /**
     * Largest builder byte estimate seen by rotate; used only in the debug log.
     */
    private long maxBuilderBytes;

    private TerrainCpuBatch() {}

    public static SectionCompiler.Results compile(final SectionPos pos, final Supplier<SectionCompiler.Results> operation)
    {
        // With the gate off the compile runs unchanged and no batch exists.
        if (!TerrainShardGate.isEnabled()) return operation.get();
        // rotate finds the batch through CURRENT, so only one batch may be active per thread.
        if (CURRENT.get() != null) throw new IllegalStateException("Nested terrain compilation on the same thread");
        final TerrainCpuBatch batch = new TerrainCpuBatch();
        TerrainShardStats.recordCompile();
        CURRENT.set(batch);
        // Stays false until the results own the batch; any earlier exception makes the finally
        // block close the batch.
        boolean transferred = false;
        try
        {
            final SectionCompiler.Results results = operation.get();
            long bytes = 0;
            // Sums the remaining vertex bytes of all rendered layers; used only for the debug log.
            for (final MeshData part : results.renderedLayers.values()) bytes += part.vertexBuffer().remaining();
            // Logs only when the system property scena.debugTerrainSharding is true and the total
            // is above 1 MiB (1,048,576 bytes).
            if (Boolean.getBoolean("scena.debugTerrainSharding") && COMPILE_LOGS < 20 && bytes > 1024L * 1024L)
            {
                COMPILE_LOGS++;
                LOGGER.info("Terrain compile result: pos={} layers={} bytes={} builder={} batches={}", pos, results.renderedLayers.size(), bytes, batch.maxBuilderBytes, batch.meshes.size());
            }
            // finish must run before the batch is attached. If a sharded layer lacks a valid tail
            // it throws, transferred stays false, and the batch is closed.
            batch.finish(results);
            ((TerrainCpuResultAccess) (Object) results).scena$cpuBatch(batch);
            transferred = true;
            return results;
        }
        finally
        {
            // Cleared on every exit so the next compile on this thread passes the nesting check.
            CURRENT.remove();
            if (!transferred) batch.close();
        }
    }

    /**
     * Returns either the given builder unchanged or a new one that is also stored in builders, so
     * the caller must keep writing to the returned builder.
     */
    public static BufferBuilder rotate(final Map<ChunkSectionLayer, BufferBuilder> builders, final ChunkSectionLayer layer, final BufferBuilder builder)
    {
        final TerrainCpuBatch batch = CURRENT.get();
        // Translucent layers and calls made outside compile are never sharded.
        if (batch == null || layer == ChunkSectionLayer.TRANSLUCENT)
        {
            return builder;
        }
        final TerrainBuilderAccess access = (TerrainBuilderAccess) builder;
        final int vertices = access.scena$vertexCount();
        final int stride = access.scena$format().getVertexSize();
        // Widened to long so vertices * stride cannot overflow an int.
        final long builderBytes = (long) vertices * stride;
        batch.maxBuilderBytes = Math.max(batch.maxBuilderBytes, builderBytes);
        if (Boolean.getBoolean("scena.debugTerrainSharding") && ROTATE_LOGS < 10)
        {
            ROTATE_LOGS++;
            LOGGER.info("Terrain rotate check: layer={} vertices={} stride={} bytes={}", layer, vertices, stride, builderBytes);
        }
        if (!shouldRotate(vertices, stride))
        {
            return builder;
        }
        // Seal the full builder as a CPU shard and continue the layer in a fresh one.
        final MeshData mesh = builder.buildOrThrow();
        // The sealed mesh takes the buffer created by this batch's previous rotation of the layer,
        // or null on the first rotation.
        batch.meshes.computeIfAbsent(layer, ignored -> new ArrayList<>()).add(new OwnedMesh(mesh, batch.current.remove(layer)));
        TerrainShardStats.recordBuilderRotation();
        if (Boolean.getBoolean("scena.debugTerrainSharding")) LOGGER.info("Terrain builder rotated: layer={} vertices={} bytes={}", layer, vertices, builderBytes);
        // Fresh builder memory with a starting size of 1 << 15 = 32,768 bytes, tracked in current
        // so close can free it if it is never sealed.
        final ByteBufferBuilder buffer = new ByteBufferBuilder(1 << 15);
        batch.current.put(layer, buffer);
        // Uses the sealed builder's format and quad topology, so all shards of a layer share one
        // stride.
        final BufferBuilder next = new BufferBuilder(buffer, PrimitiveTopology.QUADS, access.scena$format());
        builders.put(layer, next);
        return next;
    }

    // Rotates only on a quad boundary, when one more quad would exceed the byte budget.
    static boolean shouldRotate(final int vertices, final int stride)
    {
        // Example with stride 32: at 1,048,572 vertices, (1,048,572 + 4) * 32 = 33,554,432, which
        // is not above the budget, so no rotation. At 1,048,576 vertices, 1,048,580 * 32 =
        // 33,554,560, which is above it, so the builder rotates.
        return vertices > 0 && vertices % 4 == 0 && (vertices + 4L) * stride > MAX_VERTEX_BYTES;
    }

    private void finish(final SectionCompiler.Results results)
    {
        for (final Map.Entry<ChunkSectionLayer, List<OwnedMesh>> entry : meshes.entrySet())
        {
            final var layer = entry.getKey();
            final var tail = results.renderedLayers.get(layer);
            // Every layer that rotated at least once must still have a mesh in the results, and
            // that mesh must have no index buffer; otherwise the compile fails.
            if (tail == null || tail.indexBuffer() != null)
            {
                throw new IllegalStateException("Sharded opaque terrain must have a nonempty implicit-index tail");
            }
            // The tail goes last in the list, paired with the buffer from the layer's latest
            // rotation; layers that never rotated get no entry.
            entry.getValue().add(new OwnedMesh(tail, current.remove(layer)));
        }
        finished = true;
    }

    public static long additionalQuadCount(final SectionCompiler.Results results)
    {
        // Results that do not carry the accessor count as zero extra quads.
        if (!((Object) results instanceof TerrainCpuResultAccess access)) return 0;
        final TerrainCpuBatch attached = access.scena$cpuBatch();
        // Before attachment, while still inside compile, falls back to this thread's running
        // batch.
        final TerrainCpuBatch batch = attached == null ? CURRENT.get() : attached;
        return batch == null ? 0 : batch.quadCount();
    }

    /**
     * The layer methods and close synchronize on the batch, so reads and releases from different
     * threads do not interleave.
     */
    public synchronized boolean hasLayer(final ChunkSectionLayer layer)
    {
        return meshes.containsKey(layer);
    }

    public synchronized List<ByteBuffer> buffers(final ChunkSectionLayer layer)
    {
        final List<OwnedMesh> owned = meshes.get(layer);
        if (owned == null) throw new IllegalArgumentException("Layer has no CPU shards: " + layer);
        // Returns each shard's vertex buffer in seal order, with the tail last once finished;
        // throws for a layer that never rotated.
        return owned.stream().map(mesh -> mesh.mesh().vertexBuffer()).toList();
    }

    public long quadCount()
    {
        long count = 0;
        for (final List<OwnedMesh> parts : meshes.values())
        {
            // Once finished, the last part is the compile result's own tail and is not counted.
            final int limit = parts.size() - (finished ? 1 : 0);
            for (int i = 0; i < limit; i++)
            {
                // Four vertices per quad: a shard of 1,048,576 vertices adds 262,144 quads.
                count += parts.get(i).mesh().drawState().vertexCount() / 4;
            }
        }
        return count;
    }

    public synchronized void releaseLayer(final ChunkSectionLayer layer)
    {
        // Removing the entry first makes a repeat release of the same layer a no-op.
        final List<OwnedMesh> owned = meshes.remove(layer);
        if (owned != null) owned.forEach(OwnedMesh::close);
    }

    public synchronized void close()
    {
        // Iterates a copy because releaseLayer removes keys; afterwards it frees the buffers of
        // builders that were never sealed.
        for (final var layer : List.copyOf(meshes.keySet())) releaseLayer(layer);
        current.values().forEach(ByteBufferBuilder::close);
        current.clear();
    }
}
