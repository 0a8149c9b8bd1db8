/*
 * Getter and setter for the CPU batch attached to compile results.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

public interface TerrainCpuResultAccess
{

    TerrainCpuBatch scena$cpuBatch();

    void scena$cpuBatch(TerrainCpuBatch batch);
}
