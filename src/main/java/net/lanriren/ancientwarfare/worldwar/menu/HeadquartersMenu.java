/*
 * Slotless menu that only tracks the position of a headquarters block. The menu stays valid while
 * that block is still a headquarters and the player stands within 8 blocks of its world position.
 * That position is computed through a ship-aware helper, which is given the block centre as the
 * fallback.
 */
package net.lanriren.ancientwarfare.worldwar.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

public class HeadquartersMenu extends AbstractContainerMenu {

    private final BlockPos headquartersPos;
    private final Level level;

    public HeadquartersMenu(int containerId, Inventory inventory, BlockPos pos) {
        super(WorldWarContent.HEADQUARTERS_MENU.get(), containerId);
        this.headquartersPos = pos.m_7949_();
        this.level = inventory.f_35978_.m_9236_();
    }

    public BlockPos getHeadquartersPos() {
        return headquartersPos;
    }

    public Vec3 getHeadquartersWorldPosition() {
        // The block centre is passed as the fallback, in case the helper finds no ship-relative
        // position.
        return WorldWarVsCompat.shipAwareBlockPosition(level, headquartersPos, Vec3.m_82512_(headquartersPos));
    }

    @Override
    public boolean m_6875_(Player player) {
        return level.m_8055_(headquartersPos).m_60713_(WorldWarContent.HEADQUARTERS.get())
                && player.m_20182_().m_82557_(getHeadquartersWorldPosition()) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // With no slots, shift-click never moves anything.
        return ItemStack.f_41583_;
    }
}
