/*
 * Checks the client event plumbing and the example lantern model: an extract handler's write
 * reaches a submit handler through one RenderStateStore, handlers run in registration order,
 * hasMaterialFlag matches on any shared bit, and ProtoStateModelPart snapshots a part's fields.
 * The first test registers on the static ClientRenderEvents lists, so its handlers stay registered
 * there after it ends.
 */
package com.syroro.suggestu.scena.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syroro.suggestu.scena.core.client.event.ClientRenderEvents;
import com.syroro.suggestu.scena.core.client.event.IPostRenderLevelEvent;
import com.syroro.suggestu.scena.core.client.event.RenderStateStore;
import com.syroro.suggestu.scena.core.client.models.processing.ProtoStateModelPart;
import com.syroro.suggestu.scena.core.event.EventHandlers;
import com.syroro.suggestu.scena.example.ExampleGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;

import org.junit.jupiter.api.Test;

class ClientEventsAndModelsTest
{

    @Test
    void submitHandlersReadWhatExtractHandlersWroteThatFrame()
    {
        final Identifier written = new Identifier("test", "written");
        final List<Object> read = new ArrayList<>();
        ClientRenderEvents.EXTRACT_LEVEL_RENDER_STATE.register((levelRenderState, level, camera, deltaTracker, store) -> store.write(written, 42));
        ClientRenderEvents.SUBMIT_CUSTOM_GEOMETRY.register((collector, poseStack, levelRenderState, store) ->
            read.addAll(Arrays.asList(store.read(written), store.read(new Identifier("test", "unwritten")))));
        final RenderStateStore store = new RenderStateStore();
        // Extract is posted before submit; null arguments do here because these handlers only use
        // the store.
        ClientRenderEvents.EXTRACT_LEVEL_RENDER_STATE.post(handler -> handler.handle(null, null, null, null, store));
        ClientRenderEvents.SUBMIT_CUSTOM_GEOMETRY.post(handler -> handler.handle(null, null, null, store));
        // Arrays.asList rather than List.of, since the unwritten key reads back as null and
        // List.of refuses nulls.
        assertEquals(Arrays.asList(42, null), read);
    }

    @Test
    void handlersAreCalledInRegistrationOrder()
    {
        final EventHandlers<IPostRenderLevelEvent> handlers = new EventHandlers<>();
        final List<Integer> called = new ArrayList<>();
        for (int index = 0; index < 3; index++)
        {
            final int handler = index;
            handlers.register(() -> called.add(handler));
        }
        handlers.post(IPostRenderLevelEvent::handle);
        assertEquals(List.of(0, 1, 2), called);
    }

    @Test
    void aMaterialFlagMatchesOnAnyOfItsBits()
    {
        final ExampleGame.LanternModel model = new ExampleGame.LanternModel();
        final BlockPos hanging = new BlockPos(0, 80, 0);
        // At y = 80 the flags are 1 | 2 = 3: asking 2 | 4 = 6 shares bit 2 and matches, 4 shares
        // no bit, and 0 has no bit to share.
        assertTrue(model.hasMaterialFlag(null, hanging, null, 1));
        assertTrue(model.hasMaterialFlag(null, hanging, null, 2 | 4));
        assertFalse(model.hasMaterialFlag(null, hanging, null, 4));
        assertFalse(model.hasMaterialFlag(null, hanging, null, 0));
    }

    @Test
    void aSnapshotKeepsThePartsOcclusionMaterialAndFlags()
    {
        final ProtoStateModelPart snapshot = new ProtoStateModelPart(new ExampleGame.Part(false, ExampleGame.LanternModel.LANTERN, 2));
        // The part's false ambient-occlusion boolean becomes TriState.FALSE in the snapshot.
        assertEquals(new ProtoStateModelPart(TriState.FALSE, ExampleGame.LanternModel.LANTERN, 2), snapshot);
    }
}
