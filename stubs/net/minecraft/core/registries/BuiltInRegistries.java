// Stand-in for Minecraft (host): BuiltInRegistries, the game registries (shared with ForgeRegistries).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.RegistryManager;

public class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = RegistryManager.of(Registries.f_256747_);
    /** ITEM */
    public static final Registry<Item> f_257033_ = RegistryManager.of(Registries.f_256913_);
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = RegistryManager.of(Registries.f_256939_);
    /** BLOCK_ENTITY_TYPE */
    public static final Registry<BlockEntityType<?>> f_257049_ = RegistryManager.of(Registries.f_256922_);
    /** MENU */
    public static final Registry<MenuType<?>> f_256818_ = RegistryManager.of(Registries.f_256798_);
    /** CREATIVE_MODE_TAB */
    public static final Registry<CreativeModeTab> f_279662_ = RegistryManager.of(Registries.f_279569_);
}
