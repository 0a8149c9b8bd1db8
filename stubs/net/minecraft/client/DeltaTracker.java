// Stand-in for Minecraft's DeltaTracker, which this project only names.
package net.minecraft.client;

public class DeltaTracker
{
}
