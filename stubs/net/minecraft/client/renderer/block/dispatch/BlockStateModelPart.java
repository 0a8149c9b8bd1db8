// Stand-in for Minecraft's BlockStateModelPart: one part of a block model.
package net.minecraft.client.renderer.block.dispatch;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;

public interface BlockStateModelPart
{

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    @BakedQuad.MaterialFlags int materialFlags();
}
