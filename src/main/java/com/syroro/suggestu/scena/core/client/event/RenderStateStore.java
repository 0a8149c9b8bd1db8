package com.syroro.suggestu.scena.core.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * One frame's custom render state: extract handlers write it, and submit handlers of the same frame
 * read it back.
 */
public final class RenderStateStore implements IExtractLevelRenderStateEvent.IRenderStateStore, ISubmitCustomGeometryEvent.IRenderStateStore
{

    private final Map<Identifier, Object> states = new HashMap<>();

    @Override
    public <T> void write(final Identifier key, final T state)
    {
        states.put(key, state);
    }

    /**
     * Null for a key that was never written.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T read(final Identifier key)
    {
        return (T) states.get(key);
    }
}
