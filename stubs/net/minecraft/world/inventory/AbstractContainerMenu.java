// Stand-in for Minecraft (host): AbstractContainerMenu, only the members the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Slots over containers, synced ints, button clicks and the carried stack. broadcastChanges hands
 * changed slots and ints to the synchronizer (set by whoever opened the menu); the other side
 * applies them with setItem/setData.
 */
public abstract class AbstractContainerMenu {
    public static final int f_150392_ = -999;

    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    @Nullable
    private final MenuType<?> menuType;
    private final NonNullList<ItemStack> lastSlots = NonNullList.m_122779_();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    @Nullable
    private ContainerSynchronizer synchronizer;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    // ---- building ----

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) {
            m_38895_(DataSlot.m_39401_(data, i));
        }
    }

    protected static void m_38869_(Container container, int minSize) {
        if (container.m_6643_() < minSize) {
            throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + minSize);
        }
    }

    protected static void m_38886_(ContainerData data, int minCount) {
        if (data.m_6499_() < minCount) {
            throw new IllegalArgumentException("Container data count " + data.m_6499_() + " is smaller than expected " + minCount);
        }
    }

    /** Valid while the block at the access position is still {@code block} and the player is within 8 blocks of its centre (on a ship, where its transform puts it, as Valkyrien Skies does). */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && distanceToCentreSqr(player, pos) <= 64.0D, true);
    }

    private static double distanceToCentreSqr(Player player, BlockPos pos) {
        org.joml.Vector3d centre = new org.joml.Vector3d(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        org.valkyrienskies.core.api.ships.LoadedShip ship = org.valkyrienskies.mod.common.VSGameUtilsKt.getLoadedShipManagingPos(player.m_9236_(), pos);
        if (ship != null) ship.getTransform().getShipToWorld().transformPosition(centre);
        double dx = player.m_20185_() - centre.x;
        double dy = player.m_20186_() - centre.y;
        double dz = player.m_20189_() - centre.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- access ----

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public int m_182424_() {
        return stateId;
    }

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** Sets a slot from the other side's copy. */
    public void m_182406_(int slot, int stateId, ItemStack stack) {
        m_38853_(slot).m_5852_(stack);
        this.stateId = stateId;
    }

    /** Sets a synced int from the other side. */
    public void m_7511_(int index, int value) {
        dataSlots.get(index).m_6422_(value);
    }

    // ---- syncing ----

    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        m_150429_();
    }

    /** Sends every slot and int, then remembers them as sent. */
    public void m_150429_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack stack = f_38839_.get(i).m_7993_().m_41777_();
            lastSlots.set(i, stack);
            if (synchronizer != null) {
                synchronizer.sendSlotChange(this, i, stack.m_41777_());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            slot.m_39409_();
            if (synchronizer != null) {
                synchronizer.sendDataChange(this, i, slot.m_6501_());
            }
        }
        if (synchronizer != null) {
            synchronizer.sendCarriedChange(this, carried.m_41777_());
        }
    }

    /** Sends the slots and ints that changed since the last call. */
    public void m_38946_() {
        // This stub never sends the carried stack from here; it goes out only through the full
        // send in m_150429_. Minecraft also syncs the carried stack on each broadcast.
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), now)) {
                ItemStack copy = now.m_41777_();
                lastSlots.set(i, copy);
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, i, copy.m_41777_());
                }
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.m_39409_() && synchronizer != null) {
                synchronizer.sendDataChange(this, i, slot.m_6501_());
            }
        }
        stateId = stateId + 1 & 32767;
    }

    // ---- clicks ----

    /** A slot click: PICKUP swaps or merges the carried stack, QUICK_MOVE shift-clicks, THROW drops. */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        // Only QUICK_MOVE, PICKUP and THROW are handled in this stub. SWAP, CLONE, QUICK_CRAFT and
        // PICKUP_ALL clicks change nothing here. Minecraft, by contrast, swaps with a hotbar or
        // offhand slot, copies the stack in creative mode, spreads a dragged stack over slots and
        // gathers matching stacks on a double click.
        if (type == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= f_38839_.size()) {
                return;
            }
            Slot slot = f_38839_.get(slotId);
            if (!slot.m_8010_(player)) {
                return;
            }
            ItemStack moved = m_7648_(player, slotId);
            while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) {
                moved = m_7648_(player, slotId);
            }
        } else if (type == ClickType.PICKUP) {
            if (slotId == f_150392_) {
                if (!carried.m_41619_()) {
                    player.m_36176_(button == 0 ? carried : carried.m_41620_(1), true);
                    if (button == 0) {
                        carried = ItemStack.f_41583_;
                    }
                }
                return;
            }
            if (slotId < 0 || slotId >= f_38839_.size()) {
                return;
            }
            pickup(f_38839_.get(slotId), button, player);
        } else if (type == ClickType.THROW && slotId >= 0 && slotId < f_38839_.size() && carried.m_41619_()) {
            Slot slot = f_38839_.get(slotId);
            if (slot.m_6657_() && slot.m_8010_(player)) {
                ItemStack thrown = slot.m_6201_(button == 0 ? 1 : slot.m_7993_().m_41613_());
                slot.m_142406_(player, thrown);
                player.m_36176_(thrown, true);
            }
        }
    }

    /**
     * Minecraft first lets the carried or clicked item override the click, as bundles do, and
     * takes from a slot through its tryRemove checks. This stub has no such override and takes
     * from or writes to the slot directly.
     */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) {
                int amount = button == 0 ? carried.m_41613_() : 1;
                carried = slot.m_150656_(carried, amount);
            }
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int amount = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                carried = slot.m_6201_(amount);
                slot.m_142406_(player, carried);
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(inSlot, carried)) {
                    int amount = button == 0 ? carried.m_41613_() : 1;
                    carried = slot.m_150656_(carried, amount);
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    ItemStack taken = inSlot;
                    slot.m_5852_(carried);
                    carried = taken;
                    slot.m_142406_(player, taken);
                }
            } else if (ItemStack.m_150942_(inSlot, carried)) {
                int room = carried.m_41741_() - carried.m_41613_();
                if (room > 0) {
                    ItemStack taken = slot.m_6201_(Math.min(room, inSlot.m_41613_()));
                    carried.m_41769_(taken.m_41613_());
                    slot.m_142406_(player, taken);
                }
            }
        }
        slot.m_6654_();
    }

    /** Closing: the carried stack goes back to the player (or is dropped). */
    public void m_6877_(Player player) {
        // This stub returns the carried stack for any player, dead or alive. Minecraft does this
        // only for a server-side player: it places the stack back if that player is alive and
        // connected, and otherwise drops it.
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) {
                player.m_36176_(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }

    // ---- quick-move helper ----

    /**
     * Moves {@code stack} into slots [start, end) (backwards when {@code reverse}): first topping up
     * stacks of the same item and tag, then into the first empty slot that accepts it. The stack is
     * shrunk by what moved; true when anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int limit = Math.min(slot.m_6641_(), stack.m_41741_());
                    int room = limit - here.m_41613_();
                    if (room > 0) {
                        int amount = Math.min(room, stack.m_41613_());
                        stack.m_41774_(amount);
                        here.m_41769_(amount);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.m_41619_()) {
            for (int n = 0; n < end - start; n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    slot.m_269060_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
