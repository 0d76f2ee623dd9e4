/*
 * Defines a model-rendered block that creates a ShipGyroBlockEntity at its position. When
 * level.f_46443_ is false, it hands the game a ticker that calls that entity's tick() on each
 * tick. The block only supplies the entity and the ticker; the per-tick work lives in the entity's
 * own tick().
 */
package net.lanriren.ancientwarfare.worldwar.block;

import net.minecraft.core.BlockPos;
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
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

/**
 * Block whose entity reports to the ship compat layer on every tick.
 */
public final class ShipGyroBlock extends BaseEntityBlock {
    public ShipGyroBlock() {
        // The property chain sets the map colour, the two float values 4.0 and 6.0 and the sound
        // type; the thruster block uses the same chain.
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
        return new ShipGyroBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker is returned when level.f_46443_ is true. Otherwise m_152132_ receives the
        // registered SHIP_GYRO_BLOCK_ENTITY type, and the lambda ignores level, position and state
        // and only calls gyro.tick().
        return level.f_46443_
                ? null
                : m_152132_(type, WorldWarContent.SHIP_GYRO_BLOCK_ENTITY.get(),
                        (tickLevel, tickPos, tickState, gyro) -> gyro.tick());
    }
}
