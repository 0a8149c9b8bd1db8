/*
 * Counts staged and uploaded slices for a fixed number of shards. Every method synchronizes on the
 * instance, so calls from several threads see consistent counts. Completion is reported once, by
 * the markUploaded call that fills the last slot.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

/**
 * Tracks per-slice staging and upload progress for one sharded layer.
 * Slices are staged strictly in order; {@link #release()} is a once-only signal.
 */
public final class TerrainShardSet
{
    private final int size;
    private final boolean[] uploaded;
    private int stagedCount;
    private int uploadedCount;
    private boolean released;

    public TerrainShardSet(final TerrainShardPlan plan)
    {
        this(plan.size());
    }

    public TerrainShardSet(final int size)
    {
        // Valid sizes run from 1 to MAX_SLICE_COUNT, which is 1024, the same range
        // TerrainShardPlan.create can produce.
        if (size <= 0 || size > TerrainShardPlan.MAX_SLICE_COUNT)
            throw new IllegalArgumentException("Invalid shard count: " + size);
        this.size = size;
        this.uploaded = new boolean[size];
    }

    public synchronized int stagedCount()
    {
        return stagedCount;
    }

    public synchronized int uploadedCount()
    {
        return uploadedCount;
    }

    public synchronized boolean isReleased()
    {
        return released;
    }
    public synchronized boolean isStagingComplete()
    {
        return stagedCount == size;
    }

    public synchronized int nextStageIndex()
    {
        return stagedCount;
    }
    public synchronized void markStaged(final int index)
    {
        if (released)
            throw new IllegalStateException("Cannot stage slice " + index + " of a released set");
        // Example: with stagedCount at 2, markStaged(3) throws, and once all slices are staged any
        // further call throws.
        if (index != stagedCount || stagedCount == size)
            throw new IllegalStateException("Expected to stage slice " + stagedCount + " but got " + index);
        stagedCount++;
    }

    public synchronized boolean markUploaded(final int index)
    {
        if (index < 0 || index >= uploaded.length)
            throw new IllegalArgumentException("Invalid shard index: " + index);
        // Repeated uploads and uploads after release return false instead of counting twice.
        if (released || uploaded[index])
            return false;
        // Because staging happens in order, an index below stagedCount is known to be staged.
        if (index >= stagedCount)
            throw new IllegalStateException("Shard has not been staged: " + index);
        uploaded[index] = true;
        uploadedCount++;
        // Example: with size 3, only the call that marks the third distinct index returns true.
        return !released && uploadedCount == uploaded.length;
    }
    public synchronized boolean isReady()
    {
        return !released && uploadedCount == uploaded.length;
    }
    /**
     * Only the first caller gets true, and later calls return false.
     */
    public synchronized boolean release()
    {
        if (released)
            return false;
        released = true;
        return true;
    }
}
