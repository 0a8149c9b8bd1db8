// Stand-in for Minecraft's LevelRenderState, which this project only names.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState
{
}
