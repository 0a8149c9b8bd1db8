// Stand-in for Minecraft's BlockAndTintGetter, which this project only names.
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter
{
}
