package com.syroro.suggestu.scena.core.client.rendering.sharding;

import com.mojang.blaze3d.vertex.UberGpuBuffer;

import net.minecraft.client.renderer.chunk.SectionMesh;

/**
 * Accessor for the section vertex uber buffer.
 */
public interface TerrainUberBuffersAccess
{
    /**
     * Exposes the vertex uber buffer, whose entries are keyed by section mesh.
     */
    UberGpuBuffer<SectionMesh> scena$vertexBuffer();
}
