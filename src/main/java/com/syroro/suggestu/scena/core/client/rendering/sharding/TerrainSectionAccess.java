/*
 * Gives the sharding code a section's dispatcher, its pending-mesh state and callbacks.
 * scena$vertexUploaded reports a finished layer, and scena$cancelTasks is called when staging
 * finds the upload registry closed.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public interface TerrainSectionAccess
{
    SectionRenderDispatcher scena$dispatcher();
    TerrainSectionState<CompiledSectionMesh> scena$pending();
    void scena$vertexUploaded(CompiledSectionMesh mesh, ChunkSectionLayer layer);
    void scena$release(SectionMesh mesh);
    void scena$cancelTasks();
}
