// Stand-in for Mojang's RenderPass, which this project names for its Draw.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.pipeline.IndexType;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

public interface RenderPass
{

    /**
     * One draw call: indexCount indices from firstIndex, with vertices counted from baseVertex.
     */
    record Draw<T>(
        int slot,
        ByteBuffer vertexBuffer,
        ByteBuffer indexBuffer,
        IndexType indexType,
        int firstIndex,
        int indexCount,
        int baseVertex,
        Consumer<T> uniformUploaderConsumer)
    {
    }
}
