/*
 * Container menu for an anti-aircraft gun entity: a row of ammo slots backed by the gun itself,
 * plus the player's inventory and hotbar. The server constructor reads the gun live through a
 * computed ContainerData. The client constructor finds the gun by entity id and receives those
 * values through synced data slots, which the getters decode into health, elevation, yaw and ammo
 * figures. A button handler packs the gun into an item, and shift-click moves stacks between the
 * ammo row and the player slots. When the gun is missing, a placeholder container keeps the
 * layout, but the menu is never valid.
 */
package net.lanriren.ancientwarfare.worldwar.menu;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;

public class AAMachineGunMenu extends AbstractContainerMenu {
    /**
     * Ammo slots take menu indices 0 to 8; player slots follow from 9, and shift-click uses this
     * value as the boundary.
     */
    public static final int AMMO_SLOTS = 9;
    public static final int AMMO_X = 8;
    public static final int AMMO_Y = 56;
    public static final int PLAYER_X = 8;
    public static final int PLAYER_Y = 128;
    public static final int PACK_BUTTON = 0;

    /**
     * These indices must match between serverData and the getters, since both sides address the
     * synced values by position.
     */
    private static final int DATA_HEALTH = 0;
    private static final int DATA_ELEVATION = 1;
    private static final int DATA_YAW = 2;
    private static final int DATA_CURRENT_BELT = 3;
    private static final int DATA_BELT_COUNT = 4;
    private static final int DATA_TOTAL_FULL = 5;
    private static final int DATA_TOTAL_REMAINDER = 6;
    private static final int DATA_COUNT = 7;

    private final AAMachineGunEntity gun;
    private final Container ammunition;
    private final ContainerData data;

    /**
     * Client side: the gun is looked up by entity id and the blank data is filled in by sync from
     * the server.
     */
    public AAMachineGunMenu(int containerId, Inventory playerInventory, int entityId) {
        this(containerId, playerInventory, findGun(playerInventory.f_35978_, entityId), new SimpleContainerData(DATA_COUNT));
    }

    public AAMachineGunMenu(int containerId, Inventory playerInventory, AAMachineGunEntity gun) {
        this(containerId, playerInventory, gun, serverData(gun));
    }

    private AAMachineGunMenu(int containerId, Inventory playerInventory, AAMachineGunEntity gun, ContainerData data) {
        super(WorldWarContent.AA_MACHINE_GUN_MENU.get(), containerId);
        this.gun = gun;
        // With no gun, a plain 9-slot container keeps the slot layout intact, so the screen can
        // still be built.
        this.ammunition = gun == null ? new SimpleContainer(AMMO_SLOTS) : gun;
        this.data = data;
        // Both checks need the container to have at least AMMO_SLOTS slots and the data to have
        // DATA_COUNT values.
        m_38869_(ammunition, AMMO_SLOTS);
        m_38886_(data, DATA_COUNT);
        ammunition.m_5856_(playerInventory.f_35978_);

        for (int column = 0; column < AMMO_SLOTS; column++) {
            m_38897_(new AmmoSlot(ammunition, column, AMMO_X + column * 18, AMMO_Y));
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9 to 35, laid out in three rows of 18 pixels starting at
                // PLAYER_Y.
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, PLAYER_X + column * 18, PLAYER_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8 go in a separate row at y 186.
            m_38897_(new Slot(playerInventory, column, PLAYER_X + column * 18, 186));
        }
        // Registers the data values so the server's computed figures reach the client's
        // SimpleContainerData.
        m_38884_(data);
    }

    public int getHealth() {
        return data.m_6413_(DATA_HEALTH);
    }

    public boolean isBeltFed() {
        return gun == null || gun.isBeltFed();
    }

    public boolean isAircraft() {
        return gun instanceof BomberEntity;
    }

    public Component getAircraftAmmoName() {
        String key = gun instanceof BomberEntity aircraft
                ? ("torpedo".equals(aircraft.getAircraftKind()) ? "item.aw_addon.torpedo"
                : ("fighter".equals(aircraft.getAircraftKind()) ? "item.aw_addon.machine_gun_belt" : "item.aw_addon.aerial_bomb"))
                : "item.aw_addon.aerial_bomb";
        return Component.m_237115_(key);
    }

    public float getElevation() {
        // Elevation travels in tenths of a degree: a synced 123 reads as 12.3.
        return data.m_6413_(DATA_ELEVATION) / 10.0F;
    }

    public float getTurretYaw() {
        float yaw = data.m_6413_(DATA_YAW) / 10.0F;
        // The server sends yaw wrapped to the signed range, so -905 becomes -90.5 and is shifted
        // to 269.5 to give a 0 to 360 heading.
        return yaw < 0.0F ? yaw + 360.0F : yaw;
    }

    public int getCurrentBeltRemaining() {
        return data.m_6413_(DATA_CURRENT_BELT);
    }

    public int getBeltCount() {
        return data.m_6413_(DATA_BELT_COUNT);
    }

    public int getAmmoRemaining() {
        if (gun instanceof BomberEntity aircraft && "fighter".equals(aircraft.getAircraftKind())) {
            // The total is split into 4096-sized chunks: full 2 and remainder 1808 rebuild 2 *
            // 4096 + 1808 = 10000.
            return data.m_6413_(DATA_TOTAL_FULL) * 4096 + data.m_6413_(DATA_TOTAL_REMAINDER);
        }
        return isBeltFed()
                ? data.m_6413_(DATA_TOTAL_FULL) * 4096 + data.m_6413_(DATA_TOTAL_REMAINDER)
                : data.m_6413_(DATA_TOTAL_FULL) * 64 + data.m_6413_(DATA_TOTAL_REMAINDER);
    }

    @Override
    public boolean m_6875_(Player player) {
        return gun != null && gun.canAccessInventory(player);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Packing is allowed only for button 0, on the server, while the menu is valid, within 8
        // blocks (squared distance 64), and when no one other than this player is riding the gun.
        if (id != PACK_BUTTON || player.m_9236_().f_46443_ || !m_6875_(player)
                || player.m_20280_(gun) >= 64.0D
                || gun.m_20197_().stream().anyMatch(passenger -> passenger != player)) {
            return false;
        }
        gun.packIntoItem(player);
        player.m_6915_();
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Shift-click returns an empty stack for unknown or empty slots, which ends the caller's
        // transfer loop.
        if (index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // Ammo moves to the player slots, filled from the end. Player items move into the ammo row
        // only if the gun accepts them as ammo.
        if (index < AMMO_SLOTS) {
            if (!m_38903_(stack, AMMO_SLOTS, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else if (!isUsableAmmo(stack) || !m_38903_(stack, 0, AMMO_SLOTS, false)) {
            return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // If nothing moved, empty is returned, so the caller does not repeat the transfer.
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        m_38946_();
        return original;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // The ammunition container is told the player closed it, matching the open call made in
        // the constructor.
        ammunition.m_5785_(player);
    }

    private boolean isUsableAmmo(ItemStack stack) {
        return gun != null && gun.isAmmoValid(stack);
    }

    private static AAMachineGunEntity findGun(Player player, int entityId) {
        Entity entity = player.m_9236_().m_6815_(entityId);
        return entity instanceof AAMachineGunEntity gun ? gun : null;
    }

    private static ContainerData serverData(AAMachineGunEntity gun) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Without a gun, every value reads 0.
                if (gun == null) {
                    return 0;
                }
                return switch (index) {
                    // Health is rounded and clamped to 0 to Short.MAX_VALUE.
                    case DATA_HEALTH -> Mth.m_14045_(Math.round(gun.getHealth()), 0, Short.MAX_VALUE);
                    case DATA_ELEVATION -> Math.round(gun.getElevation() * 10.0F);
                    case DATA_YAW -> Math.round(Mth.m_14177_(gun.getTurretYaw()) * 10.0F);
                    case DATA_CURRENT_BELT -> currentBeltRemaining(gun);
                    case DATA_BELT_COUNT -> beltCount(gun);
                    // Negative totals are raised to 0 before splitting: 10000 gives full 2 and
                    // remainder 1808.
                    case DATA_TOTAL_FULL -> Math.max(0, gun.getAmmoRemaining()) / 4096;
                    case DATA_TOTAL_REMAINDER -> Math.max(0, gun.getAmmoRemaining()) % 4096;
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }

    /**
     * Returns the ammo units of the first slot, in order 0 to 8, that holds a positive amount, or
     * 0 if none does.
     */
    private static int currentBeltRemaining(AAMachineGunEntity inventory) {
        for (int slot = 0; slot < AMMO_SLOTS; slot++) {
            int remaining = inventory.getAmmoUnits(inventory.m_8020_(slot));
            if (remaining > 0) {
                return remaining;
            }
        }
        return 0;
    }

    /**
     * Counts the ammo slots whose stacks hold a positive number of ammo units.
     */
    private static int beltCount(AAMachineGunEntity inventory) {
        int count = 0;
        for (int slot = 0; slot < AMMO_SLOTS; slot++) {
            if (inventory.getAmmoUnits(inventory.m_8020_(slot)) > 0) {
                count++;
            }
        }
        return count;
    }

    private class AmmoSlot extends Slot {
        AmmoSlot(Container inventory, int slot, int x, int y) {
            super(inventory, slot, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // An item must pass both the gun's ammo check and the container's own per-slot
            // placement rule.
            return isUsableAmmo(stack) && f_40218_.m_7013_(m_150661_(), stack);
        }

        @Override
        public int m_6641_() {
            // The slot limit comes from the gun's container, or 1 when there is no gun.
            return gun == null ? 1 : gun.m_6893_();
        }
    }
}
