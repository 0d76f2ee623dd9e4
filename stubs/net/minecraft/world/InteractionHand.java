// Stand-in for Minecraft (host): InteractionHand, only the members the mod calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
