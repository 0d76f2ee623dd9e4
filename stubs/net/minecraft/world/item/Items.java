// Stand-in for Minecraft (host): Items, only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryManager;

/** The vanilla items the code names, registered under their real ids. */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties().m_41503_(250)));
    public static final Item f_42403_ = register("gunpowder", new Item(new Item.Properties()));
    /**
     * Bread gets nutrition 5 and no saturation modifier here; the game's bread also has 0.6.
     */
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().m_41489_(new net.minecraft.world.food.FoodProperties.Builder().m_38760_(5).m_38767_())));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_151052_ = register("copper_ingot", new Item(new Item.Properties()));

    private static Item register(String id, Item item) {
        RegistryManager.of(Registries.f_256913_).register(new ResourceLocation("minecraft", id), item);
        return item;
    }
}
