/*
 * Item that places a small turret through EmplacementPlacementHandler after its own face and
 * permission checks.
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

public final class SmallTurretItem extends Item {
    public SmallTurretItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        // Clicks on any face except the top are refused through the handler with a fixed message.
        if (context.m_43719_() != Direction.UP) {
            return EmplacementPlacementHandler.refuse(
                    context.m_43723_(), context.m_43725_(), "请点击方块顶面");
        }
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_().m_7494_();
        // The target is the block above the clicked one; players who may not use the item there
        // are refused.
        if (context.m_43723_() != null && !context.m_43723_().m_36204_(pos,
                context.m_43719_(), context.m_43722_())) {
            return EmplacementPlacementHandler.refuse(context.m_43723_(), level, "此处不允许放置");
        }
        // The placement itself, with the player's yaw and the turret entity registry object, is
        // left to the handler.
        return EmplacementPlacementHandler.place(level, context.m_43723_(),
                context.m_43722_(), pos, context.m_7074_(),
                WorldWarContent.SMALL_TURRET_ENTITY);
    }

    @Override public void m_7373_(ItemStack stack,
            Level level, List<Component> tooltip, TooltipFlag flag) {
        // Three fixed tooltip lines: place, controls and ammunition.
        tooltip.add(Component.m_237115_("tooltip.aw_addon.small_turret.place"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.small_turret.controls"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.small_turret.ammunition"));
    }
}
