package com.syroro.suggestu.scena.core.client.rendering.sharding;

public final class TerrainShardGate
{
    /**
     * Boolean JVM system property. Set to {@code "true"} to route eligible
     * sections through the experimental terrain-sharding pipeline.
     */
    public static final String PROPERTY = "scena.experimentalTerrainSharding";
    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean(PROPERTY);

    private TerrainShardGate()
    {
    }

    public static boolean isEnabled()
    {
        return ENABLED;
    }
}
