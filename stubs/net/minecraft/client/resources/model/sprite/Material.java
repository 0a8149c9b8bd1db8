// Stand-in for Minecraft's Material, which this project names for its nested Baked.
package net.minecraft.client.resources.model.sprite;

public class Material
{

    public static class Baked
    {
    }
}
