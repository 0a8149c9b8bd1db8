/*
 * Accessor returning a mesh's TerrainMeshState through scena$shards.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

public interface TerrainMeshAccess
{

    TerrainMeshState scena$shards();
}
