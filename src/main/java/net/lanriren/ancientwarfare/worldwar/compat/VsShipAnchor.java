package net.lanriren.ancientwarfare.worldwar.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.entity.ShipCaptainEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle;

import org.joml.Vector3d;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.LoadedShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.util.EntityDraggingInformation;
import org.valkyrienskies.mod.common.util.IEntityDraggingInformationProvider;

/**
 * Ties entities to the ship they stand on through VS's entity dragging and
 * answers ship-relative queries used by crews and gunnery. Only whole-ship
 * transforms and bounds are read; ship blocks are never changed.
 */
final class VsShipAnchor {

    /**
     * With a value of 1 the modulo test never skips a tick.
     */
    static final int REFRESH_INTERVAL = 1;

    private VsShipAnchor() {}

    /**
     * Hands an entity standing on a ship deck to VS's entity dragging. Helm
     * seats are anchored to the ship managing their helm block instead.
     */
    static void anchorToShipBelow(Entity entity) {
        if (entity instanceof ShipHelmSeatVehicle seat) {
            anchorHelmToShip(seat);
            return;
        }
        // Nothing is anchored until the entity's tick counter reaches 2.
        if (entity.f_19797_ < 2 || entity.f_19797_ % REFRESH_INTERVAL != 0) {
            return;
        }
        // Probe a thin band just under the entity's feet for a solid ship block.
        double feet = entity.m_20191_().f_82289_;
        // The probe is 0.8 wide and spans from 0.75 below the feet to 0.05 above, and the block is
        // sampled 0.25 below the feet. shipActuallyBelow uses the same band, so change both
        // together.
        AABB probe = new AABB(
                entity.m_20185_() - 0.4, feet - 0.75, entity.m_20189_() - 0.4,
                entity.m_20185_() + 0.4, feet + 0.05, entity.m_20189_() + 0.4);
        Vector3d point = new Vector3d(entity.m_20185_(), feet - 0.25, entity.m_20189_());
        for (Ship ship : VSGameUtilsKt.getShipsIntersecting(entity.m_9236_(), probe)) {
            Vector3d local = ship.getTransform().getWorldToShip().transformPosition(point, new Vector3d());
            // Ship blocks are looked up in the same level at their ship-space position.
            BlockPos shipBlock = BlockPos.m_274561_(local.x(), local.y(), local.z());
            if (entity.m_9236_().m_8055_(shipBlock).m_60795_()) {
                continue;
            }
            // Let VS drag the entity along with the first supporting ship.
            ((IEntityDraggingInformationProvider) entity).vs$dragImmediately(ship);
            return;
        }
    }

    /**
     * Drags a helm seat with the ship managing its helm block, or clears the
     * seat's dragging state when no ship manages it.
     */
    static void anchorHelmToShip(ShipHelmSeatVehicle seat) {
        LoadedShip ship = VSGameUtilsKt.getLoadedShipManagingPos(seat.m_9236_(), seat.getHelmPos());
        if (ship != null) {
            ((IEntityDraggingInformationProvider) seat).vs$dragImmediately(ship);
        } else {
            // No ship at the helm: don't inherit whatever ship the seat last stood on.
            EntityDraggingInformation dragging = ((IEntityDraggingInformationProvider) seat).getDraggingInformation();
            dragging.setLastShipStoodOn(null);
            dragging.setAddedMovementLastTick(new Vector3d());
            dragging.setAddedYawRotLastTick(0.0);
        }
    }

    /**
     * The ship VS is currently dragging the entity with, or failing that the
     * ship with a solid block just below its feet.
     */
    private static Ship shipCarrying(Entity entity) {
        if (entity instanceof IEntityDraggingInformationProvider provider) {
            EntityDraggingInformation dragging = provider.getDraggingInformation();
            Long shipId = dragging.getLastShipStoodOn();
            // A negative id counts as no ship, and a remembered ship only counts while VS still
            // reports dragging.
            if (shipId != null && shipId >= 0L && dragging.isEntityBeingDraggedByAShip()) {
                Ship ship = VSGameUtilsKt.getShipObjectWorld(entity.m_9236_()).getAllShips().getById(shipId);
                if (ship != null) {
                    return ship;
                }
            }
        }
        return shipActuallyBelow(entity);
    }

    private static Ship shipActuallyBelow(Entity entity) {
        double feet = entity.m_20191_().f_82289_;
        AABB probe = new AABB(
                entity.m_20185_() - 0.4, feet - 0.75, entity.m_20189_() - 0.4,
                entity.m_20185_() + 0.4, feet + 0.05, entity.m_20189_() + 0.4);
        Vector3d point = new Vector3d(entity.m_20185_(), feet - 0.25, entity.m_20189_());
        for (Ship ship : VSGameUtilsKt.getShipsIntersecting(entity.m_9236_(), probe)) {
            Vector3d local = ship.getTransform().getWorldToShip().transformPosition(point, new Vector3d());
            if (!entity.m_9236_().m_8055_(BlockPos.m_274561_(local.x(), local.y(), local.z())).m_60795_()) {
                return ship;
            }
        }
        return null;
    }

    /**
     * Transforms a ship-space position into world space when the block at
     * {@code pos} is managed by a ship; otherwise returns it unchanged.
     */
    static Vec3 shipAwareBlockPosition(Level level, BlockPos pos, Vec3 fallback) {
        LoadedShip ship = VSGameUtilsKt.getLoadedShipManagingPos(level, pos);
        if (ship == null) {
            return fallback;
        }
        Vector3d world = ship.getTransform().getShipToWorld().transformPosition(
                new Vector3d(fallback.f_82479_, fallback.f_82480_, fallback.f_82481_), new Vector3d());
        return new Vec3(world.x(), world.y(), world.z());
    }

    /**
     * Id of the ship carrying the entity, or -1 when there is none.
     */
    static long shipIdBelow(Entity entity) {
        Ship ship = shipCarrying(entity);
        return ship == null ? -1L : ship.getId();
    }

    /**
     * Id of the ship a crew member belongs to: the helm's ship when seated at
     * a helm, otherwise the ship carrying its vehicle or itself, and for a
     * dismounted captain the ship of a nearby helm. -1 when there is none.
     */
    static long shipIdForCrewMember(Entity entity) {
        if (entity == null) {
            return -1L;
        }
        if (entity.m_20202_() instanceof ShipHelmSeatVehicle seat) {
            // The helm's ship takes precedence for a seated crew member.
            Ship helmShip = VSGameUtilsKt.getLoadedShipManagingPos(entity.m_9236_(), seat.getHelmPos());
            if (helmShip != null) {
                return helmShip.getId();
            }
        }
        if (entity.m_20202_() != null && entity.m_20202_() != entity) {
            Ship mounted = shipCarrying(entity.m_20202_());
            if (mounted != null) {
                return mounted.getId();
            }
        }
        Ship below = shipCarrying(entity);
        if (below != null) {
            return below.getId();
        }
        // A captain who isn't riding anything follows the ship of a helm seat within 4 blocks.
        boolean captainTag = entity instanceof ShipCaptainEntity
                || entity.getPersistentData().m_128471_("AwShipCaptain");
        if (captainTag && !entity.m_20159_()) {
            ShipHelmSeatVehicle nearby = entity.m_9236_()
                    .m_6443_(ShipHelmSeatVehicle.class,
                            entity.m_20191_().m_82400_(4.0),
                            s -> s.resolveHelm() != null
                                    && s.m_20280_(entity) <= 16.0)
                    .stream().findFirst().orElse(null);
            if (nearby != null) {
                Ship linked = VSGameUtilsKt.getLoadedShipManagingPos(entity.m_9236_(), nearby.getHelmPos());
                if (linked != null) {
                    return linked.getId();
                }
            }
        }
        return -1L;
    }

    /**
     * Deck yaw in degrees of the ship managing the block, or 0 when no ship
     * manages it.
     */
    static float hullRotation(Level level, BlockPos pos) {
        LoadedShip ship = VSGameUtilsKt.getLoadedShipManagingPos(level, pos);
        if (ship == null) {
            return 0.0f;
        }
        org.joml.Quaterniondc rotation = ship.getTransform().getShipToWorldRotation();
        // Yaw from the world direction of the ship's port-to-starboard (+X) axis.
        Vector3d portToStarboard = rotation.transform(new Vector3d(1.0, 0.0, 0.0), new Vector3d());
        return (float) Mth.m_14175_(
                Math.toDegrees(Math.atan2(-portToStarboard.x(), portToStarboard.z())) + 90.0);
    }

    /**
     * Deck yaw in degrees of the ship carrying the entity, or 0 when there is
     * none.
     */
    static float hullRotation(Entity entity) {
        Ship ship = shipCarrying(entity);
        if (ship == null) {
            return 0.0f;
        }
        org.joml.Quaterniondc rotation = ship.getTransform().getShipToWorldRotation();
        // Same convention as the block-based overload above.
        Vector3d portToStarboard = rotation.transform(new Vector3d(1.0, 0.0, 0.0), new Vector3d());
        return (float) Mth.m_14175_(
                Math.toDegrees(Math.atan2(-portToStarboard.x(), portToStarboard.z())) + 90.0);
    }

    /**
     * True when a solid block of the gun's own ship lies along the firing
     * line, checked in ship space from two blocks past {@code from} up to
     * {@code range}.
     */
    static boolean hullInTheWay(Entity gun, Vec3 from, Vec3 direction, double range) {
        Ship ship = shipCarrying(gun);
        if (ship == null || direction == null) {
            return false;
        }
        Vector3d local = ship.getTransform().getWorldToShip()
                .transformPosition(new Vector3d(from.f_82479_, from.f_82480_, from.f_82481_), new Vector3d());
        Vector3d dir = ship.getTransform().getWorldToShip()
                .transformDirection(new Vector3d(direction.f_82479_, direction.f_82480_, direction.f_82481_),
                        new Vector3d());
        // A near-zero ship-space direction cannot be normalised, so it counts as a clear line.
        if (dir.lengthSquared() < 1.0e-9) {
            return false;
        }
        dir.normalize();
        // Step along the firing path in half-block increments.
        for (double d = 2.0; d <= range; d += 0.5) {
            BlockPos pos = BlockPos.m_274561_(
                    local.x + dir.x * d, local.y + dir.y * d, local.z + dir.z * d);
            // Any non-air block at the sampled ship-space position counts, whatever its collision
            // shape.
            if (!gun.m_9236_().m_8055_(pos).m_60795_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True unless gun and target lie on opposite sides of the carrying ship's
     * centreline in ship-local space. Off-ship guns and positions close to the
     * centreline always count as the same side.
     */
    static boolean sameBroadside(Entity gun, Vec3 target) {
        Ship ship = shipCarrying(gun);
        if (ship == null) {
            return true;
        }
        Vector3d gunLocal = ship.getTransform().getWorldToShip()
                .transformPosition(new Vector3d(gun.m_20185_(), gun.m_20186_(), gun.m_20189_()), new Vector3d());
        Vector3d targetLocal = ship.getTransform().getWorldToShip()
                .transformPosition(new Vector3d(target.f_82479_, target.f_82480_, target.f_82481_), new Vector3d());
        AABBic bounds = ship.getShipAABB();
        // maxX is taken as the last block's index, so +1 reaches its far face. Example: minX 0 and
        // maxX 9 give a centreline at 5.0.
        double centreX = (bounds.minX() + bounds.maxX() + 1) * 0.5;
        double gunSide = gunLocal.x() - centreX;
        double targetSide = targetLocal.x() - centreX;
        double centrelineTolerance = 3.0;
        // A gun or target within 3 blocks of the centreline counts as the same broadside.
        if (Math.abs(gunSide) <= centrelineTolerance || Math.abs(targetSide) <= centrelineTolerance) {
            return true;
        }
        // A positive product means both offsets have the same sign, so both are on the same side.
        return gunSide * targetSide > 0.0;
    }

    /**
     * Half the narrower horizontal extent of the helm ship's world bounds
     * plus one, clamped to [2, 14]; 3 when no ship manages the helm.
     */
    static double hullBeam(Level level, BlockPos helmPos) {
        LoadedShip ship = VSGameUtilsKt.getLoadedShipManagingPos(level, helmPos);
        if (ship == null) {
            return 3.0;
        }
        // The world bounds are axis-aligned, so they widen when the ship turns off the world axes.
        AABBdc aabb = ship.getWorldAABB();
        double x = aabb.maxX() - aabb.minX();
        double z = aabb.maxZ() - aabb.minZ();
        // Example: world bounds 20 by 8 give half 4 and a beam of 5. The result always lies
        // between 2 and 14.
        double half = Math.max(1.0, Math.min(x, z) * 0.5);
        return Math.min(14.0, half + 1.0);
    }

}
