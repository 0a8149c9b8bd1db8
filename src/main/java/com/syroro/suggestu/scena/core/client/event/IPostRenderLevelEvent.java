/*
 * Event contract whose handler takes no arguments and returns nothing.
 */
package com.syroro.suggestu.scena.core.client.event;

import com.syroro.suggestu.scena.core.event.IEvent;

public interface IPostRenderLevelEvent extends IEvent
{

    void handle();
}
