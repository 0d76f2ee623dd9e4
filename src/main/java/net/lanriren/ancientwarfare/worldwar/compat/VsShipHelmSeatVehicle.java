/*
 * Helm seat entity for ships: after each tick it re-anchors itself to the ship holding its helm,
 * and it tells Valkyrien Skies where a rider sits in ship coordinates. It converts that point to a
 * world seat position and turns the rider to face along the helm block. When the helm is not on a
 * ship, the rider's yaw falls back to the parent seat's.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlock;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle;

import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.LoadedShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.entity.ShipMountedToData;
import org.valkyrienskies.mod.common.entity.ShipMountedToDataProvider;

/**
 * VS-aware helm seat.  Keeps the seat anchored to the ship, hands the mount
 * position to VS through {@link ShipMountedToDataProvider}, and places the
 * rider on the ship-local deck.
 */
public final class VsShipHelmSeatVehicle extends ShipHelmSeatVehicle implements ShipMountedToDataProvider {

    public VsShipHelmSeatVehicle(EntityType<? extends ShipHelmSeatVehicle> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        // Anchoring runs after the parent tick and is skipped when that tick left the seat
        // removed.
        super.m_8119_();
        if (!m_213877_()) {
            VsShipAnchor.anchorHelmToShip(this);
        }
    }

    public ShipMountedToData provideShipMountedToData(Entity passenger, Float partialTicks) {
        LoadedShip ship = VSGameUtilsKt.getLoadedShipManagingPos(m_9236_(), (Vec3i) getHelmPos());
        // Data is given only while the helm sits on a loaded ship and the passenger rides this
        // seat; otherwise null is returned.
        if (ship != null && m_20363_(passenger)) {
            Vec3 local = riderPositionOnShip();
            return new ShipMountedToData(ship, new Vector3d(local.f_82479_, local.f_82480_, local.f_82481_));
        }
        return null;
    }

    /** Deck-seat position in ship-local coordinates. */
    private Vec3 riderPositionOnShip() {
        // The seat point is 0.2 blocks above the helm's mount position.
        return mountPosition(m_9236_(), getHelmPos()).m_82520_(0.0, 0.2, 0.0);
    }

    @Override
    public Vec3 getSeatPosition() {
        Vec3 local = riderPositionOnShip();
        // The anchor helper converts the ship-local point into a position in the helm's level.
        return VsShipAnchor.shipAwareBlockPosition(m_9236_(), getHelmPos(), local);
    }

    @Override
    protected float passengerBodyYaw() {
        BlockState state = m_9236_().m_8055_(getHelmPos());
        // Yaw follows the helm block's facing only on a ship and only while the block is still a
        // helm; otherwise the parent's yaw is used.
        if (VSGameUtilsKt.getLoadedShipManagingPos(m_9236_(), (Vec3i) getHelmPos()) != null
            && state.m_60734_() instanceof ShipHelmBlock) {
            return state.m_61143_(ShipHelmBlock.FACING).m_122435_();
        }
        return super.passengerBodyYaw();
    }
}
