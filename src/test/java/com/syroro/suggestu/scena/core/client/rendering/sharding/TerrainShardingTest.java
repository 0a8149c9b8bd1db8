package com.syroro.suggestu.scena.core.client.rendering.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.UberGpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.syroro.suggestu.scena.example.ExampleGame;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TerrainShardingTest
{

    private static final SectionPos POS = new SectionPos(0, 0, 0);
    private static final ChunkSectionLayer SOLID = ChunkSectionLayer.SOLID;

    private final SectionRenderDispatcher dispatcher = new SectionRenderDispatcher(ExampleGame.STAGING_CAPACITY, ExampleGame.HEAP_CAPACITY);
    private final SectionRenderDispatcher.RenderSection section = new SectionRenderDispatcher.RenderSection(dispatcher);

    @BeforeAll
    static void onRenderThread()
    {
        // Set up once for the class, before any test compiles or uploads.
        RenderSystem.initRenderThread();
    }

    private ExampleGame.Compiled shown()
    {
        final ExampleGame.Compiled compiled = ExampleGame.compile(section, ExampleGame.QUADS);
        // The section is expected to show the mesh in frame 3; SOLID has three shards in this
        // workload.
        assertEquals(3, ExampleGame.upload(section, compiled));
        return compiled;
    }

    private static TerrainLayerShards solidShards(final ExampleGame.Compiled compiled)
    {
        return ((TerrainMeshAccess) compiled.mesh()).scena$shards().layer(SOLID);
    }

    @Test
    void compileSplitsAnOpaqueLayerAtThirtyTwoMebibytes()
    {
        final ExampleGame.Compiled compiled = ExampleGame.compile(section, ExampleGame.QUADS);
        // 262,144 is 32 MiB over 128 bytes per quad; the tail buffer holds the other 300,000 −
        // 262,144 = 37,856 quads, 4,845,568 bytes.
        assertEquals(262_144, TerrainCpuBatch.additionalQuadCount(compiled.results()));
        final TerrainCpuBatch batch = ((TerrainCpuResultAccess) compiled.results()).scena$cpuBatch();
        assertEquals(List.of(TerrainCpuBatch.MAX_VERTEX_BYTES, (300_000 - 262_144) * 128), batch.buffers(SOLID).stream().map(ByteBuffer::remaining).toList());
        // CUTOUT's 20,000 quads stay under the split, so the batch has no entry for it.
        assertFalse(batch.hasLayer(ChunkSectionLayer.CUTOUT));
    }

    @Test
    void aRefusedStageIsTriedEachFrameUntilTheSectionShowsTheMesh()
    {
        final ExampleGame.Compiled compiled = shown();
        assertSame(compiled.mesh(), section.getSectionMesh());
        // Three SOLID shards, while CUTOUT, left whole, has no shard record.
        assertEquals(3, solidShards(compiled).keys().size());
        assertNull(((TerrainMeshAccess) compiled.mesh()).scena$shards().layer(ChunkSectionLayer.CUTOUT));
    }

    @Test
    void appendedDrawsStartAtEachShardsBaseVertex()
    {
        final List<RenderPass.Draw<Object>> draws = ExampleGame.draws(dispatcher, shown().mesh(), SOLID);
        // Base vertices step by 524,288, which is 16 MiB of 32-byte vertices; each full shard
        // draws 131,072 quads × 6 = 786,432 indices, and the last 37,856 × 6 = 227,136.
        assertEquals(List.of(0, 524_288, 1_048_576), draws.stream().map(RenderPass.Draw::baseVertex).toList());
        assertEquals(List.of(786_432, 786_432, 227_136), draws.stream().map(RenderPass.Draw::indexCount).toList());
    }

    @Test
    void aCancelReleasesPendingMeshesAndRefusesStaleOnes()
    {
        final ExampleGame.Compiled pending = ExampleGame.compile(section, ExampleGame.QUADS);
        final ByteBuffer vertices = pending.results().renderedLayers.get(SOLID).vertexBuffer();
        assertFalse(TerrainShardHooks.stage(section, SOLID, pending.mesh(), vertices));
        // Only the first shard is staged, so the rest have no GPU memory to draw from.
        assertThrows(IllegalStateException.class, () -> ExampleGame.draws(dispatcher, pending.mesh(), SOLID));
        final SectionMesh firstShard = TerrainShardHooks.first(pending.mesh(), SOLID);
        // Started before the cancel, so after it both the pending mesh and this later one are
        // refused.
        final ExampleGame.Compiled stale = ExampleGame.compile(section, ExampleGame.QUADS);
        section.scena$cancelTasks();
        assertTrue(((TerrainMeshAccess) pending.mesh()).scena$shards().isReleased());
        // The first shard's slice is gone, so the key saved before the cancel now finds nothing.
        assertNull(dispatcher.getRenderSectionSlice(firstShard, SOLID));
        assertFalse(TerrainShardHooks.stage(section, SOLID, pending.mesh(), vertices));
        assertFalse(TerrainShardHooks.stage(section, SOLID, stale.mesh(), stale.results().renderedLayers.get(SOLID).vertexBuffer()));
        // The refused stage left no SOLID shard record on the stale mesh.
        assertNull(((TerrainMeshAccess) stale.mesh()).scena$shards().layer(SOLID));
    }

    @Test
    void closingTheDispatcherReleasesShardsAndRefusesStages()
    {
        final ExampleGame.Compiled compiled = shown();
        // Keys taken while the mesh is shown, so each can be checked after close.
        final List<SectionMesh> keys = solidShards(compiled).keys();
        final ExampleGame.Compiled next = ExampleGame.compile(section, ExampleGame.QUADS);
        dispatcher.close();
        assertTrue(dispatcher.scena$uploads().isClosed());
        keys.forEach(key -> assertNull(dispatcher.getRenderSectionSlice(key, SOLID)));
        // The generation is read before the stage so its change can be measured.
        final long generation = section.scena$pending().generation();
        assertFalse(TerrainShardHooks.stage(section, SOLID, next.mesh(), next.results().renderedLayers.get(SOLID).vertexBuffer()));
        // A stage on a closed dispatcher cancels the section's tasks.
        assertEquals(generation + 1, section.scena$pending().generation());
    }

    @Test
    void statsCountEachStep()
    {
        final TerrainShardStats.Snapshot before = TerrainShardStats.snapshot();
        ExampleGame.draws(dispatcher, shown().mesh(), SOLID);
        final TerrainShardStats.Snapshot after = TerrainShardStats.snapshot();
        // One compile sharding one layer, three shards staged and three uploaded, two draws
        // appended after the first, and one builder rotation at the 32 MiB point.
        assertEquals(new TerrainShardStats.Snapshot(1, 1, 3, 3, 2, 1), new TerrainShardStats.Snapshot(
            after.compiles() - before.compiles(), after.layersSharded() - before.layersSharded(), after.shardsStaged() - before.shardsStaged(),
            after.shardsUploaded() - before.shardsUploaded(), after.drawsAppended() - before.drawsAppended(), after.builderRotations() - before.builderRotations()));
    }

    @Test
    void rotationHappensOnlyOnAQuadBoundaryBeforeThirtyTwoMebibytesAreExceeded()
    {
        // Vertex counts with 32-byte vertices: 1,048,572 is a quad boundary below 32 MiB,
        // 1,048,575 falls mid-quad, and 1,048,576 is both a boundary and exactly 32 MiB; zero
        // vertices don't rotate whatever the vertex size.
        assertFalse(TerrainCpuBatch.shouldRotate(1_048_572, 32));
        assertFalse(TerrainCpuBatch.shouldRotate(1_048_575, 32));
        assertTrue(TerrainCpuBatch.shouldRotate(1_048_576, 32));
        assertFalse(TerrainCpuBatch.shouldRotate(0, 33_554_432));
    }

    @Test
    void translucentTerrainIsNeverSplit()
    {
        // Only TRANSLUCENT gets quads, and its 300,000 quads keep all 1,200,000 vertices in one
        // mesh.
        final ExampleGame.Compiled compiled = ExampleGame.compile(section, 0, 0, 300_000);
        assertEquals(0, TerrainCpuBatch.additionalQuadCount(compiled.results()));
        assertEquals(1_200_000, compiled.results().renderedLayers.get(ChunkSectionLayer.TRANSLUCENT).drawState().vertexCount());
    }

    @Test
    void aNestedCompileIsRefused()
    {
        // A compile started inside another compile's build throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> TerrainCpuBatch.compile(POS, () -> TerrainCpuBatch.compile(POS, SectionCompiler.Results::new)));
    }

    @Test
    void aSplitLayerWhoseTailHasAnIndexBufferFailsAndFreesItsBatch()
    {
        final AtomicReference<BufferBuilder> rotated = new AtomicReference<>();
        assertThrows(IllegalStateException.class, () -> TerrainCpuBatch.compile(POS, () ->
        {
            final BufferBuilder builder = new BufferBuilder(new ByteBufferBuilder(TerrainCpuBatch.MAX_VERTEX_BYTES), PrimitiveTopology.QUADS, SOLID.vertexFormat());
            // MAX_VERTEX_BYTES / 32 vertices fill the builder to exactly the limit, so rotate
            // splits it and hands back a new builder for the rest.
            for (int vertex = 0; vertex < TerrainCpuBatch.MAX_VERTEX_BYTES / 32; vertex++) builder.addVertex(0, 0, 0);
            rotated.set(TerrainCpuBatch.rotate(new EnumMap<>(ChunkSectionLayer.class), SOLID, builder));
            final SectionCompiler.Results results = new SectionCompiler.Results();
            // The tail mesh carries a 24-byte index buffer, which makes the compile of this split
            // layer fail.
            results.renderedLayers.put(SOLID, new MeshData(ByteBuffer.allocate(128), ByteBuffer.allocate(24), new MeshData.DrawState(4)));
            return results;
        }));
        // The buffer that the batch made for the rest of the layer was closed with it.
        assertThrows(IllegalStateException.class, () -> rotated.get().addVertex(0, 0, 0));
    }

    @Test
    void planSlicesAreWholeQuadsWithinTheBudget()
    {
        // With 32-byte vertices a quad is 128 bytes, so a 1000-byte budget fits 7 quads: 896
        // bytes, 28 vertices, 42 indices; 2048 bytes give two such slices and a last one of 256
        // bytes, 2 quads.
        assertEquals(List.of(new TerrainShardSlice(0, 0, 896, 28, 42), new TerrainShardSlice(1, 896, 896, 28, 42), new TerrainShardSlice(2, 1792, 256, 8, 12)),
            TerrainShardPlan.create(2048, 32, 1000).slices());
        // Refused inputs: a zero or maximal vertex size, no bytes, 2^31 bytes, 2000 bytes that
        // aren't whole 128-byte quads, a 100-byte budget below one quad, and 1025 one-quad slices.
        assertThrows(IllegalArgumentException.class, () -> TerrainShardPlan.create(2048, 0, 1000));
        assertThrows(IllegalArgumentException.class, () -> TerrainShardPlan.create(2048, Integer.MAX_VALUE, 1000));
        assertThrows(IllegalArgumentException.class, () -> TerrainShardPlan.create(0, 32, 1000));
        assertThrows(IllegalArgumentException.class, () -> TerrainShardPlan.create(1L << 31, 32, 1000));
        assertThrows(IllegalArgumentException.class, () -> TerrainShardPlan.create(2000, 32, 1000));
        assertThrows(IllegalArgumentException.class, () -> TerrainShardPlan.create(2048, 32, 100));
        assertThrows(IllegalArgumentException.class, () -> TerrainShardPlan.create(128 * 1025, 32, 128));
    }

    @Test
    void layerShardsRetryRefusedSlicesAndCompleteOnce()
    {
        final List<ByteBuffer> sources = List.of(ByteBuffer.allocate(1024));
        // 1024 bytes of 32-byte vertices with a 256-byte budget: two quads per slice, four slices.
        final TerrainLayerShards shards = new TerrainLayerShards(sources, 32, 256, SOLID);
        final UberGpuBuffer<SectionMesh> buffer = new UberGpuBuffer<>(512, 4096);
        final AtomicInteger completed = new AtomicInteger();
        // The first stage is refused, and the upload after it doesn't run the completion callback.
        assertFalse(shards.stage(sources, buffer, completed::incrementAndGet));
        buffer.upload();
        assertEquals(0, completed.get());
        // A retry must pass the same sources: a different buffer, or the right one twice, throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> shards.stage(List.of(ByteBuffer.allocate(512)), buffer, completed::incrementAndGet));
        assertThrows(IllegalArgumentException.class, () -> shards.stage(List.of(sources.getFirst(), sources.getFirst()), buffer, completed::incrementAndGet));
        // The second stage is accepted, and the completion callback runs once on the next upload.
        assertTrue(shards.stage(sources, buffer, completed::incrementAndGet));
        buffer.upload();
        assertEquals(1, completed.get());
        shards.release(buffer);
        // After release every shard key's offset in the buffer is -1.
        shards.keys().forEach(key -> assertEquals(-1, buffer.offset(key)));
        // Staging shards that were released throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> shards.stage(sources, buffer, completed::incrementAndGet));
    }
}
