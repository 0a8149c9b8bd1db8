// Stand-in for Mojang's VertexFormat, reduced to the size of one vertex.
package com.mojang.renderpearl.api.vertex;

public final class VertexFormat
{

    private final int vertexSize;

    public VertexFormat(final int vertexSize)
    {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize()
    {
        return vertexSize;
    }
}
