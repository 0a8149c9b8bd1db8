/*
 * Process-wide counters for the sharding path, incremented by TerrainShardHooks and
 * TerrainMeshState and read together through snapshot. Each counter is an AtomicLong, so no
 * increment is lost across threads. snapshot reads the counters one after another, so the values
 * it returns are not taken at a single instant.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import java.util.concurrent.atomic.AtomicLong;

public final class TerrainShardStats
{
    private static final AtomicLong COMPILES = new AtomicLong();
    private static final AtomicLong LAYERS_SHARDED = new AtomicLong();
    private static final AtomicLong SHARDS_STAGED = new AtomicLong();
    private static final AtomicLong SHARDS_UPLOADED = new AtomicLong();
    private static final AtomicLong DRAWS_APPENDED = new AtomicLong();
    private static final AtomicLong BUILDER_ROTATIONS = new AtomicLong();

    private TerrainShardStats()
    {
    }

    public static void recordCompile()
    {
        COMPILES.incrementAndGet();
    }

    /**
     * Adds the whole shard count as soon as a layer is split, before any shard is accepted.
     */
    public static void recordLayerSharded(final int shardCount)
    {
        LAYERS_SHARDED.incrementAndGet();
        SHARDS_STAGED.addAndGet(shardCount);
    }

    /**
     * Called from TerrainMeshState.uploaded with the layer's full shard count, not one shard at a
     * time.
     */
    public static void recordShardsUploaded(final int shardCount)
    {
        SHARDS_UPLOADED.addAndGet(shardCount);
    }

    /**
     * Counts only the draws added after the first, which is shard count minus one.
     */
    public static void recordDrawsAppended(final int extraDraws)
    {
        DRAWS_APPENDED.addAndGet(extraDraws);
    }

    public static void recordBuilderRotation()
    {
        BUILDER_ROTATIONS.incrementAndGet();
    }

    public static Snapshot snapshot()
    {
        return new Snapshot(
            COMPILES.get(),
            LAYERS_SHARDED.get(),
            SHARDS_STAGED.get(),
            SHARDS_UPLOADED.get(),
            DRAWS_APPENDED.get(),
            BUILDER_ROTATIONS.get());
    }

    public record Snapshot(
        long compiles,
        long layersSharded,
        long shardsStaged,
        long shardsUploaded,
        long drawsAppended,
        long builderRotations)
    {
    }
}
