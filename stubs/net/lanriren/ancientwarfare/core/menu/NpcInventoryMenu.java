// Replacement for the required mod ancientwarfare (core): NpcInventoryMenu, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.menu;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.core.forge.init.AWCoreMenus;

/**
 * An owned NPC's equipment (main hand, off hand, four armour slots) and food slot, above the
 * player's inventory. Buttons: 0 clears the NPC's command, 1 makes it follow the player (again:
 * stop following), 2 makes it dismount.
 */
public class NpcInventoryMenu extends AbstractContainerMenu {
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final int NPC_SLOTS = EQUIPMENT.length + 1;

    private final int npcEntityId;
    private final PlayerOwnedNpcEntity npc;
    private boolean following;

    /** Client side: the NPC is looked up by its entity id. */
    public NpcInventoryMenu(int windowId, Inventory playerInventory, int npcEntityId) {
        this(windowId, playerInventory, npcEntityId,
                playerInventory.f_35978_.m_9236_().m_6815_(npcEntityId) instanceof PlayerOwnedNpcEntity found ? found : null);
    }

    public NpcInventoryMenu(int windowId, Inventory playerInventory, PlayerOwnedNpcEntity npc) {
        this(windowId, playerInventory, npc.m_19879_(), npc);
    }

    private NpcInventoryMenu(int windowId, Inventory playerInventory, int npcEntityId, PlayerOwnedNpcEntity npc) {
        super(AWCoreMenus.NPC_INVENTORY.get(), windowId);
        this.npcEntityId = npcEntityId;
        this.npc = npc;
        Container npcSlots = npc == null ? new SimpleContainer(NPC_SLOTS) : new NpcContainer(npc);
        for (int i = 0; i < NPC_SLOTS; i++) m_38897_(new Slot(npcSlots, i, 8 + i * 18, 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(playerInventory, 9 + row * 9 + col, 8 + col * 18, 50 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(playerInventory, col, 8 + col * 18, 108));
    }

    public int getNpcEntityId() {
        return npcEntityId;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (npc == null || !npc.m_6084_() || !npc.hasCommandPermission(player)) return false;
        switch (id) {
            case 0 -> npc.clearCommand();
            case 1 -> {
                following = !following;
                npc.setFollowTarget(following ? player : null);
            }
            case 2 -> npc.m_8127_();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        return npc != null && npc.m_6084_() && npc.hasCommandPermission(player) && player.m_20280_(npc) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved = index < NPC_SLOTS
                ? m_38903_(stack, NPC_SLOTS, this.f_38839_.size(), true)
                : m_38903_(stack, 0, NPC_SLOTS, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    /** The NPC's equipment slots and its food slot as a container. */
    private static final class NpcContainer implements Container {
        private final PlayerOwnedNpcEntity npc;

        NpcContainer(PlayerOwnedNpcEntity npc) {
            this.npc = npc;
        }

        @Override
        public int m_6643_() {
            return NPC_SLOTS;
        }

        @Override
        public boolean m_7983_() {
            for (int i = 0; i < NPC_SLOTS; i++) if (!m_8020_(i).m_41619_()) return false;
            return true;
        }

        @Override
        public ItemStack m_8020_(int slot) {
            if (slot < 0 || slot >= NPC_SLOTS) return ItemStack.f_41583_;
            return slot < EQUIPMENT.length ? npc.m_6844_(EQUIPMENT[slot]) : npc.getFoodStack();
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            ItemStack current = m_8020_(slot);
            if (current.m_41619_() || amount <= 0) return ItemStack.f_41583_;
            ItemStack taken = current.m_41620_(amount);
            if (current.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
            return taken;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            ItemStack current = m_8020_(slot);
            m_6836_(slot, ItemStack.f_41583_);
            return current;
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            if (slot < 0 || slot >= NPC_SLOTS) return;
            if (slot < EQUIPMENT.length) npc.m_8061_(EQUIPMENT[slot], stack);
            else npc.setFoodStack(stack);
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return slot < EQUIPMENT.length || stack.m_41720_().m_41472_();
        }

        @Override
        public void m_6596_() {
        }

        @Override
        public boolean m_6542_(Player player) {
            return npc.m_6084_() && player.m_20280_(npc) <= 64.0D;
        }

        @Override
        public void m_6211_() {
            for (int i = 0; i < NPC_SLOTS; i++) m_6836_(i, ItemStack.f_41583_);
        }
    }
}
