// Stand-in for Minecraft's ClientLevel, which this project only names.
package net.minecraft.client.multiplayer;

public class ClientLevel
{
}
