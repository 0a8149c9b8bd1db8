// Stand-in for Minecraft's TriState, with only the states that from gives.
package net.minecraft.util;

public enum TriState
{
    TRUE,
    FALSE;

    public static TriState from(final boolean value)
    {
        return value ? TRUE : FALSE;
    }
}
