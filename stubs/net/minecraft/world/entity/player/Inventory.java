// Stand-in for Minecraft (host): Inventory, only the members the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's slots: 0-8 hotbar, 9-35 main, 36-39 armour (feet to head), 40 offhand. Saved as the
 * vanilla "Inventory" list: {Slot: byte} with 0-35, armour at 100-103 and the offhand at 150.
 */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public static boolean m_36045_(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack m_36056_() {
        return m_36045_(f_35977_) ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    private int freeSlot() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    private boolean canTopUp(ItemStack here, ItemStack stack) {
        return !here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41753_()
                && here.m_41613_() < Math.min(here.m_41741_(), m_6893_());
    }

    /**
     * Puts the stack in: tops up the selected slot, the offhand, then other matching stacks, then
     * fills free slots. The stack shrinks by what went in; true when all of it did (creative
     * players absorb what does not fit).
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (stack.m_41768_()) {
            int slot = freeSlot();
            if (slot >= 0) {
                f_35974_.set(slot, stack.m_278832_());
                return true;
            }
        } else {
            topUp(f_35974_, f_35977_, stack);
            topUp(f_35976_, 0, stack);
            for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
                topUp(f_35974_, i, stack);
            }
            for (int slot = freeSlot(); slot >= 0 && !stack.m_41619_(); slot = freeSlot()) {
                f_35974_.set(slot, stack.m_41620_(Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()))));
            }
            if (stack.m_41619_()) {
                return true;
            }
        }
        if (f_35978_ != null && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return false;
    }

    private void topUp(NonNullList<ItemStack> list, int index, ItemStack stack) {
        if (index < 0 || index >= list.size() || stack.m_41619_()) {
            return;
        }
        ItemStack here = list.get(index);
        if (canTopUp(here, stack)) {
            int amount = Math.min(Math.min(here.m_41741_(), m_6893_()) - here.m_41613_(), stack.m_41613_());
            here.m_41769_(amount);
            stack.m_41774_(amount);
        }
    }

    /** Removes this exact stack object from whichever slot holds it. */
    public void m_36057_(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.f_41583_);
                    return;
                }
            }
        }
    }

    // ---- Container ----

    private NonNullList<ItemStack> listFor(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list;
            }
            slot -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return slot;
            }
            slot -= list.size();
        }
        return -1;
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        return compartments.stream().allMatch(list -> list.stream().allMatch(ItemStack::m_41619_));
    }

    @Override
    public ItemStack m_8020_(int slot) {
        NonNullList<ItemStack> list = slot < 0 ? null : listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexIn(slot));
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        NonNullList<ItemStack> list = slot < 0 ? null : listFor(slot);
        int index = slot < 0 ? -1 : indexIn(slot);
        if (list == null || list.get(index).m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = list.get(index).m_41620_(amount);
        if (list.get(index).m_41619_()) {
            list.set(index, ItemStack.f_41583_);
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        NonNullList<ItemStack> list = slot < 0 ? null : listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.set(indexIn(slot), ItemStack.f_41583_);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = slot < 0 ? null : listFor(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
        }
    }

    /**
     * This stub's setChanged does nothing, unlike vanilla, which increments the inventory's change
     * counter so that code watching it sees the edit.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return f_35978_ == null || f_35978_.m_6084_() && player.m_20280_(f_35978_) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        compartments.forEach(NonNullList::clear);
    }

    // ---- NBT ----

    public ListTag m_36026_(ListTag out) {
        saveList(out, f_35974_, 0);
        saveList(out, f_35975_, 100);
        saveList(out, f_35976_, 150);
        return out;
    }

    private static void saveList(ListTag out, NonNullList<ItemStack> list, int base) {
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("Slot", (byte) (base + i));
                list.get(i).m_41739_(entry);
                out.add(entry);
            }
        }
    }

    public void m_36035_(ListTag saved) {
        m_6211_();
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(entry);
            if (stack.m_41619_()) {
                continue;
            }
            if (slot < f_35974_.size()) {
                f_35974_.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + f_35975_.size()) {
                f_35975_.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + f_35976_.size()) {
                f_35976_.set(slot - 150, stack);
            }
        }
    }
}
