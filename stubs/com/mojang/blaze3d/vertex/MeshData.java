// Stand-in for Mojang's MeshData: built vertices, and indices where the mesh has its own.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

public final class MeshData implements AutoCloseable
{

    private ByteBuffer vertexBuffer;
    private @Nullable ByteBuffer indexBuffer;
    private final DrawState drawState;

    public MeshData(final ByteBuffer vertexBuffer, final @Nullable ByteBuffer indexBuffer, final DrawState drawState)
    {
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer()
    {
        return vertexBuffer;
    }

    public @Nullable ByteBuffer indexBuffer()
    {
        return indexBuffer;
    }

    public DrawState drawState()
    {
        return drawState;
    }

    /**
     * Lets go of the data, so a closed mesh has none.
     */
    @Override
    public void close()
    {
        vertexBuffer = null;
        indexBuffer = null;
    }

    public record DrawState(int vertexCount)
    {
    }
}
