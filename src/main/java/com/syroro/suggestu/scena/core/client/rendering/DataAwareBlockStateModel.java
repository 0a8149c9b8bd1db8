/*
 * Contract for a block state model whose output depends on the level, position and state it is
 * queried with. It yields an optional geometry key, adds parts to a list the caller supplies, and
 * reports a particle material and material flags.
 */
package com.syroro.suggestu.scena.core.client.rendering;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

public interface DataAwareBlockStateModel
{

    @Nullable Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random);

    void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts);

    Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state);

    @BakedQuad.MaterialFlags int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state);

    /**
     * Marked non-extendable, so implementers keep this default and only supply materialFlags.
     */
    @ApiStatus.NonExtendable
    default boolean hasMaterialFlag(BlockAndTintGetter level, BlockPos pos, BlockState state, @BakedQuad.MaterialFlags int flag)
    {
        // Bitmask test: with flags 0b101 and flag 0b100 the AND is 0b100, so true; a multi-bit
        // flag gives true if any one of its bits is set.
        return (this.materialFlags(level, pos, state) & flag) != 0;
    }
}
