/*
 * Event contract whose handler receives a consumer to which it may hand block-outline renderers;
 * each renderer is called with the outline state, node collector, pose stack and level render
 * state, and returns a boolean.
 */
package com.syroro.suggestu.scena.core.client.event;

import com.syroro.suggestu.scena.core.event.IEvent;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

@FunctionalInterface
public interface IDrawHighlightEvent extends IEvent
{

    void handle(Consumer<CustomBlockOutlineRenderer> customBlockOutlineRendererCallback);

    interface CustomBlockOutlineRenderer
    {

        boolean render(BlockOutlineRenderState blockOutlineRenderState, SubmitNodeCollector nodeCollector, PoseStack poseStack, LevelRenderState renderState);
    }
}
