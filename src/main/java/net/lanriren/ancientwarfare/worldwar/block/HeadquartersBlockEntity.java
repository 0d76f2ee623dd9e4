/*
 * Block entity behind each headquarters block; it holds no data of its own and acts as the
 * MenuProvider that HeadquartersBlock hands to NetworkHooks.openScreen.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.menu.HeadquartersMenu;

public class HeadquartersBlockEntity extends BlockEntity implements MenuProvider {
    public HeadquartersBlockEntity(BlockPos pos, BlockState state) {
        super(WorldWarContent.HEADQUARTERS_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public Component m_5446_() {
        // The title is a translation key, so its shown text comes from the language files.
        return Component.m_237115_("container.aw_addon.headquarters");
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        // The menu gets only the container id, the inventory and this entity's position f_58858_;
        // the player argument is not used.
        return new HeadquartersMenu(containerId, inventory, f_58858_);
    }
}
