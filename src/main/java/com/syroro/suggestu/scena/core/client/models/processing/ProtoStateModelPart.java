/*
 * Record holding the ambient-occlusion setting, baked particle material and material flags taken
 * from a block state model part.
 */
package com.syroro.suggestu.scena.core.client.models.processing;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.TriState;

public record ProtoStateModelPart(TriState ambientOcclusion, Material.Baked particleMaterial, @BakedQuad.MaterialFlags int materialFlags)
{

    /**
     * Copies the three values from an existing part, passing its ambient-occlusion value through
     * TriState.from.
     */
    public ProtoStateModelPart(final BlockStateModelPart part) {
        this(TriState.from(part.useAmbientOcclusion()), part.particleMaterial(), part.materialFlags());
    }
}
