// Stand-in for Minecraft (host): ContainerSynchronizer, only the members the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Receives a server menu's changes (slot contents, synced ints) to pass to the other side. */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int index, int value);

    default void sendCarriedChange(AbstractContainerMenu menu, ItemStack carried) {
    }
}
