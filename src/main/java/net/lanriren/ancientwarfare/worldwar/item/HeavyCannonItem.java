/*
 * Item that spawns a configurable gun entity standing on the top face of a clicked block. The
 * target spot, rotation, collision and world border tests run on both sides. Only the server
 * copies GunData from the stack, spawns the entity and consumes the item.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;

/** Places cannons on the top face of a block. */
public final class HeavyCannonItem extends Item {
    /**
     * Resolved on each use, so one item class can serve any gun entity type.
     */
    private final Supplier<EntityType<? extends AAMachineGunEntity>> entityType;
    /**
     * Prefix for the three tooltip keys.
     */
    private final String tooltipKey;

    public HeavyCannonItem(Supplier<EntityType<? extends AAMachineGunEntity>> entityType, String tooltipKey) {
        super(new Item.Properties().m_41487_(1));
        this.entityType = entityType;
        this.tooltipKey = tooltipKey;
    }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        // Only the top face is accepted; the entity goes in the block above, centered and facing
        // the player's yaw.
        if (context.m_43719_() != Direction.UP) return InteractionResult.FAIL;
        Level level = context.m_43725_(); BlockPos pos = context.m_8083_().m_7494_();
        if (context.m_43723_() != null && !context.m_43723_().m_36204_(pos,
                context.m_43719_(), context.m_43722_())) return InteractionResult.FAIL;
        AAMachineGunEntity cannon = entityType.get().m_20615_(level);
        if (cannon == null) return InteractionResult.FAIL;
        cannon.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, context.m_7074_(), 0.0F);
        // Fails on any block collision or when the bounding box leaves the world border.
        if (!level.m_45756_(cannon, cannon.m_20191_()) || !level.m_6857_().m_61935_(cannon.m_20191_())) {
            return InteractionResult.FAIL;
        }
        if (!level.f_46443_) {
            ItemStack stack = context.m_43722_();
            if (stack.m_41782_() && stack.m_41783_().m_128441_("GunData")) {
                cannon.loadGunData(stack.m_41783_().m_128469_("GunData"));
            }
            if (!level.m_7967_(cannon)) return InteractionResult.FAIL;
            if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) stack.m_41774_(1);
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack, Level level,
            List<Component> tooltip, TooltipFlag flag) {
        // The keys are tooltipKey plus .place, .controls and .ammunition.
        tooltip.add(Component.m_237115_(tooltipKey + ".place"));
        tooltip.add(Component.m_237115_(tooltipKey + ".controls"));
        tooltip.add(Component.m_237115_(tooltipKey + ".ammunition"));
    }
}
