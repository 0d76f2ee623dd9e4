/*
 * Spawns the heavy tank entity on the top face of a clicked block, one tank per item. Position,
 * facing, collision and world border tests run on both sides. Only the server copies GunData from
 * the stack, adds the tank, and shrinks the stack unless the player is in creative mode.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyTankEntity;

public final class HeavyTankItem extends Item {
    public HeavyTankItem() {
        // Stack size is 1, so each item holds one tank.
        super(new Item.Properties().m_41487_(1));
    }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        if (context.m_43719_() != Direction.UP) return InteractionResult.FAIL;
        Level level = context.m_43725_(); BlockPos pos = context.m_8083_().m_7494_();
        // Refuses if the player may not use the item at the block above the clicked one.
        if (context.m_43723_() != null && !context.m_43723_().m_36204_(pos,
                context.m_43719_(), context.m_43722_())) return InteractionResult.FAIL;
        HeavyTankEntity tank = WorldWarContent.HEAVY_TANK_ENTITY.get().m_20615_(level);
        if (tank == null) return InteractionResult.FAIL;
        // The tank is centered on the block above and faces the player's yaw.
        tank.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, context.m_7074_(), 0.0F);
        if (!level.m_45756_(tank, tank.m_20191_()) || !level.m_6857_().m_61935_(tank.m_20191_())) return InteractionResult.FAIL;
        if (!level.f_46443_) {
            ItemStack stack = context.m_43722_();
            if (stack.m_41782_() && stack.m_41783_().m_128441_("GunData")) {
                tank.loadGunData(stack.m_41783_().m_128469_("GunData"));
            }
            // A rejected spawn returns FAIL before the item is consumed.
            if (!level.m_7967_(tank)) return InteractionResult.FAIL;
            if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) stack.m_41774_(1);
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack,
            Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.aw_addon.heavy_tank.drive"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.heavy_tank.aim"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.heavy_tank.load"));
    }
}
