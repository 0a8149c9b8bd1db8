// Stand-in for Mojang's ByteBufferBuilder: a growing byte buffer that vertex data is written into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferBuilder implements AutoCloseable
{

    private ByteBuffer buffer;
    private int built;

    public ByteBufferBuilder(final int capacity)
    {
        this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
    }

    /**
     * Makes room for bytes more and gives the buffer to write them at its position.
     */
    ByteBuffer reserve(final int bytes)
    {
        if (buffer == null) throw new IllegalStateException("Buffer builder is closed");
        if (buffer.remaining() < bytes)
        {
            // Buffers built before keep the old array, so their bytes stay valid.
            final ByteBuffer grown = ByteBuffer.allocate(Math.max(2 * buffer.capacity(), buffer.position() + bytes)).order(buffer.order());
            grown.put(buffer.flip());
            buffer = grown;
        }
        return buffer;
    }

    /**
     * Hands out the bytes written since the last build.
     */
    ByteBuffer build()
    {
        final ByteBuffer result = buffer.slice(built, buffer.position() - built).order(buffer.order());
        built = buffer.position();
        return result;
    }

    @Override
    public void close()
    {
        buffer = null;
    }
}
