// Stand-in for Minecraft's PictureInPictureRenderState, which this project only names.
package net.minecraft.client.renderer.state.gui.pip;

public interface PictureInPictureRenderState
{
}
