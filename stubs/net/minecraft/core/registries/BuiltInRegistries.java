// Stand-in for Minecraft (host): BuiltInRegistries, the game registries (shared with ForgeRegistries).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryManager;

public class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = RegistryManager.of(Registries.f_256747_);
    /** ITEM */
    public static final Registry<Item> f_257033_ = RegistryManager.of(Registries.f_256913_);
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = RegistryManager.of(Registries.f_256939_);
}
