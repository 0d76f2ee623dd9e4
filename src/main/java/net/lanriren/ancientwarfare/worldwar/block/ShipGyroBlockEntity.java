/*
 * Block entity that passes its ticks and its removal to WorldWarVsCompat, along with f_58857_ and
 * its own f_58858_. Each call happens only while f_58857_ is non-null and its f_46443_ flag is
 * false.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

/** Gyro block entity; server-side it forwards ticks and removal to the ship compat layer. */
public class ShipGyroBlockEntity extends BlockEntity {

    public ShipGyroBlockEntity(BlockPos pos, BlockState state) {
        super(WorldWarContent.SHIP_GYRO_BLOCK_ENTITY.get(), pos, state);
    }

    public void tick() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            WorldWarVsCompat.tickShipGyro(f_58857_, f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            WorldWarVsCompat.removeShipGyro(f_58857_, f_58858_);
        }
        // The compat removal runs before the inherited m_7651_, while this entity still holds its
        // f_58857_ and f_58858_.
        super.m_7651_();
    }
}
