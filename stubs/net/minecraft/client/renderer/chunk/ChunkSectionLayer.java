// Stand-in for Minecraft's ChunkSectionLayer: the terrain layers of a section, each with its
// vertex format.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public enum ChunkSectionLayer
{
    SOLID(32),
    CUTOUT(32),
    TRANSLUCENT(32);

    private final VertexFormat vertexFormat;

    ChunkSectionLayer(final int vertexSize)
    {
        this.vertexFormat = new VertexFormat(vertexSize);
    }

    public VertexFormat vertexFormat()
    {
        return vertexFormat;
    }
}
