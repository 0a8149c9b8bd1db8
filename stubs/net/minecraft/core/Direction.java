// Stand-in for Minecraft's Direction, which this project only names.
package net.minecraft.core;

public enum Direction
{
}
