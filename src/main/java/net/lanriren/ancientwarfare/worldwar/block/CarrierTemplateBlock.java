/*
 * Places the WW2EscortCarrier.aws template through AwsTemplatePlacer when the block is put down,
 * using the placer's m_6350_ direction as the facing, or NORTH when there is no placer; the block
 * itself renders as RenderShape.INVISIBLE.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.lanriren.ancientwarfare.core.structure.AwsTemplatePlacer;

import org.jetbrains.annotations.Nullable;

public class CarrierTemplateBlock extends Block {
    public CarrierTemplateBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60978_(1.0F)
                .m_60955_()
                .m_60910_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Template placement runs only where f_46443_ is false.
        if (level.f_46443_) {
            return;
        }

        String template = "WW2EscortCarrier.aws";
        Direction facing = placer == null ? Direction.NORTH : placer.m_6350_();
        // On a failed placement m_7471_ is called on this block's own position; a successful one
        // needs no further step here, unlike the battleship block, which goes on to spawn guns.
        if (!AwsTemplatePlacer.place(level, pos, template, facing)) {
            level.m_7471_(pos, false);
        }
    }
}
