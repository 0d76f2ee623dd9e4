// Stand-in for Minecraft (host): DamageType, only the members the mod calls.
package net.minecraft.world.damagesource;

/** A kind of damage: its message id, whether it skips the invulnerability flag, and the food exhaustion it costs. */
public record DamageType(String msgId, boolean bypassesInvulnerability, float exhaustion) {
}
