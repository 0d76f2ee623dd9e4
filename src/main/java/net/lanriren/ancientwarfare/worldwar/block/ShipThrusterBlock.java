/*
 * Defines a model-rendered block with one FACING property, which is set at placement and carried
 * by each ShipThrusterBlockEntity the block creates. Placement writes FACING from the placement
 * context, and m_6843_ and m_6943_ map it through a Rotation or a Mirror. When level.f_46443_ is
 * false, a ticker calls the thruster entity's tick() on each tick.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

/**
 * Thruster block. FACING is the horizontal direction the placing player looks; the block entity
 * pushes along the opposite direction.
 */
public final class ShipThrusterBlock extends BaseEntityBlock {
    /**
     * Public so that code outside the class can read a thruster's direction from its state; it
     * holds the value written by m_5573_, or the NORTH default.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public ShipThrusterBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(4.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60999_());
        // Gives the default state a FACING of NORTH, so a state made without a placement context
        // still has a direction. The state definition built in m_7926_ must contain FACING for
        // this value to be set.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Adds FACING to the state definition; every other method here reads or writes that
        // property.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Starts from the default state and overwrites only FACING, so a block placed this way
        // never keeps the NORTH default unless the context gives NORTH.
        return m_49966_().m_61124_(FACING, context.m_8125_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Replaces FACING with the rotation's image of the current FACING; the other values of the
        // state are left as they are.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Unlike m_6843_, this does not set FACING itself: it hands mirror.m_54846_'s result for
        // the current FACING to state.m_60717_.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ShipThrusterBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Same split as the gyro block: when level.f_46443_ is true there is no ticker, otherwise
        // the registered SHIP_THRUSTER_BLOCK_ENTITY type is paired with a lambda that only calls
        // thruster.tick().
        return level.f_46443_
                ? null
                : m_152132_(type, WorldWarContent.SHIP_THRUSTER_BLOCK_ENTITY.get(),
                        (tickLevel, tickPos, tickState, thruster) -> thruster.tick());
    }
}
