/*
 * Item that places a torpedo-plane entity on the top face of a clicked block. The use handler
 * rejects other faces, checks the player may edit the target spot, then builds the entity and
 * positions it on the block above. It fails if that space collides or lies outside the world
 * border. On the server it copies saved gun data from the stack, adds the entity to the level and
 * consumes one item; on the client it only reports the result.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.TorpedoPlaneEntity;

public final class TorpedoPlaneItem extends Item {

    public TorpedoPlaneItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Only clicks on a block's upper face are accepted, so the plane is placed on top of the
        // clicked block.
        if (context.m_43719_() != Direction.UP) {
            return InteractionResult.FAIL;
        }

        Level level = context.m_43725_();
        BlockPos spawnPos = context.m_8083_().m_7494_();
        Player player = context.m_43723_();

        // A null player skips the edit-permission check, so placement then depends only on the
        // space checks below.
        if (player != null && !player.m_36204_(spawnPos, context.m_43719_(), context.m_43722_())) {
            return InteractionResult.FAIL;
        }

        TorpedoPlaneEntity torpedo = WorldWarContent.TORPEDO_PLANE_ENTITY.get().m_20615_(level);
        if (torpedo == null) {
            return InteractionResult.FAIL;
        }

        // Centres the plane on the block: a spawn position of (10, 64, -3) gives (10.5, 64, -2.5).
        // Yaw comes from the use context's rotation and pitch is 0.
        torpedo.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, context.m_7074_(), 0.0F);
        if (!level.m_45756_(torpedo, torpedo.m_20191_()) || !level.m_6857_().m_61935_(torpedo.m_20191_())) {
            return InteractionResult.FAIL;
        }

        // Entity creation and stack changes happen only on the server, so the item is not consumed
        // twice.
        if (!level.f_46443_) {
            ItemStack stack = context.m_43722_();
            // Gun data is copied only when the stack has a tag that contains a "GunData" compound.
            if (stack.m_41782_() && stack.m_41783_().m_128441_("GunData")) {
                torpedo.loadGunData(stack.m_41783_().m_128469_("GunData"));
            }
            torpedo.resetGroundState();
            if (!level.m_7967_(torpedo)) {
                return InteractionResult.FAIL;
            }
            // A null player still consumes one item; a player keeps the item only when the checked
            // ability flag is set.
            if (player == null || !player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Three fixed translatable lines, shown regardless of the stack's contents.
        tooltip.add(Component.m_237115_("tooltip.aw_addon.bomber.drive"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.torpedo_aircraft.aim"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.torpedo_aircraft.load"));
    }
}
