// Stand-in for Minecraft (host): EntityDataSerializers, only the members the mod calls.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class EntityDataSerializers {
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {};
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() {};
    /** ITEM_STACK (copied on read and write) */
    public static final EntityDataSerializer<ItemStack> f_135033_ = new EntityDataSerializer<>() {
        @Override public ItemStack m_7020_(ItemStack value) { return value.m_41777_(); }
    };
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() {};
    /** BLOCK_POS */
    public static final EntityDataSerializer<BlockPos> f_135038_ = new EntityDataSerializer<>() {};
}
