/*
 * Stamps each TerrainMeshState built during a section compile with that section and its pending
 * generation, using a thread-local token. run reads the generation under the dispatcher lock and
 * keeps the token only while the operation runs. attach, called inside the operation, copies the
 * token; it does nothing outside run or when the gate is off.
 */
package com.syroro.suggestu.scena.core.client.rendering.sharding;

import java.util.function.Supplier;

public final class TerrainCompileGeneration
{

    private record Token(TerrainSectionAccess owner, long generation)
    {}

    private static final ThreadLocal<Token> CURRENT = new ThreadLocal<>();

    private TerrainCompileGeneration() {}

    public static <T> T run(final TerrainSectionAccess section, final Supplier<T> operation)
    {
        if (!TerrainShardGate.isEnabled()) return operation.get();
        section.scena$dispatcher().lock();
        try
        {
            CURRENT.set(new Token(section, section.scena$pending().generation()));
        }
        finally
        {
            section.scena$dispatcher().unlock();
        }
        try
        {
            return operation.get();
        }
        finally
        {
            // Cleared even when the operation throws, so no stale token reaches the thread's next
            // task.
            CURRENT.remove();
        }
    }

    public static void attach(final TerrainMeshState state)
    {
        final Token token = CURRENT.get();
        if (token != null) state.generation(token.owner(), token.generation());
    }
}
