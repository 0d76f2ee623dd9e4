package net.lanriren.ancientwarfare.worldwar.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.ShipControlState;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

/**
 * Thruster block entity. Server-side it resolves the owning ship and applies a force at the
 * block's own position along its thrust axis, driving the ship's speed along that axis toward
 * the throttle-scaled target speed.
 */
public class ShipThrusterBlockEntity extends BlockEntity {

    /**
     * Reused each tick; the compat calls fill these in place.
     */
    private final double[] velocity = new double[3];
    private final double[] axisWorld = new double[3];

    public ShipThrusterBlockEntity(BlockPos pos, BlockState state) {
        super(WorldWarContent.SHIP_THRUSTER_BLOCK_ENTITY.get(), pos, state);
    }

    public void tick() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        BlockPos pos = f_58858_;
        long shipId = WorldWarVsCompat.shipIdAt(f_58857_, pos);
        if (shipId < 0L) {
            return;
        }
        long now = f_58857_.m_46467_();
        // The engine is noted on every tick, even when no force ends up being applied.
        ShipControlState.noteEngine(shipId, now);

        float throttle = ShipControlState.throttle(shipId, now);
        Direction facing = m_58900_().m_61143_(ShipThrusterBlock.FACING);
        // thrust axis points opposite to the block's facing
        double axisX = -facing.m_122429_();
        double axisZ = -facing.m_122431_();

        // the bow direction's component along the thrust axis decides whether and which way to push
        double[] bow = ShipControlState.bow(shipId);
        double commanded = bow[0] * axisX + bow[1] * axisZ;
        // No push when the bow is nearly perpendicular to the thrust axis, with |dot| under 0.05.
        if (Math.abs(commanded) < 0.05) {
            return;
        }
        double maxSpeed = WorldWarConfig.thrusterMaxSpeed();
        double sign = commanded > 0.0 ? 1.0 : -1.0;
        double targetSpeed = maxSpeed * throttle * sign;
        WorldWarVsCompat.shipDirectionToWorld(f_58857_, pos, axisX, 0.0, axisZ, axisWorld);
        WorldWarVsCompat.shipVelocityAt(f_58857_, pos, velocity);
        double along = velocity[0] * axisWorld[0] + velocity[1] * axisWorld[1] + velocity[2] * axisWorld[2];
        double need = targetSpeed - along;
        // The force scales with the speed shortfall. For example, with maxSpeed 10, throttle 1 and
        // along 4, need is 6 and scale is 0.6. The floor of 0.02 avoids dividing by zero when
        // maxSpeed is 0.
        double scale = need / Math.max(0.02, maxSpeed);
        if (scale > 1.0) {
            scale = 1.0;
        }
        double reverse = WorldWarConfig.thrusterReverseFactor();
        // Braking against the axis is capped at the configured reverse factor.
        if (scale < -reverse) {
            scale = -reverse;
        }
        // Within 1% of max speed of the target, no force is applied.
        if (Math.abs(scale) < 0.01) {
            return;
        }

        // The force is acceleration times ship mass, so heavier ships get proportionally more
        // push.
        double forceMag = WorldWarConfig.thrusterAccel() * WorldWarVsCompat.shipMassAt(f_58857_, pos) * scale;
        WorldWarVsCompat.applyEngineForce(f_58857_, pos, axisX * forceMag, 0.0, axisZ * forceMag);
    }
}
