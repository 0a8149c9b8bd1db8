package com.syroro.suggestu.scena.core.event;

/**
 * Marks the handler interfaces of an event. Each event interface declares its own handle method.
 */
public interface IEvent
{
}
