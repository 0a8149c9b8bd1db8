// Stand-in for Mojang's RenderSystem: the game names its render thread here.
package com.mojang.blaze3d.systems;

public final class RenderSystem
{

    private static volatile Thread renderThread;

    private RenderSystem()
    {
    }

    /**
     * Called by the game on the thread that renders.
     */
    public static void initRenderThread()
    {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread()
    {
        return Thread.currentThread() == renderThread;
    }
}
