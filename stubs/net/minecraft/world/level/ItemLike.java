// Stand-in for Minecraft (host): ItemLike, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item m_5456_();
}
