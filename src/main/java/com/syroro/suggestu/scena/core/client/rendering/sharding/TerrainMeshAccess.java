package com.syroro.suggestu.scena.core.client.rendering.sharding;

public interface TerrainMeshAccess
{

    com.syroro.suggestu.scena.core.client.rendering.sharding.TerrainMeshState scena$shards();
}
