package com.syroro.suggestu.scena.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The handlers registered for one event type. Posting calls each of them in the order they were
 * registered.
 */
public final class EventHandlers<E extends IEvent>
{

    // Copy-on-write, so a mod may register while the game posts on the render thread.
    private final List<E> handlers = new CopyOnWriteArrayList<>();

    public void register(final E handler)
    {
        handlers.add(handler);
    }

    /**
     * The poster passes the event's arguments by calling handle on each handler it is given.
     */
    public void post(final Consumer<? super E> invocation)
    {
        for (final E handler : handlers) invocation.accept(handler);
    }
}
