package com.syroro.suggestu.scena.core.client.rendering.sharding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TerrainShardPlan
{
    /**
     * Maximum number of slices a single plan may contain.
     */
    public static final int MAX_SLICE_COUNT = 1024;

    private final int vertexStride;
    private final int totalBytes;
    private final List<TerrainShardSlice> slices;

    private TerrainShardPlan(final int vertexStride, final int totalBytes, final List<TerrainShardSlice> slices)
    {
        this.vertexStride = vertexStride;
        this.totalBytes = totalBytes;
        this.slices = Collections.unmodifiableList(slices);
    }

    /**
     * @param totalVertexBytes Total bytes of vertex data to shard.
     * @param vertexStride     Bytes per vertex. Must be positive.
     * @param maxSliceBytes    Upper bound for each slice, inclusive.
     * @return A plan whose slices are each a whole number of quads
     *         ({@code 4 * vertexStride} bytes), at most {@code maxSliceBytes} long.
     * @throws IllegalArgumentException if the data is empty, not quad-aligned,
     *                                  or would need more than {@link #MAX_SLICE_COUNT} slices.
     */
    public static TerrainShardPlan create(
        final long totalVertexBytes, final int vertexStride, final long maxSliceBytes)
    {
        if (vertexStride <= 0)
            throw new IllegalArgumentException("Vertex stride must be positive: " + vertexStride);
        // A quad is four vertices. Long arithmetic keeps this and later products from overflowing
        // int.
        final long quadBytes = 4L * vertexStride;
        if (quadBytes > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Quad size overflows: " + quadBytes);
        if (totalVertexBytes <= 0 || totalVertexBytes > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Total bytes out of range: " + totalVertexBytes);
        if (totalVertexBytes % quadBytes != 0)
            throw new IllegalArgumentException(
                "Total bytes " + totalVertexBytes + " is not a multiple of quad size " + quadBytes);

        // Capped at the requested maximum, the total, and 16777212 vertices. 16777212 is divisible
        // by four, so the cap stays quad-aligned.
        final long sliceCap = Math.min(Math.min(maxSliceBytes, totalVertexBytes),
            16777212L * vertexStride);
        // Rounded down to whole quads. Example: stride 32 gives a quad of 128 bytes, so a
        // 1000-byte cap becomes 896.
        final long sliceBytes = (sliceCap / quadBytes) * quadBytes;
        if (sliceBytes <= 0)
            throw new IllegalArgumentException(
                "Max slice bytes " + maxSliceBytes + " is smaller than one quad " + quadBytes);

        // Ceiling division, so the last slice may be shorter. Example: 2048 bytes in 896-byte
        // slices gives 896, 896 and 256.
        final long sliceCount = (totalVertexBytes + sliceBytes - 1) / sliceBytes;
        if (sliceCount > MAX_SLICE_COUNT)
            throw new IllegalArgumentException(
                "Plan needs " + sliceCount + " slices, above the limit of " + MAX_SLICE_COUNT);

        // The int cast fits because the count is at most MAX_SLICE_COUNT.
        final List<TerrainShardSlice> slices = new ArrayList<>((int)sliceCount);
        for (int index = 0; index < sliceCount; index++)
        {
            final long offset = index * sliceBytes;
            final long length = Math.min(sliceBytes, totalVertexBytes - offset);
            final int vertexCount = (int)(length / vertexStride);
            // Six indices per four vertices. Example: 28 vertices give 42 indices.
            slices.add(new TerrainShardSlice(index, (int)offset, (int)length, vertexCount, vertexCount / 4 * 6));
        }
        return new TerrainShardPlan(vertexStride, (int)totalVertexBytes, slices);
    }

    public int vertexStride()
    {
        return vertexStride;
    }

    public int totalBytes()
    {
        return totalBytes;
    }
    public int size()
    {
        return slices.size();
    }

    public List<TerrainShardSlice> slices()
    {
        return slices;
    }

    public TerrainShardSlice slice(final int index)
    {
        return slices.get(index);
    }
}
