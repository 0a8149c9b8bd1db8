/*
 * Accessor contract exposing one integer capacity through scena$capacity.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

public interface TerrainBufferCapacity
{

    int scena$capacity();
}
