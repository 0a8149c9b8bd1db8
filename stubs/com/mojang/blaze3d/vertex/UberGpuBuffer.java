// Stand-in for Mojang's UberGpuBuffer: one heap shared by many keyed allocations, filled through a
// staging buffer. Both are plain memory here.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class UberGpuBuffer<K>
{

    private record Allocation<K>(K key, int offset, int length, int stagingOffset, Consumer<K> uploaded)
    {}

    private final ByteBuffer staging;
    private final ByteBuffer heap;
    private final Map<K, Allocation<K>> allocations = new HashMap<>();
    private final List<Allocation<K>> staged = new ArrayList<>();

    public UberGpuBuffer(final int stagingCapacity, final int heapCapacity)
    {
        this.staging = ByteBuffer.allocate(stagingCapacity);
        this.heap = ByteBuffer.allocate(heapCapacity);
    }

    /**
     * Copies the data into staging and reserves its room in the heap. Where either has no room,
     * nothing is staged and the answer is false.
     */
    public boolean addAllocation(final K key, final Consumer<K> uploaded, final ByteBuffer data)
    {
        final int length = data.remaining();
        final int offset = freeOffset(length);
        if (offset < 0 || length > staging.remaining()) return false;
        final Allocation<K> allocation = new Allocation<>(key, offset, length, staging.position(), uploaded);
        staging.put(data.duplicate());
        allocations.put(key, allocation);
        staged.add(allocation);
        return true;
    }

    public void removeAllocation(final K key)
    {
        final Allocation<K> allocation = allocations.remove(key);
        if (allocation != null) staged.remove(allocation);
    }

    /**
     * Copies what is staged into the heap, frees the staging, then tells each allocation that
     * its data is uploaded.
     */
    public void upload()
    {
        final List<Allocation<K>> uploaded = List.copyOf(staged);
        staged.clear();
        for (final Allocation<K> allocation : uploaded) heap.put(allocation.offset(), staging, allocation.stagingOffset(), allocation.length());
        staging.clear();
        for (final Allocation<K> allocation : uploaded) allocation.uploaded().accept(allocation.key());
    }

    /**
     * The key's byte offset in the heap, or -1 where it has no allocation.
     */
    public int offset(final K key)
    {
        final Allocation<K> allocation = allocations.get(key);
        return allocation == null ? -1 : allocation.offset();
    }

    public ByteBuffer heap()
    {
        return heap;
    }

    // First fit: the lowest gap between allocations that is long enough, or -1.
    private int freeOffset(final int length)
    {
        int offset = 0;
        for (final Allocation<K> allocation : allocations.values().stream().sorted(Comparator.comparingInt(Allocation::offset)).toList())
        {
            if (allocation.offset() - offset >= length) return offset;
            offset = allocation.offset() + allocation.length();
        }
        return heap.capacity() - offset >= length ? offset : -1;
    }
}
