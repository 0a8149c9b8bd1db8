// Stand-in for Minecraft's SectionCompiler as the mod's mixins leave it, reduced to its Results.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.MeshData;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainCpuBatch;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainCpuResultAccess;

import java.util.EnumMap;
import java.util.Map;

public class SectionCompiler
{

    /**
     * One compile's built mesh for each layer, and the CPU batch of its extra shards.
     */
    public static final class Results implements TerrainCpuResultAccess
    {

        public final Map<ChunkSectionLayer, MeshData> renderedLayers = new EnumMap<>(ChunkSectionLayer.class);
        private TerrainCpuBatch cpuBatch;

        @Override
        public TerrainCpuBatch scena$cpuBatch()
        {
            return cpuBatch;
        }

        @Override
        public void scena$cpuBatch(final TerrainCpuBatch batch)
        {
            this.cpuBatch = batch;
        }
    }
}
