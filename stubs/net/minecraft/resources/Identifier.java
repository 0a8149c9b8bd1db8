// Stand-in for Minecraft's Identifier: a namespaced name that works as a map key.
package net.minecraft.resources;

public record Identifier(String namespace, String path)
{

    @Override
    public String toString()
    {
        return namespace + ":" + path;
    }
}
