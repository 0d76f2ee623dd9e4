// Stand-in for Forge (host): IContainerFactory, builds a menu from its id, the player's inventory and the opening extra data.
package net.minecraftforge.network;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.ExtraDataSupplier<T> {
}
