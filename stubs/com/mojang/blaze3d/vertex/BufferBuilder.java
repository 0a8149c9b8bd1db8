// Stand-in for Mojang's BufferBuilder as the mod's mixins leave it: writes vertices of one format.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainBuilderAccess;

import java.nio.ByteBuffer;

public class BufferBuilder implements TerrainBuilderAccess
{

    private final ByteBufferBuilder buffer;
    private final VertexFormat format;
    private int vertices;

    /**
     * Only quads are built here. They draw with sequential indices, so a built mesh has no index
     * buffer of its own.
     */
    public BufferBuilder(final ByteBufferBuilder buffer, final PrimitiveTopology topology, final VertexFormat format)
    {
        this.buffer = buffer;
        this.format = format;
    }

    /**
     * Writes a vertex's position and leaves the rest of the format's bytes zero.
     */
    public BufferBuilder addVertex(final float x, final float y, final float z)
    {
        final ByteBuffer target = buffer.reserve(format.getVertexSize());
        final int start = target.position();
        target.putFloat(x).putFloat(y).putFloat(z).position(start + format.getVertexSize());
        vertices++;
        return this;
    }

    public MeshData buildOrThrow()
    {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(buffer.build(), null, new MeshData.DrawState(vertices));
    }

    @Override
    public int scena$vertexCount()
    {
        return vertices;
    }

    @Override
    public VertexFormat scena$format()
    {
        return format;
    }
}
