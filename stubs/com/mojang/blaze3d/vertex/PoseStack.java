// Stand-in for Mojang's PoseStack, which this project only names.
package com.mojang.blaze3d.vertex;

public class PoseStack
{
}
