// Stand-in for Minecraft's SectionMesh: what a section draws for each layer.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.pipeline.IndexType;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface SectionMesh
{

    boolean facesCanSeeEachother(Direction first, Direction second);

    @Nullable SectionDraw getSectionDraw(ChunkSectionLayer layer);

    record SectionDraw(int indexCount, IndexType indexType, boolean useSequentialIndices)
    {
    }
}
