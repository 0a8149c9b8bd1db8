// Stand-in for Minecraft's BlockOutlineRenderState, which this project only names.
package net.minecraft.client.renderer.state.level;

public class BlockOutlineRenderState
{
}
