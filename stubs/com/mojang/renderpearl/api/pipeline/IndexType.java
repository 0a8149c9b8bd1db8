// Stand-in for Mojang's IndexType.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType
{
    INT
}
