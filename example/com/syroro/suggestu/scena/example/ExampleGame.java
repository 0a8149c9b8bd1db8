// Plays the game's part, as the mod's mixins join this project to Minecraft, on the stand-in in
// stubs/: one section's terrain, one frame's render events, and a data-aware block model. Not
// packaged.
package com.syroro.suggestu.scena.example;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.syroro.suggestu.scena.core.client.event.ClientRenderEvents;
import com.syroro.suggestu.scena.core.client.event.IDrawHighlightEvent;
import com.syroro.suggestu.scena.core.client.event.IPostRenderLevelEvent;
import com.syroro.suggestu.scena.core.client.event.RenderStateStore;
import com.syroro.suggestu.scena.core.client.models.processing.ProtoStateModelPart;
import com.syroro.suggestu.scena.core.client.rendering.DataAwareBlockStateModel;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainCompileGeneration;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainCpuBatch;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainLayerShards;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainMeshAccess;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainShardGate;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainShardHooks;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainShardStats;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class ExampleGame
{

    /**
     * Each layer's staging holds 16 MiB, so a 32 MiB shard is refused on its first try.
     */
    public static final int STAGING_CAPACITY = 16 * 1024 * 1024;
    /**
     * The 64 MiB heap is larger than SOLID's 300,000 × 128 = 38,400,000 bytes on their own.
     */
    public static final int HEAP_CAPACITY = 64 * 1024 * 1024;
    /**
     * 300,000 quads of 128 bytes pass 32 MiB; the other layers stay small.
     */
    public static final int[] QUADS = {300_000, 20_000, 1_000};
    /**
     * upload gives up after 60 frames and answers 0 if the section still doesn't show the mesh by
     * then.
     */
    private static final int MAX_FRAMES = 60;
    /**
     * Outcome of a try that staging refused; only this outcome keeps a layer waiting for the next
     * frame.
     */
    private static final String REFUSED = "refused";
    /**
     * Keys under which the extract handler writes and the submit handler reads in events().
     */
    private static final Identifier GLOW = new Identifier("example", "glow");
    private static final Identifier LABEL = new Identifier("example", "label");

    /**
     * Carries a compile's results and the mesh made from them, so upload can read each layer's
     * vertex data from the results while keying the GPU memory by the mesh.
     */
    public record Compiled(SectionCompiler.Results results, CompiledSectionMesh mesh)
    {}

    private ExampleGame() {}

    public static void main(final String[] arguments)
    {
        RenderSystem.initRenderThread();
        System.out.println("Experimental terrain sharding: " + (TerrainShardGate.isEnabled() ? "on" : "off"));
        terrain();
        events();
        models();
    }

    private static void terrain()
    {
        final SectionRenderDispatcher dispatcher = new SectionRenderDispatcher(STAGING_CAPACITY, HEAP_CAPACITY);
        final SectionRenderDispatcher.RenderSection section = new SectionRenderDispatcher.RenderSection(dispatcher);
        final Compiled compiled = compile(section, QUADS);
        // With the default QUADS the tests expect 262,144 here, which is 32 MiB over 128-byte
        // quads.
        System.out.println("Quads split off during compile: " + TerrainCpuBatch.additionalQuadCount(compiled.results()));
        // Tries each frame until the section shows the mesh; with QUADS the tests expect frame 3.
        final int frame = upload(section, compiled);
        for (final ChunkSectionLayer layer : ChunkSectionLayer.values())
        {
            // layer answers null for a layer that wasn't sharded; with QUADS SOLID has three
            // shards and CUTOUT none.
            final TerrainLayerShards shards = ((TerrainMeshAccess) compiled.mesh()).scena$shards().layer(layer);
            System.out.println(layer + ": " + (shards == null ? "not sharded" : shards.keys().size() + " shards"));
        }
        // Frame 0 means upload gave up after MAX_FRAMES without the section showing the mesh.
        System.out.println(frame > 0 ? "The section shows the mesh from frame " + frame : "The section shows no mesh");
        for (final ChunkSectionLayer layer : ChunkSectionLayer.values())
        {
            final List<RenderPass.Draw<Object>> draws = draws(dispatcher, compiled.mesh(), layer);
            // An empty list means the layer's first key had no GPU slice.
            if (draws.isEmpty()) System.out.println(layer + " draws nothing: it has no vertices on the GPU");
            for (final RenderPass.Draw<Object> draw : draws) System.out.println(layer + " draw: base vertex " + draw.baseVertex() + ", " + draw.indexCount() + " indices");
        }

        // A second compile is started, then cancelled before its upload.
        final Compiled cancelled = compile(section, QUADS);
        // The cancel comes after the second compile and before any upload, so the stage below runs
        // on a mesh whose tasks were cancelled; the tests expect such a stage to be refused.
        section.scena$cancelTasks();
        final MeshData solid = cancelled.results().renderedLayers.get(ChunkSectionLayer.SOLID);
        // The same eligibility check as upload; solid is present because QUADS gives SOLID 300,000
        // quads and build only skips layers with 0.
        if (TerrainShardHooks.eligible(ChunkSectionLayer.SOLID, solid.vertexBuffer(), solid.indexBuffer()))
        {
            System.out.println("Cancelled compile's SOLID stage accepted: " + TerrainShardHooks.stage(section, ChunkSectionLayer.SOLID, cancelled.mesh(), solid.vertexBuffer()));
        }
        // Taken before close, since a released mesh no longer names its shards.
        final SectionMesh first = TerrainShardHooks.first(compiled.mesh(), ChunkSectionLayer.SOLID);
        // The key saved before close shows whether close freed the first shard's slice; the tests
        // expect null after it.
        System.out.println("Before close, SOLID has GPU memory: " + (dispatcher.getRenderSectionSlice(first, ChunkSectionLayer.SOLID) != null));
        dispatcher.close();
        System.out.println("After close, SOLID still has GPU memory: " + (dispatcher.getRenderSectionSlice(first, ChunkSectionLayer.SOLID) != null));
        System.out.println(TerrainShardStats.snapshot());
    }

    /**
     * Compiles the section with the given number of quads in each layer, in layer order, and
     * builds its mesh inside the compile, as the game's compile task does.
     */
    public static Compiled compile(final SectionRenderDispatcher.RenderSection section, final int... quads)
    {
        return TerrainCompileGeneration.run(section, () ->
        {
            // build runs inside TerrainCpuBatch.compile, so the rotate calls in build belong to
            // this compile's batch; a compile started inside another one throws
            // IllegalStateException.
            final SectionCompiler.Results results = TerrainCpuBatch.compile(new SectionPos(0, 4, 0), () -> build(quads));
            return new Compiled(results, new CompiledSectionMesh(results));
        });
    }

    /**
     * quads is indexed by layer ordinal, so it needs one entry per layer in ChunkSectionLayer
     * order; a layer given 0 quads gets no builder and so no mesh in the results.
     */
    private static SectionCompiler.Results build(final int... quads)
    {
        final Map<ChunkSectionLayer, BufferBuilder> builders = new EnumMap<>(ChunkSectionLayer.class);
        for (final ChunkSectionLayer layer : ChunkSectionLayer.values())
        {
            if (quads[layer.ordinal()] == 0) continue;
            BufferBuilder builder = new BufferBuilder(new ByteBufferBuilder(1 << 15), PrimitiveTopology.QUADS, layer.vertexFormat());
            builders.put(layer, builder);
            for (int quad = 0; quad < quads[layer.ordinal()]; quad++)
            {
                // The game passes the layer's builder through rotate before each block it writes.
                builder = TerrainCpuBatch.rotate(builders, layer, builder);
                // Four vertices per quad, all at x = quad index; with 32-byte SOLID vertices each
                // quad is 128 bytes, which is how 300,000 quads reach 38,400,000 bytes.
                builder.addVertex(quad, 0, 0).addVertex(quad, 1, 0).addVertex(quad, 1, 1).addVertex(quad, 0, 1);
            }
        }
        final SectionCompiler.Results results = new SectionCompiler.Results();
        // Each builder the map holds after the loop is built into that layer's mesh.
        builders.forEach((layer, builder) -> results.renderedLayers.put(layer, builder.buildOrThrow()));
        return results;
    }

    /**
     * Uploads each layer, trying again each frame what was refused, and answers the frame in which
     * the section shows the mesh, or 0.
     */
    public static int upload(final SectionRenderDispatcher.RenderSection section, final Compiled compiled)
    {
        // A copy, so removing finished layers leaves the results' own map untouched.
        final Map<ChunkSectionLayer, MeshData> waiting = new EnumMap<>(compiled.results().renderedLayers);
        // Stops after frame 60, or as soon as every layer has been taken or dropped.
        for (int frame = 1; frame <= MAX_FRAMES && !waiting.isEmpty(); frame++)
        {
            final StringJoiner tries = new StringJoiner(", ", "Frame " + frame + ": ", "");
            // Taken and dropped layers leave the map; a refused one stays for the next frame.
            waiting.entrySet().removeIf(entry ->
            {
                final String outcome = upload(section, compiled.mesh(), entry.getKey(), entry.getValue());
                tries.add(entry.getKey() + " " + outcome);
                return !outcome.equals(REFUSED);
            });
            System.out.println(tries);
            // Once per frame, after every try, the dispatcher uploads its terrain buffers, and the
            // check that follows sees what that upload did.
            section.scena$dispatcher().uploadTerrainBuffersToGpu();
            // An identity check: the section must show this compile's mesh, not just any mesh.
            if (section.getSectionMesh() == compiled.mesh()) return frame;
        }
        return 0;
    }

    // One try at one layer. Only a refused layer is tried again: one that a plain upload can
    // never take is dropped.
    private static String upload(final SectionRenderDispatcher.RenderSection section, final CompiledSectionMesh mesh, final ChunkSectionLayer layer, final MeshData data)
    {
        final ByteBuffer vertices = data.vertexBuffer();
        final boolean taken;
        // The shard path is used only when the layer is eligible and needsShards says this mesh
        // needs shards for this many bytes.
        if (TerrainShardHooks.eligible(layer, vertices, data.indexBuffer()) && TerrainShardHooks.needsShards(section, mesh, layer, vertices.remaining()))
        {
            taken = TerrainShardHooks.stage(section, layer, mesh, vertices);
        }
        else if (vertices.remaining() > section.scena$dispatcher().scena$stagingCapacity())
        {
            // Bigger than staging and not sharded, so no later frame could take it: it is dropped
            // rather than refused.
            return "dropped: " + vertices.remaining() + " bytes, more than a plain upload can take";
        }
        else
        {
            // The plain path: one allocation keyed by the mesh, whose callback reports this
            // layer's vertices as uploaded to the section.
            taken = section.scena$dispatcher().scena$vertices(layer).addAllocation(mesh, key -> section.scena$vertexUploaded(mesh, layer), vertices);
        }
        // false from either path means refused, and upload tries the layer again next frame.
        return taken ? "taken" : REFUSED;
    }

    /**
     * The layer's draws: the game's own for the mesh's first key, then those that appendDraws adds.
     */
    public static List<RenderPass.Draw<Object>> draws(final SectionRenderDispatcher dispatcher, final SectionMesh mesh, final ChunkSectionLayer layer)
    {
        final List<RenderPass.Draw<Object>> draws = new ArrayList<>();
        final SectionMesh key = TerrainShardHooks.first(mesh, layer);
        final SectionRenderDispatcher.RenderSectionBufferSlice slice = dispatcher.getRenderSectionSlice(key, layer);
        // No slice, no draws: the layer has nothing on the GPU.
        if (slice == null) return draws;
        // Base vertex is the slice's byte offset over the vertex size; an offset of 16 MiB with
        // 32-byte vertices gives vertex 524,288. toIntExact throws instead of wrapping past int.
        final int base = Math.toIntExact(slice.vertexBufferOffset() / layer.vertexFormat().getVertexSize());
        // The index count comes from the first key's own section draw, so it covers only that
        // key's geometry.
        final RenderPass.Draw<Object> first = new RenderPass.Draw<>(0, slice.vertexBuffer(), null, null, 0, key.getSectionDraw(layer).indexCount(), base, uniforms -> {});
        // appendDraws gets the sink and the first draw; for the default SOLID layer the tests see
        // three draws at base vertices 0, 524,288 and 1,048,576.
        TerrainShardHooks.appendDraws(draws::add, first, mesh, layer, dispatcher);
        return draws;
    }

    /**
     * Registers one handler per client render event, as another mod would, then posts each event
     * once for a single frame and prints what the handlers did.
     */
    private static void events()
    {
        // Another mod registers one handler of each kind.
        ClientRenderEvents.EXTRACT_LEVEL_RENDER_STATE.register((levelRenderState, level, camera, deltaTracker, store) ->
        {
            store.write(GLOW, 0.75F);
            store.write(LABEL, "spawn");
        });
        ClientRenderEvents.SUBMIT_CUSTOM_GEOMETRY.register((nodeCollector, poseStack, levelRenderState, store) ->
        {
            // read's unchecked cast means a value of the wrong type fails here, at the assignment,
            // with ClassCastException, not inside the store.
            final Float glow = store.read(GLOW);
            final String label = store.read(LABEL);
            // A key that was never written reads back as null.
            System.out.println("Submit read: " + GLOW + "=" + glow + ", " + LABEL + "=" + label + ", never written=" + store.read(new Identifier("example", "unset")));
        });
        ClientRenderEvents.DRAW_HIGHLIGHT.register(callback ->
        {
            // Two outline renderers: the first declines by returning false, the second draws.
            callback.accept((outline, collector, poseStack, state) -> false);
            callback.accept((outline, collector, poseStack, state) -> true);
        });
        ClientRenderEvents.POST_RENDER_LEVEL.register(() -> System.out.println("Post render: level drawn"));
        // Maps the state class to a factory; each get() on it makes a new MapRenderer.
        ClientRenderEvents.REGISTER_PIP_RENDERERS.register(registrar -> registrar.register(MapRenderState.class, MapRenderer::new));

        // The game posts them for one frame.
        final LevelRenderState levelRenderState = new LevelRenderState();
        final RenderStateStore store = new RenderStateStore();
        final SubmitNodeCollector collector = new SubmitNodeCollector() {};
        // Extract is posted before submit on the same store, because submit reads what extract
        // wrote.
        ClientRenderEvents.EXTRACT_LEVEL_RENDER_STATE.post(handler -> handler.handle(levelRenderState, new ClientLevel(), new Camera(), new DeltaTracker(), store));
        ClientRenderEvents.SUBMIT_CUSTOM_GEOMETRY.post(handler -> handler.handle(collector, new PoseStack(), levelRenderState, store));
        final List<IDrawHighlightEvent.CustomBlockOutlineRenderer> outlines = new ArrayList<>();
        // Handlers pass their renderers to outlines::add, so the list keeps them in the order they
        // were handed over.
        ClientRenderEvents.DRAW_HIGHLIGHT.post(handler -> handler.handle(outlines::add));
        // The renderers are called in order until one draws the outline.
        int drawnBy = 0;
        // Stops at the first true: renderer 1 returns false and renderer 2 true, so drawnBy is 2;
        // 0 means none drew.
        for (int index = 0; index < outlines.size() && drawnBy == 0; index++)
        {
            if (outlines.get(index).render(new BlockOutlineRenderState(), collector, new PoseStack(), levelRenderState)) drawnBy = index + 1;
        }
        System.out.println("Outline renderers handed over: " + outlines.size() + ", outline drawn by renderer " + drawnBy + " (0: none)");
        ClientRenderEvents.POST_RENDER_LEVEL.post(IPostRenderLevelEvent::handle);
        final Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> factories = new HashMap<>();
        ClientRenderEvents.REGISTER_PIP_RENDERERS.post(handler -> handler.handle(factories::put));
        // Had no handler registered MapRenderState, get would answer null and the get() call would
        // throw.
        System.out.println("PIP renderer made for " + MapRenderState.class.getSimpleName() + ": " + factories.get(MapRenderState.class).get().getClass().getSimpleName());
    }

    /**
     * Asks the lantern model for its geometry key, parts and flags at y = 10 and y = 80, on either
     * side of the hanging height.
     */
    private static void models()
    {
        final BlockAndTintGetter level = new BlockAndTintGetter() {};
        final BlockState state = new BlockState();
        final RandomSource random = new RandomSource() {};
        final DataAwareBlockStateModel model = new LanternModel();
        for (final BlockPos pos : List.of(new BlockPos(0, 10, 0), new BlockPos(0, 80, 0)))
        {
            final List<BlockStateModelPart> parts = new ArrayList<>();
            model.collectParts(level, pos, state, random, parts);
            // Flag checks match on any shared bit: at y = 80 the flags are 3, so 1 matches and so
            // does 6 through bit 2; at y = 10 the flags are 1, so only 1 matches; 0 never matches.
            System.out.println(pos + ": key " + model.createGeometryKey(level, pos, state, random) + ", " + parts.size() + " parts, flags " + model.materialFlags(level, pos, state)
                + ", has flag 1: " + model.hasMaterialFlag(level, pos, state, 1)
                + ", has flag 6: " + model.hasMaterialFlag(level, pos, state, 6)
                + ", has flag 0: " + model.hasMaterialFlag(level, pos, state, 0));
            // Each part is printed through a ProtoStateModelPart snapshot of it.
            for (final BlockStateModelPart part : parts) System.out.println("  " + new ProtoStateModelPart(part));
        }
    }

    public record MapRenderState() implements PictureInPictureRenderState
    {}

    public static final class MapRenderer extends PictureInPictureRenderer<MapRenderState>
    {}

    /**
     * A plain part whose record accessors serve as the model-part methods.
     */
    public record Part(boolean useAmbientOcclusion, Material.Baked particleMaterial, int materialFlags) implements BlockStateModelPart
    {}

    /**
     * Another mod's model: a lantern that hangs a chain part above y = 64, where its flags gain the
     * chain's bit 2.
     */
    public static final class LanternModel implements DataAwareBlockStateModel
    {

        /**
         * One shared material for both parts and for the particle; toString only names it in
         * printed output.
         */
        public static final Material.Baked LANTERN = new Material.Baked()
        {
            @Override
            public String toString()
            {
                return "lantern";
            }
        };

        /**
         * Strictly above 64, so y = 64 still counts as standing.
         */
        private static boolean hanging(final BlockPos pos)
        {
            return pos.y() > 64;
        }

        @Override
        public Object createGeometryKey(final BlockAndTintGetter level, final BlockPos pos, final BlockState state, final RandomSource random)
        {
            // Two geometry keys, one per shape, so equal keys mean equal part lists.
            return hanging(pos) ? "hanging" : "standing";
        }

        @Override
        public void collectParts(final BlockAndTintGetter level, final BlockPos pos, final BlockState state, final RandomSource random, final List<BlockStateModelPart> parts)
        {
            parts.add(new Part(true, LANTERN, 1));
            // The chain part has ambient occlusion off and flag 2.
            if (hanging(pos)) parts.add(new Part(false, LANTERN, 2));
        }

        @Override
        public Material.Baked particleMaterial(final BlockAndTintGetter level, final BlockPos pos, final BlockState state)
        {
            return LANTERN;
        }

        @Override
        public int materialFlags(final BlockAndTintGetter level, final BlockPos pos, final BlockState state)
        {
            // 1 | 2 = 3 when hanging, matching the chain part's extra flag.
            return hanging(pos) ? 1 | 2 : 1;
        }
    }
}
