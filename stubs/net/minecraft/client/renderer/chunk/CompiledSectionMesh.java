// Stand-in for Minecraft's CompiledSectionMesh as the mod's mixins leave it: a compile's layers,
// which are ready once their buffers are uploaded, and the mesh's one TerrainMeshState.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.pipeline.IndexType;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainCompileGeneration;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainCpuResultAccess;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainMeshAccess;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainMeshState;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public class CompiledSectionMesh implements SectionMesh, TerrainMeshAccess
{

    private final Map<ChunkSectionLayer, SectionDraw> draws = new EnumMap<>(ChunkSectionLayer.class);
    private final Set<ChunkSectionLayer> vertexBuffersUploaded = EnumSet.noneOf(ChunkSectionLayer.class);
    private final Set<ChunkSectionLayer> indexBuffersUploaded = EnumSet.noneOf(ChunkSectionLayer.class);
    private final TerrainMeshState shards = new TerrainMeshState();

    /**
     * Built inside a compile, so the mesh's state takes the compile's CPU batch and generation.
     */
    public CompiledSectionMesh(final SectionCompiler.Results results)
    {
        results.renderedLayers.forEach((layer, mesh) ->
        {
            final boolean sequential = mesh.indexBuffer() == null;
            draws.put(layer, new SectionDraw(mesh.drawState().vertexCount() / 4 * 6, IndexType.INT, sequential));
            // A layer drawn with sequential indices has no index buffer to wait for.
            if (sequential) indexBuffersUploaded.add(layer);
        });
        shards.cpuBatch(((TerrainCpuResultAccess) results).scena$cpuBatch());
        TerrainCompileGeneration.attach(shards);
    }

    public void setVertexBufferUploaded(final ChunkSectionLayer layer)
    {
        vertexBuffersUploaded.add(layer);
    }

    public void setIndexBufferUploaded(final ChunkSectionLayer layer)
    {
        indexBuffersUploaded.add(layer);
    }

    public boolean isUploaded()
    {
        return vertexBuffersUploaded.containsAll(draws.keySet()) && indexBuffersUploaded.containsAll(draws.keySet());
    }

    @Override
    public boolean facesCanSeeEachother(final Direction first, final Direction second)
    {
        // The stand-in compiles no occlusion, so the section is open on every side.
        return true;
    }

    @Override
    public @Nullable SectionDraw getSectionDraw(final ChunkSectionLayer layer)
    {
        return draws.get(layer);
    }

    @Override
    public TerrainMeshState scena$shards()
    {
        return shards;
    }
}
