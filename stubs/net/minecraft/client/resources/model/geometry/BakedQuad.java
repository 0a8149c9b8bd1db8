// Stand-in for Minecraft's BakedQuad, which this project names for its MaterialFlags annotation.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad
{

    /**
     * Marks an int that holds material flag bits.
     */
    public @interface MaterialFlags
    {
    }
}
