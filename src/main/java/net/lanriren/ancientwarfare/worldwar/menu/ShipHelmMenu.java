/*
 * Slotless menu for a ship helm block that offers two buttons, assemble and disassemble. Button
 * clicks look up the helm's block entity at the stored position and forward the action to it.
 * Validity uses the standard block-based check for the helm block.
 */
package net.lanriren.ancientwarfare.worldwar.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;

public class ShipHelmMenu extends AbstractContainerMenu {

    /**
     * Button ids sent by the screen; any other id is rejected.
     */
    public static final int BUTTON_ASSEMBLE = 0;
    public static final int BUTTON_DISASSEMBLE = 1;

    private final BlockPos helmPos;
    private final ContainerLevelAccess access;

    public ShipHelmMenu(int containerId, Inventory inventory, BlockPos pos) {
        super(WorldWarContent.SHIP_HELM_MENU.get(), containerId);
        this.helmPos = pos.m_7949_();
        this.access = ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), helmPos);
    }

    public BlockPos getHelmPos() {
        return helmPos;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // The action runs only if a ShipHelmBlockEntity is still present at the stored position on
        // the player's level.
        if (player.m_9236_().m_7702_(helmPos) instanceof ShipHelmBlockEntity helm) {
            switch (id) {
                case BUTTON_ASSEMBLE -> helm.assembleFromConsole();
                case BUTTON_DISASSEMBLE -> helm.disassembleFromConsole();
                default -> {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Keeps the menu valid only while the helm block is still there and the player is close
        // enough to it.
        return m_38889_(access, player, WorldWarContent.SHIP_HELM.get());
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // With no slots, shift-click never moves anything.
        return ItemStack.f_41583_;
    }
}
