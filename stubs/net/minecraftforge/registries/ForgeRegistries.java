// Stand-in for Forge (host): ForgeRegistries, the registries the mod fills.
package net.minecraftforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only these five registries exist in this stub, while Forge's class holds many more.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = RegistryManager.of(Registries.f_256747_);
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.of(Registries.f_256913_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = RegistryManager.of(Registries.f_256922_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = RegistryManager.of(Registries.f_256939_);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = RegistryManager.of(Registries.f_256798_);
}
