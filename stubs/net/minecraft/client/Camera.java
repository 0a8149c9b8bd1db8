// Stand-in for Minecraft's Camera, which this project only names.
package net.minecraft.client;

public class Camera
{
}
