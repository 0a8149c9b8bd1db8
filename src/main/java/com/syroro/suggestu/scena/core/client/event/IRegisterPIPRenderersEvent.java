/*
 * Event contract giving handlers a registrar that pairs a picture-in-picture render state class
 * with a supplier of renderers typed to that same class.
 */
package com.syroro.suggestu.scena.core.client.event;

import com.syroro.suggestu.scena.core.event.IEvent;

import java.util.function.Supplier;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

@FunctionalInterface
public interface IRegisterPIPRenderersEvent extends IEvent
{

    void handle(Registrar registrar);

    interface Registrar
    {

        <T extends PictureInPictureRenderState> void register(Class<T> renderStateType, Supplier<PictureInPictureRenderer<T>> rendererFactory);
    }
}
