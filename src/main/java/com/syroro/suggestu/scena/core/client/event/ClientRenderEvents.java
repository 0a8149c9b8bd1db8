/*
 * Holds one static handler list per client render event, so registration and posting meet on the
 * same EventHandlers instance; each list lasts the whole run and keeps every handler registered on
 * it.
 */
package com.syroro.suggestu.scena.core.client.event;

import com.syroro.suggestu.scena.core.event.EventHandlers;

/**
 * Where other mods register the client render event handlers, and where the game posts them.
 */
public final class ClientRenderEvents
{

    public static final EventHandlers<IExtractLevelRenderStateEvent> EXTRACT_LEVEL_RENDER_STATE = new EventHandlers<>();
    public static final EventHandlers<ISubmitCustomGeometryEvent> SUBMIT_CUSTOM_GEOMETRY = new EventHandlers<>();
    public static final EventHandlers<IDrawHighlightEvent> DRAW_HIGHLIGHT = new EventHandlers<>();
    public static final EventHandlers<IPostRenderLevelEvent> POST_RENDER_LEVEL = new EventHandlers<>();
    public static final EventHandlers<IRegisterPIPRenderersEvent> REGISTER_PIP_RENDERERS = new EventHandlers<>();

    private ClientRenderEvents()
    {
    }
}
