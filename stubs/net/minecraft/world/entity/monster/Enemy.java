// Stand-in for Minecraft (host): Enemy, the marker of hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
