// Stand-in for Minecraft's SectionRenderDispatcher as the mod's mixins leave it: one vertex heap
// for each layer, the dispatcher lock, the upload registry, and the sections it renders.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.UberGpuBuffer;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainDispatcherAccess;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainMeshAccess;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainSectionAccess;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainSectionState;
import com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainUploadRegistry;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;

/**
 * Every layer's heap gets the same staging and heap sizes, and scena$heapCapacity returns that one
 * size whatever layer it is given; a slice is null where the mesh has no allocation in that
 * layer's heap, and a RenderSection shows a mesh only once a vertex upload leaves all of that
 * mesh's buffers uploaded.
 */
public class SectionRenderDispatcher implements TerrainDispatcherAccess
{

    private final ReentrantLock lock = new ReentrantLock();
    private final Map<ChunkSectionLayer, UberGpuBuffer<SectionMesh>> vertices = new EnumMap<>(ChunkSectionLayer.class);
    private final int stagingCapacity;
    private final int heapCapacity;
    private final TerrainUploadRegistry uploads = new TerrainUploadRegistry();

    public SectionRenderDispatcher(final int stagingCapacity, final int heapCapacity)
    {
        this.stagingCapacity = stagingCapacity;
        this.heapCapacity = heapCapacity;
        for (final ChunkSectionLayer layer : ChunkSectionLayer.values()) vertices.put(layer, new UberGpuBuffer<>(stagingCapacity, heapCapacity));
    }

    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }

    public void uploadTerrainBuffersToGpu()
    {
        lock();
        try
        {
            vertices.values().forEach(UberGpuBuffer::upload);
        }
        finally
        {
            unlock();
        }
    }

    public @Nullable RenderSectionBufferSlice getRenderSectionSlice(final SectionMesh mesh, final ChunkSectionLayer layer)
    {
        final UberGpuBuffer<SectionMesh> buffer = vertices.get(layer);
        final int offset = buffer.offset(mesh);
        return offset < 0 ? null : new RenderSectionBufferSlice(buffer.heap(), offset);
    }

    public void close()
    {
        lock();
        try
        {
            uploads.close();
        }
        finally
        {
            unlock();
        }
    }

    @Override
    public UberGpuBuffer<SectionMesh> scena$vertices(final ChunkSectionLayer layer)
    {
        return vertices.get(layer);
    }

    @Override
    public int scena$stagingCapacity()
    {
        return stagingCapacity;
    }

    @Override
    public int scena$heapCapacity(final ChunkSectionLayer layer)
    {
        return heapCapacity;
    }

    @Override
    public TerrainUploadRegistry scena$uploads()
    {
        return uploads;
    }

    public record RenderSectionBufferSlice(ByteBuffer vertexBuffer, long vertexBufferOffset)
    {
    }

    /**
     * One section: the mesh it shows, and the meshes begun for it that are not shown yet.
     */
    public static class RenderSection implements TerrainSectionAccess
    {

        private final SectionRenderDispatcher dispatcher;
        private final TerrainSectionState<CompiledSectionMesh> pending = new TerrainSectionState<>();
        private @Nullable CompiledSectionMesh sectionMesh;

        public RenderSection(final SectionRenderDispatcher dispatcher)
        {
            this.dispatcher = dispatcher;
        }

        public @Nullable CompiledSectionMesh getSectionMesh()
        {
            return sectionMesh;
        }

        @Override
        public SectionRenderDispatcher scena$dispatcher()
        {
            return dispatcher;
        }

        @Override
        public TerrainSectionState<CompiledSectionMesh> scena$pending()
        {
            return pending;
        }

        @Override
        public void scena$vertexUploaded(final CompiledSectionMesh mesh, final ChunkSectionLayer layer)
        {
            mesh.setVertexBufferUploaded(layer);
            if (mesh.isUploaded())
            {
                sectionMesh = mesh;
                pending.published(mesh);
            }
        }

        @Override
        public void scena$release(final SectionMesh mesh)
        {
            if (mesh instanceof TerrainMeshAccess access) access.scena$shards().release();
        }

        @Override
        public void scena$cancelTasks()
        {
            pending.cancel(this::scena$release);
        }
    }
}
