// Stand-in for Minecraft's RandomSource, which this project only names.
package net.minecraft.util;

public interface RandomSource
{
}
