/*
 * Places an armored car entity on the top face of a clicked block, carrying over the item's
 * GunData tag and using up one item unless the player's m_150110_().f_35937_ flag is set; it also
 * adds three tooltip lines.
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

public final class ArmoredCarItem extends Item {
	public ArmoredCarItem() {
		super(new Properties().m_41487_(1));
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		// Placement fails unless the clicked face is UP, or when a present player fails the
		// m_36204_ check for the target position.
		if (context.m_43719_() != Direction.UP)
			return InteractionResult.FAIL;
		Level level = context.m_43725_();
		BlockPos pos = context.m_8083_().m_7494_();
		if (context.m_43723_() != null && !context.m_43723_().m_36204_(pos, context.m_43719_(), context.m_43722_()))
			return InteractionResult.FAIL;
		var car = WorldWarContent.ARMORED_CAR_ENTITY.get().m_20615_(level);
		if (car == null)
			return InteractionResult.FAIL;
		car.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
				context.m_7074_(), 0F);
		// The car is centered on the block before its bounding box is checked for collisions and
		// against the world border.
		if (!level.m_45756_(car, car.m_20191_()) || !level.m_6857_().m_61935_(car.m_20191_()))
			return InteractionResult.FAIL;
		// Only the server loads gun data, spawns the car and takes the item; the client returns
		// the m_19078_ result without changing anything.
		if (!level.f_46443_) {
			var stack = context.m_43722_();
			if (stack.m_41782_() && stack.m_41783_().m_128441_("GunData"))
				car.loadGunData(stack.m_41783_().m_128469_("GunData"));
			if (!level.m_7967_(car))
				return InteractionResult.FAIL;
			// With no player in the context, the item is still used up.
			if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_)
				stack.m_41774_(1);
		}
		return InteractionResult.m_19078_(level.f_46443_);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("tooltip.aw_addon.armored_car.drive"));
		tooltip.add(Component.m_237115_("tooltip.aw_addon.armored_car.aim"));
		tooltip.add(Component.m_237115_("tooltip.aw_addon.armored_car.load"));
	}
}
