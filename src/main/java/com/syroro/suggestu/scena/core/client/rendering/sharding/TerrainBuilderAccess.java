/*
 * Exposes a builder's vertex count and format, multiplied together for byte sizing.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public interface TerrainBuilderAccess
{

    int scena$vertexCount();

    VertexFormat scena$format();
}
