// Stand-in for Mojang's PrimitiveTopology.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology
{
    QUADS
}
