// Stand-in for Minecraft (host): Enchantment, only the members the mod calls.
package net.minecraft.world.item.enchantment;

/** An enchantment kind; only named in item hooks (canApplyAtEnchantingTable). */
public abstract class Enchantment {
}
