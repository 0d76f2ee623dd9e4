/*
 * Places a configurable AA emplacement entity on the top face of a clicked block and shows tooltip
 * lines under a configurable key prefix. The face and permission checks run here and send refusals
 * through EmplacementPlacementHandler.refuse with a message. Spawning itself is left to
 * EmplacementPlacementHandler.place, which receives the entity type supplier.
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
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;

import org.jetbrains.annotations.Nullable;

public class AAMachineGunItem extends Item {
	private final Supplier<? extends EntityType<? extends AAMachineGunEntity>> type;
	private final String tooltipPrefix;

	/**
	 * With no arguments, the item uses AA_MACHINE_GUN_ENTITY and the "aa_machine_gun" key prefix.
	 */
	public AAMachineGunItem() {
		this(WorldWarContent.AA_MACHINE_GUN_ENTITY, "aa_machine_gun");
	}

	/**
	 * The supplier is stored and passed on as it is, so no entity type is looked up in the
	 * constructor.
	 */
	public AAMachineGunItem(Supplier<? extends EntityType<? extends AAMachineGunEntity>> type, String tooltipPrefix) {
		super(new Properties().m_41487_(1));
		this.type = type;
		this.tooltipPrefix = tooltipPrefix;
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		if (context.m_43719_() != Direction.UP)
			return EmplacementPlacementHandler.refuse(context.m_43723_(), context.m_43725_(), "请点击方块顶面");
		Level level = context.m_43725_();
		BlockPos pos = context.m_8083_().m_7494_();
		// The permission check is skipped when the context has no player.
		if (context.m_43723_() != null && !context.m_43723_().m_36204_(pos, context.m_43719_(), context.m_43722_()))
			return EmplacementPlacementHandler.refuse(context.m_43723_(), level, "此处不允许放置");
		return EmplacementPlacementHandler.place(level, context.m_43723_(), context.m_43722_(), pos, context.m_7074_(),
				type);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("tooltip.aw_addon." + tooltipPrefix + ".place"));
		tooltip.add(Component.m_237115_("tooltip.aw_addon." + tooltipPrefix + ".controls"));
		tooltip.add(Component.m_237115_("tooltip.aw_addon." + tooltipPrefix + ".inventory"));
	}
}
