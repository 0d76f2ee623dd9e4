package net.lanriren.ancientwarfare.worldwar.item;

import net.minecraft.world.item.Item;

/** Torpedo ammunition, dropped by torpedo aircraft. */
public final class TorpedoItem extends Item {
    public TorpedoItem() {
        super(new Item.Properties().m_41487_(64));
    }
}
