/*
 * Event contract giving handlers the node collector, pose stack, level render state and a store
 * whose generic read returns the value under an Identifier, typed as the caller expects.
 */
package com.syroro.suggestu.scena.core.client.event;

import com.syroro.suggestu.scena.core.event.IEvent;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;

public interface ISubmitCustomGeometryEvent extends IEvent
{

    void handle(SubmitNodeCollector nodeCollector, PoseStack poseStack, LevelRenderState levelRenderState, IRenderStateStore renderStateStore);

    interface IRenderStateStore
    {

        <T> T read(Identifier key);
    }
}
