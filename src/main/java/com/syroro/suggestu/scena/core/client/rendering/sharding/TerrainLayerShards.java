/*
 * Splits one layer's CPU vertex buffers into slices and uploads each slice as its own GPU
 * allocation. The constructor plans slices for every source with TerrainShardPlan, using the given
 * stride and budget, and creates one key mesh per slice. stage copies the slices chosen by
 * TerrainShardSet into the UberGpuBuffer under their keys. release removes every key when the set
 * allows it. A retried stage must receive sources with the same count and sizes as at
 * construction.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import com.mojang.blaze3d.vertex.UberGpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public final class TerrainLayerShards
{

    /**
     * Shared progress record for staging, upload completion and release of all slices.
     */
    private final TerrainShardSet progress;
    /**
     * Each slice together with the index of the source buffer it reads, kept in the same order as
     * keys.
     */
    private final List<SourceSlice> slices;
    /**
     * One allocation key per slice; index i here matches index i in slices.
     */
    private final List<SectionMesh> keys;
    /**
     * Remaining byte counts of the sources at construction, used to reject a retry with different
     * buffers.
     */
    private final List<Integer> sourceSizes;

    TerrainLayerShards(
            final List<ByteBuffer> sources,
            final int stride,
            final int budget,
            final ChunkSectionLayer layer
    )
    {
        // Sizes come from remaining(), so the sources' positions and limits at call time define
        // what is sliced.
        this.sourceSizes = sources.stream().map(Buffer::remaining).toList();
        final List<SourceSlice> ranges = new ArrayList<>();
        final List<SectionMesh> children = new ArrayList<>();
        for (int source = 0; source < sources.size(); source++)
        {
            // Each source is planned separately, so no slice spans two sources.
            final TerrainShardPlan plan = TerrainShardPlan.create(
                    sources.get(source).remaining(),
                    stride,
                    budget
            );
            for (final TerrainShardSlice slice : plan.slices())
            {
                ranges.add(new SourceSlice(source, slice));
                // Each key reports one draw covering the slice's index count with 32-bit INT
                // indices.
                children.add(new Child(
                        layer,
                        new SectionMesh.SectionDraw(
                                slice.indexCount(),
                                IndexType.INT,
                                false
                        )
                ));
            }
        }
        // Both lists are frozen, and progress is sized to the total slice count across all
        // sources.
        this.slices = List.copyOf(ranges);
        this.progress = new TerrainShardSet(this.slices.size());
        this.keys = List.copyOf(children);
    }

    public List<SectionMesh> keys()
    {
        return keys;
    }

    /**
     * Returns true once progress reports all slices staged, or false as soon as the buffer refuses
     * an allocation; the slice that failed is not marked staged.
     */
    public boolean stage(
            final List<ByteBuffer> sources,
            final UberGpuBuffer<SectionMesh> buffer,
            final Runnable completed
    )
    {
        if (progress.isReleased()) throw new IllegalStateException("Cannot stage a released terrain mesh");
        // Retry rule: the same number of sources, each with the same remaining bytes as at
        // construction.
        if (sources.size() != sourceSizes.size())
        {
            throw new IllegalArgumentException("Terrain source count changed during retry");
        }
        for (int i = 0; i < sources.size(); i++)
        {
            if (sources.get(i).remaining() != sourceSizes.get(i))
            {
                throw new IllegalArgumentException("Terrain upload changed size during retry");
            }
        }
        while (!progress.isStagingComplete())
        {
            final int index = progress.nextStageIndex();
            final var range = slices.get(index);
            final var slice = range.slice();
            final ByteBuffer vertices = sources.get(range.source());
            // Absolute slice from the buffer's position plus the slice offset, leaving the
            // position unchanged; addExact throws on int overflow. Example: position 0, offset
            // 4,096 and length 8,192 cover bytes 4,096 to 12,287.
            final ByteBuffer source = vertices.slice(
                    Math.addExact(vertices.position(), slice.byteOffset()),
                    slice.byteLength()
            );
            if (!buffer.addAllocation(
                    keys.get(index),
                    uploaded -> {
                        // The upload callback fires once per slice, but completed runs only for
                        // uploads where markUploaded returns true.
                        if (progress.markUploaded(index)) completed.run();
                    },
                    source
            ))
            {
                // Allocation refused: stop here without marking this slice staged.
                return false;
            }
            // Marked only after the buffer has accepted the allocation.
            progress.markStaged(index);
        }
        return true;
    }

    public void release(final UberGpuBuffer<SectionMesh> buffer)
    {
        // Keys are removed only when progress.release() returns true; a false return removes
        // nothing.
        if (progress.release())
        {
            for (final var key : keys) buffer.removeAllocation(key);
        }
    }

    private record SourceSlice(int source, TerrainShardSlice slice)
    {}

    /**
     * Minimal SectionMesh used as an allocation key. It returns its draw only for its own layer
     * and reports that no faces can see each other.
     */
    private static final class Child implements SectionMesh
    {

        private final ChunkSectionLayer layer;
        private final SectionDraw draw;

        private Child(final ChunkSectionLayer layer, final SectionDraw draw)
        {
            this.layer = layer;
            this.draw = draw;
        }

        @Override
        public boolean facesCanSeeEachother(final Direction first, final Direction second)
        {
            return false;
        }

        @Nullable
        @Override
        public SectionDraw getSectionDraw(final ChunkSectionLayer requested)
        {
            return layer == requested ? draw : null;
        }
    }
}
