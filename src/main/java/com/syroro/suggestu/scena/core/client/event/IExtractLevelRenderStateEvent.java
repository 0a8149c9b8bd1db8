/*
 * Event contract called with the level render state, client level, camera and frame timing, plus a
 * store where handlers write values of any type under an Identifier key.
 */
package com.syroro.suggestu.scena.core.client.event;

import com.syroro.suggestu.scena.core.event.IEvent;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;

public interface IExtractLevelRenderStateEvent extends IEvent
{

    void handle(LevelRenderState levelRenderState, ClientLevel clientLevel, Camera camera, DeltaTracker deltaTracker, IRenderStateStore renderStateStore);

    interface IRenderStateStore
    {

        <T> void write(Identifier key, T state);
    }
}
