/*
 * Block entity that relays its position to WorldWarVsCompat: tick reports it on each tick, and
 * removal or chunk unload withdraws it.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

public final class ShipBuoyancyBlockEntity extends BlockEntity {
    public ShipBuoyancyBlockEntity(BlockPos pos, BlockState state) {
        super(WorldWarContent.SHIP_BUOYANCY_BLOCK_ENTITY.get(), pos, state);
    }

    public void tick() {
        // f_58857_ may be null before the entity is attached to a level; that case and the side
        // where f_46443_ is set are both skipped.
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        WorldWarVsCompat.tickShipBuoyancy(f_58857_, f_58858_);
    }

    @Override
    public void m_7651_() {
        // Removal and chunk unload both call removeShipBuoyancy before super, so the compat side
        // hears that this position is gone whichever path ends the entity.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            WorldWarVsCompat.removeShipBuoyancy(f_58857_, f_58858_);
        }
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            WorldWarVsCompat.removeShipBuoyancy(f_58857_, f_58858_);
        }
        super.onChunkUnloaded();
    }
}
