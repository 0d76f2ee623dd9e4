// Stand-in for Minecraft (host): Containers, only the members the mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drops a container's contents into the world as item entities. */
public class Containers {
    public static void m_18998_(Level level, Entity entity, Container container) {
        m_18986_(level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), container);
    }

    private static void m_18986_(Level level, double x, double y, double z, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            m_18992_(level, x, y, z, container.m_8020_(i));
        }
    }

    /** One item entity for the whole stack at the given point (block centres, entity positions); the stack is emptied. */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        ItemEntity drop = new ItemEntity(level, x, y, z, stack.m_278832_());
        level.m_7967_(drop);
    }
}
