/*
 * Item that places a fighter entity on the top face of a clicked block. Checks run on both sides,
 * while spawning, loading gun data and using up the stack happen only on the server.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.List;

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
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.FighterEntity;

public final class FighterItem extends Item {
    public FighterItem() {
        // The stack size is limited to 1.
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Any face other than the top fails before an entity is created.
        if (context.m_43719_() != Direction.UP) {
            return InteractionResult.FAIL;
        }
        Level level = context.m_43725_();
        BlockPos surface = context.m_8083_().m_7494_();
        // With no player in the context, the permission check is skipped.
        if (context.m_43723_() != null && !context.m_43723_().m_36204_(surface, context.m_43719_(), context.m_43722_())) {
            return InteractionResult.FAIL;
        }
        FighterEntity fighter = WorldWarContent.FIGHTER_ENTITY.get().m_20615_(level);
        if (fighter == null) {
            return InteractionResult.FAIL;
        }
        // The fighter is centred on the block above the clicked one, e.g. clicking at (0, 70, 5)
        // places it at (0.5, 71, 5.5), using the context's yaw.
        fighter.m_7678_(surface.m_123341_() + 0.5D, surface.m_123342_(), surface.m_123343_() + 0.5D, context.m_7074_(), 0.0F);
        // Placement fails if the box collides or fails the world border check m_61935_.
        if (!level.m_45756_(fighter, fighter.m_20191_()) || !level.m_6857_().m_61935_(fighter.m_20191_())) {
            return InteractionResult.FAIL;
        }
        if (!level.f_46443_) {
            ItemStack heldStack = context.m_43722_();
            // GunData saved on the stack is restored into the fighter before it is added.
            if (heldStack.m_41782_() && heldStack.m_41783_().m_128441_("GunData")) {
                fighter.loadGunData(heldStack.m_41783_().m_128469_("GunData"));
            }
            // The ground state is reset before the fighter joins the level.
            fighter.resetGroundState();
            if (!level.m_7967_(fighter)) {
                return InteractionResult.FAIL;
            }
            // The stack shrinks unless a player with the f_35937_ ability flag placed it.
            if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) {
                heldStack.m_41774_(1);
            }
        }
        // The client side reports success after passing the checks, though only the server spawned
        // the entity.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.aw_addon.fighter.drive"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.fighter.aim"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.fighter.load"));
    }
}
