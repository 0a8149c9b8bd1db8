/*
 * Describes one shard: its byte range and its vertex and index counts, as built by
 * TerrainShardPlan.create.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

public record TerrainShardSlice(
    int index,
    int byteOffset,
    int byteLength,
    int vertexCount,
    int indexCount)
{
}
