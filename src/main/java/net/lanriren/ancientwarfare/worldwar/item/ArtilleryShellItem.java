/*
 * Declares a plain item whose properties only set m_41487_ to 64.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import net.minecraft.world.item.Item;

/** Artillery shell ammunition. */
public final class ArtilleryShellItem extends Item {
    public ArtilleryShellItem() {
        super(new Item.Properties().m_41487_(64));
    }
}
