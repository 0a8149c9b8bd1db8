// Stand-in for Minecraft's BlockState, which this project only names.
package net.minecraft.world.level.block.state;

public class BlockState
{
}
