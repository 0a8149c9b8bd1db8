// Stand-in for Minecraft's SectionPos: a 16-block section's position in the level.
package net.minecraft.core;

public record SectionPos(int x, int y, int z)
{
}
