// Stand-in for Minecraft (host): DamageType, only the members the mod calls.
package net.minecraft.world.damagesource;

/** A kind of damage: its message id and whether it skips the invulnerability flag. */
public record DamageType(String msgId, boolean bypassesInvulnerability) {
}
