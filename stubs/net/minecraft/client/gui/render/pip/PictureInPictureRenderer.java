// Stand-in for Minecraft's PictureInPictureRenderer, which this project only names.
package net.minecraft.client.gui.render.pip;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class PictureInPictureRenderer<T extends PictureInPictureRenderState>
{
}
