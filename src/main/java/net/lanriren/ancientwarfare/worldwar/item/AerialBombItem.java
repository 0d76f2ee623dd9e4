package net.lanriren.ancientwarfare.worldwar.item;

import net.minecraft.world.item.Item;

/** Aerial bomb ammunition, dropped by bombers. */
public final class AerialBombItem extends Item {
    public AerialBombItem() {
        super(new Item.Properties().m_41487_(64));
    }
}
