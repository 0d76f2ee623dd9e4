// Stand-in for Minecraft (host): Stats, only the members the mod calls.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

/** The vanilla statistic types the code names. */
public class Stats {
    public static final StatType<Item> f_12982_ = new StatType<>("used");
}
