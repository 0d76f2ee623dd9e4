/*
 * Block whose block entity drives ship buoyancy through WorldWarVsCompat on every tick, and whose
 * item tooltip shows the supported mass taken from WorldWarConfig. A ticker is installed only
 * where f_46443_ is false, and it forwards each tick to ShipBuoyancyBlockEntity.tick.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

public final class ShipBuoyancyBlock extends BaseEntityBlock {
    public ShipBuoyancyBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(4.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60999_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ShipBuoyancyBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker where f_46443_ is set; otherwise m_152132_ receives the requested type and
        // SHIP_BUOYANCY_BLOCK_ENTITY so the lambda, typed to that entity, can call cell.tick().
        return level.f_46443_
                ? null
                : m_152132_(type, WorldWarContent.SHIP_BUOYANCY_BLOCK_ENTITY.get(),
                        (tickLevel, tickPos, tickState, cell) -> cell.tick());
    }

    @Override
    public void m_5871_(ItemStack stack, BlockGetter level, List<Component> tooltip,
            TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        // Capacity is buoyancySupportedMass() divided by 1000, printed with no decimals under
        // Locale.ROOT so digits look the same in every locale; for example 250000 shows as 250,
        // and 1500 rounds to 2.
        tooltip.add(Component.m_237110_("tooltip.aw_addon.ship_buoyancy.capacity",
                String.format(Locale.ROOT, "%.0f", WorldWarConfig.buoyancySupportedMass() / 1000.0))
                .m_130940_(ChatFormatting.AQUA));
        // The second tooltip line is a fixed translated placement hint in gray.
        tooltip.add(Component.m_237115_("tooltip.aw_addon.ship_buoyancy.placement")
                .m_130940_(ChatFormatting.GRAY));
    }
}
