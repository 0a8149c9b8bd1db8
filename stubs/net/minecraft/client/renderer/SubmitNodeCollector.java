// Stand-in for Minecraft's SubmitNodeCollector, which this project only names.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector
{
}
