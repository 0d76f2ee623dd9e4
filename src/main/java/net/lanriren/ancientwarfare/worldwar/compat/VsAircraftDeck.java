/*
 * Finds and tracks landing points on Valkyrien Skies ship decks for aircraft. find and top pick
 * the ships whose bounds cross a thin vertical column at x, z, turn that column into ship-local
 * space and walk its blocks until an upward face is hit with no fluid in the hit block or in the
 * world block above it; the highest world Y wins. The result is an anchor holding a ship id, a
 * local point and a world point. resolve re-checks that anchor before use, and the yaw, velocity
 * and clearance helpers first look up the loaded ship by id, falling back when it is gone or in
 * another dimension. detach clears an entity's ship-carrying state.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.util.EntityDraggingInformation;
import org.valkyrienskies.mod.common.util.IEntityDraggingInformationProvider;

/** Keeps the Valkyrien Skies calls used for aircraft deck support in one place. */
final class VsAircraftDeck {
    /**
     * Widens the search range slightly so that a deck lying exactly on either end of the range is
     * still found.
     */
    private static final double SURFACE_EPSILON = 1.0E-4;

    private VsAircraftDeck() {}

    /** Finds the highest dry, upward-facing ship deck surface within the given vertical search range. */
    static Optional<AircraftDeckPoint> find(ServerLevel level, double x, double fallbackY, double z,
                                            double belowRange, double aboveRange) {
        // Non-finite coordinates and negative or non-finite ranges give an empty result rather
        // than a degenerate query box.
        if (!finite(x, fallbackY, z) || !Double.isFinite(aboveRange) || !Double.isFinite(belowRange)
                || aboveRange < 0 || belowRange < 0) {
            return Optional.empty();
        }
        // Each range is capped at 2048 blocks, which bounds the ray the traversal must walk.
        double above = Math.min(aboveRange, 2048);
        double below = Math.min(belowRange, 2048);
        // Example: fallbackY 64, below 10, above 5 gives a column from 53.9999 to 69.0001.
        double minY = fallbackY - below - SURFACE_EPSILON;
        double maxY = fallbackY + above + SURFACE_EPSILON;
        // The 0.002-wide box only matches ships whose bounds contain the column itself.
        AABB query = new AABB(x - .001, minY, z - .001, x + .001, maxY, z + .001);
        AircraftDeckPoint best = null;
        for (Ship ship : VSGameUtilsKt.getShipsIntersecting(level, query)) {
            LoadedServerShip loaded = loaded(level, ship.getId());
            if (loaded == null) continue;
            // Traces downward from the top of the range, so the first upward face met is the
            // highest surface of that ship in range.
            AircraftDeckPoint point = verticalSurface(level, loaded, x, maxY, z, minY);
            // Strictly greater keeps the earlier ship when two decks share a height.
            if (point != null
                    && (best == null || point.worldPos().f_82480_ > best.worldPos().f_82480_)) best = point;
        }
        return Optional.ofNullable(best);
    }

    /** Finds the highest dry, upward-facing ship deck surface anywhere in the column at x, z. */
    static Optional<AircraftDeckPoint> top(ServerLevel level, double x, double z) {
        if (!finite(x, z)) return Optional.empty();
        // The query spans the level's build limits widened by 2048 on both ends, so ships above or
        // below the build limits are still found.
        AABB query = new AABB(x - .001, level.m_141937_() - 2048, z - .001, x + .001,
            level.m_151558_() + 2048, z + .001);
        AircraftDeckPoint best = null;
        for (Ship ship : VSGameUtilsKt.getShipsIntersecting(level, query)) {
            LoadedServerShip loaded = loaded(level, ship.getId());
            if (loaded == null || loaded.getShipAABB() == null) continue;
            AABBdc bounds = loaded.getWorldAABB();
            // Starts one block above the ship's world bounds and ends one below, so the ray enters
            // from outside the hull and crosses the whole ship.
            AircraftDeckPoint point = verticalSurface(level, loaded, x, bounds.maxY() + 1, z, bounds.minY() - 1);
            if (point != null
                    && (best == null || point.worldPos().f_82480_ > best.worldPos().f_82480_)) best = point;
        }
        return Optional.ofNullable(best);
    }

    /**
     * Re-validates a stored anchor: traces from 0.06 above to 0.08 below its local point, drops it
     * if the surface found lies more than 0.1 blocks away (squared distance 0.01), and returns a
     * fresh anchor with the world position recomputed from the ship's current transform.
     */
    static Optional<AircraftDeckPoint> resolve(ServerLevel level, AircraftDeckPoint anchor) {
        if (anchor == null || !finite(anchor.localPos())) return Optional.empty();
        LoadedServerShip ship = loaded(level, anchor.shipId());
        if (ship == null) return Optional.empty();
        Vec3 local = anchor.localPos();
        Vec3 surface = traceSurface(level, ship, local.m_82520_(0, .06, 0), local.m_82520_(0, -.08, 0));
        if (surface == null || surface.m_82557_(local) > .01) return Optional.empty();
        Vec3 world = toWorld(ship, surface);
        if (!dryWorldSurface(level, world)) return Optional.empty();
        return Optional.of(new AircraftDeckPoint(ship.getId(), surface, world));
    }

    /**
     * Uses the Minecraft yaw convention, forward = (-sin, 0, cos); the vector is rotated into
     * world space and read back with atan2(-x, z), wrapped to degrees. Example: yaw 90 gives (-1,
     * 0, 0), and atan2(1, 0) returns 90. Only the horizontal part of the rotated vector affects
     * the result.
     */
    static float yawToWorld(ServerLevel level, AircraftDeckPoint anchor, float localYaw) {
        LoadedServerShip ship = anchor == null ? null : loaded(level, anchor.shipId());
        if (ship == null) return localYaw;
        double r = Math.toRadians(localYaw);
        Vector3d direction = new Vector3d(-Math.sin(r), 0, Math.cos(r));
        ship.getTransform().getShipToWorld().transformDirection(direction);
        return (float) Mth.m_14175_(Math.toDegrees(Math.atan2(-direction.x, direction.z)));
    }

    /**
     * Inverse of yawToWorld using the world-to-ship rotation; without a loaded ship the yaw is
     * returned unchanged.
     */
    static float yawToLocal(ServerLevel level, AircraftDeckPoint anchor, float worldYaw) {
        LoadedServerShip ship = anchor == null ? null : loaded(level, anchor.shipId());
        if (ship == null) return worldYaw;
        double r = Math.toRadians(worldYaw);
        Vector3d direction = new Vector3d(-Math.sin(r), 0, Math.cos(r));
        ship.getTransform().getWorldToShip().transformDirection(direction);
        return (float) Mth.m_14175_(Math.toDegrees(Math.atan2(-direction.x, direction.z)));
    }

    /**
     * Velocity of the deck point as angular velocity crossed with the offset from the ship's world
     * position, plus the ship's linear velocity, scaled by 0.05, one twentieth, matching a
     * per-second rate spread over twenty ticks. A missing ship, a bad anchor or a non-finite
     * result gives zero.
     */
    static net.minecraft.world.phys.Vec3 velocity(ServerLevel level, AircraftDeckPoint anchor) {
        LoadedServerShip ship = anchor == null ? null : loaded(level, anchor.shipId());
        if (ship == null || !finite(anchor.localPos())) return net.minecraft.world.phys.Vec3.f_82478_;
        Vec3 world = toWorld(ship, anchor.localPos());
        Vector3d relative = new Vector3d(world.f_82479_, world.f_82480_, world.f_82481_)
            .sub(ship.getTransform().getPositionInWorld());
        Vector3d rot = new Vector3d(ship.getAngularVelocity()).cross(relative);
        Vector3d velocity = rot.add(ship.getVelocity()).mul(.05);
        return velocity.isFinite() ? new net.minecraft.world.phys.Vec3(velocity.x, velocity.y, velocity.z)
            : net.minecraft.world.phys.Vec3.f_82478_;
    }

    /**
     * Tests whether an aircraft footprint fits on the deck: the anchor must resolve, the sizes
     * must be positive and at most 32 wide, 32 tall and 64 long, four wheel probes must find deck
     * near the anchor height, and no collision box may overlap the rotated rectangle in the space
     * above the deck.
     */
    static boolean clear(ServerLevel level, AircraftDeckPoint anchor, double width, double height, double length,
                                float worldYaw) {
        var resolved = resolve(level, anchor);
        if (resolved.isEmpty() || !finite(width, height, length, worldYaw)
                || width <= 0 || height <= 0 || length <= 0
                || width > 32 || height > 32 || length > 64) return false;
        AircraftDeckPoint current = resolved.get();
        LoadedServerShip ship = loaded(level, current.shipId());
        if (ship == null) return false;
        Vec3 origin = current.localPos();
        // The yaw is turned into ship space because blocks are scanned in ship-local coordinates;
        // (rx, rz) is the right axis and (fx, fz) the forward axis.
        double r = Math.toRadians(yawToLocal(level, current, worldYaw));
        double rx = Math.cos(r), rz = Math.sin(r);
        double fx = -Math.sin(r), fz = Math.cos(r);
        double hw = width * .5, hl = length * .5;

        // Wheel probes sit at 60% of each half size, capped. Example: width 4, length 10 gives hw
        // 2, hl 5, so wheelW 1.2 and wheelL 1.1.
        double wheelW = Math.min(1.25, hw * .6), wheelL = Math.min(1.1, hl * .6);
        for (int s : new int[]{-1, 1}) for (int e : new int[]{-1, 1}) {
            Vec3 p = origin.m_82520_(rx * wheelW * s + fx * wheelL * e, 0, rz * wheelW * s + fz * wheelL * e);
            // Each probe must find an upward face within 0.35 of the anchor height, which rejects
            // gaps, edges and steps under the wheels.
            Vec3 hit = traceSurface(level, ship, p.m_82520_(0, .3, 0), p.m_82520_(0, -.4, 0));
            if (hit == null || Math.abs(hit.f_82480_ - origin.f_82480_) > .35) return false;
        }
        // Half extents of the axis-aligned box around the rotated rectangle; at yaw 0 they are
        // simply hw in x and hl in z.
        double ex = Math.abs(rx) * hw + Math.abs(fx) * hl;
        double ez = Math.abs(rz) * hw + Math.abs(fz) * hl;
        // Starting 0.08 above the deck keeps the deck blocks themselves from counting as
        // obstacles.
        double minY = origin.f_82480_ + .08, maxY = origin.f_82480_ + height;
        int minX = Mth.m_14107_(origin.f_82479_ - ex), maxX = Mth.m_14107_(origin.f_82479_ + ex);
        int minZ = Mth.m_14107_(origin.f_82481_ - ez), maxZ = Mth.m_14107_(origin.f_82481_ + ez);
        int minYi = Mth.m_14107_(minY), maxYi = Mth.m_14107_(maxY);
        // Footprints spanning more than 16384 blocks count as not clear. Example: 32 wide, 64
        // long, 32 tall at yaw 0 spans about 33 × 65 × 33 blocks.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) * (maxYi - minYi + 1) > 16384) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // An unloaded chunk is treated as blocked.
            LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
            if (chunk == null) return false;
            for (int y = minYi; y <= maxYi; y++) {
                pos.m_122178_(x, y, z);
                BlockState state = chunk.m_8055_(pos);
                if (state.m_60795_()) continue;
                VoxelShape shape = state.m_60812_(level, pos);
                for (AABB box : shape.m_83299_()) {
                    // Boxes lying wholly below or above the height band are ignored.
                    if (y + box.f_82292_ <= minY || y + box.f_82289_ >= maxY) continue;
                    double cx = x + (box.f_82288_ + box.f_82291_) * .5 - origin.f_82479_;
                    double cz = z + (box.f_82290_ + box.f_82293_) * .5 - origin.f_82481_;
                    double bx = (box.f_82291_ - box.f_82288_) * .5, bz = (box.f_82293_ - box.f_82290_) * .5;
                    // Separation along world x or z, using the box's own axes.
                    if (Math.abs(cx) >= ex + bx || Math.abs(cz) >= ez + bz) continue;
                    // Separation along the rectangle's right and forward axes, with the box's half
                    // sizes projected onto each. Together with the world-axis test this is a
                    // separating-axis check of two rectangles in the horizontal plane.
                    if (Math.abs(cx * rx + cz * rz) >= hw + bx * Math.abs(rx) + bz * Math.abs(rz)
                            || Math.abs(cx * fx + cz * fz) >= hl + bx * Math.abs(fx) + bz * Math.abs(fz))
                        continue;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Entities without dragging information are left unchanged; for the rest the ship last stood
     * on is cleared and the carried movement and yaw from the last tick are zeroed.
     */
    static void detach(Entity entity) {
        if (entity instanceof IEntityDraggingInformationProvider provider) {
            EntityDraggingInformation data = provider.getDraggingInformation();
            data.setLastShipStoodOn(null);
            data.setAddedMovementLastTick(new Vector3d());
            data.setAddedYawRotLastTick(0);
        }
    }

    /**
     * Rejects ships tilted so far that local up has a world y below 0.85, about 32 degrees from
     * vertical, then traces the world column in ship space and keeps the hit only if the world
     * block above it is free of fluid.
     */
    private static AircraftDeckPoint verticalSurface(ServerLevel level, LoadedServerShip ship,
                                                     double x, double topY, double z, double bottomY) {
        if (ship.getShipAABB() == null) return null;
        Vector3d up = new Vector3d(0, 1, 0);
        ship.getTransform().getShipToWorld().transformDirection(up);
        if (!up.isFinite() || up.normalize().y < .85) return null;
        Vec3 local = toLocal(ship, new Vec3(x, topY, z));
        Vec3 below = toLocal(ship, new Vec3(x, bottomY, z));
        Vec3 surface = traceSurface(level, ship, local, below);
        if (surface == null) return null;
        Vec3 world = toWorld(ship, surface);
        return dryWorldSurface(level, world) ? new AircraftDeckPoint(ship.getId(), surface, world) : null;
    }

    /**
     * Grid walk from start to end over ship-local blocks. tx, ty and tz are the fraction of the
     * segment needed to cross one block on each axis, and nx, ny and nz the fraction at which the
     * next boundary is reached. Only cells inside the ship's block bounds are read. The first
     * collision hit decides: an upward face on a fluid-free block returns the hit point, any other
     * face returns null.
     */
    private static Vec3 traceSurface(ServerLevel level, LoadedServerShip ship, Vec3 start, Vec3 end) {
        if (!finite(start) || !finite(end)) return null;
        Vec3 delta = end.m_82546_(start);
        int x = Mth.m_14107_(start.f_82479_), y = Mth.m_14107_(start.f_82480_), z = Mth.m_14107_(start.f_82481_);
        int endX = Mth.m_14107_(end.f_82479_), endY = Mth.m_14107_(end.f_82480_), endZ = Mth.m_14107_(end.f_82481_);
        int sx = Double.compare(delta.f_82479_, 0), sy = Double.compare(delta.f_82480_, 0),
            sz = Double.compare(delta.f_82481_, 0);
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / delta.f_82479_);
        double ty = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / delta.f_82480_);
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / delta.f_82481_);
        double nx = boundary(start.f_82479_, x, delta.f_82479_, sx);
        double ny = boundary(start.f_82480_, y, delta.f_82480_, sy);
        double nz = boundary(start.f_82481_, z, delta.f_82481_, sz);
        AABBic aabb = ship.getShipAABB();
        if (aabb == null) return null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 8192; i++) {
            if (x >= aabb.minX() && x <= aabb.maxX() && y >= aabb.minY() && y <= aabb.maxY()
                    && z >= aabb.minZ() && z <= aabb.maxZ()) {
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (chunk == null) return null;
                pos.m_122178_(x, y, z);
                BlockState state = chunk.m_8055_(pos);
                VoxelShape shape = state.m_60812_(level, pos);
                BlockHitResult hit = shape.m_83281_() ? null : shape.m_83220_(start, end, pos);
                if (hit != null) {
                    return hit.m_82434_() == Direction.UP
                        && state.m_60819_().m_76178_() ? hit.m_82450_() : null;
                }
            }
            // The walk stops on reaching the end cell, or when the next boundary lies past the end
            // of the segment.
            if (x == endX && y == endY && z == endZ) return null;
            double min = Math.min(nx, Math.min(ny, nz));
            if (!Double.isFinite(min) || min > 1 + 1.0E-4) return null;
            // The tolerance steps every axis whose boundary ties with the minimum, so the walk
            // passes exactly through edges and corners without skipping a cell.
            if (nx <= min + 1.0E-10) { x += sx; nx += tx; }
            if (ny <= min + 1.0E-10) { y += sy; ny += ty; }
            if (nz <= min + 1.0E-10) { z += sz; nz += tz; }
        }
        return null;
    }

    /**
     * Fraction of the segment at which the ray leaves its starting block on one axis. Example:
     * origin 3.25 in block 3 with delta -2 gives (3 - 3.25) / -2 = 0.125.
     */
    private static double boundary(double origin, int block, double delta, int direction) {
        return direction == 0 ? Double.POSITIVE_INFINITY
            : ((direction > 0 ? block + 1.0 : block) - origin) / delta;
    }

    /**
     * Looks at the world block 0.1 above the point; the surface counts as dry only if that chunk
     * is loaded and the block holds no fluid.
     */
    private static boolean dryWorldSurface(ServerLevel level, Vec3 world) {
        if (!finite(world)) return false;
        BlockPos above = BlockPos.m_274561_(world.f_82479_, world.f_82480_ + .1, world.f_82481_);
        LevelChunk chunk = level.m_7726_().m_7131_(above.m_123341_() >> 4, above.m_123343_() >> 4);
        return chunk != null && chunk.m_6425_(above).m_76178_();
    }

    /**
     * Negative ids and ships whose chunk claim belongs to another dimension give null, so callers
     * fall back as if the ship were gone.
     */
    private static LoadedServerShip loaded(ServerLevel level, long id) {
        LoadedServerShip ship = id < 0 ? null : VSGameUtilsKt.getShipObjectWorld(level).getLoadedShips().getById(id);
        return ship != null && VSGameUtilsKt.getDimensionId(level).equals(ship.getChunkClaimDimension()) ? ship : null;
    }

    private static Vec3 toWorld(Ship ship, Vec3 local) {
        Vector3d point = new Vector3d(local.f_82479_, local.f_82480_, local.f_82481_);
        ship.getTransform().getShipToWorld().transformPosition(point);
        return new Vec3(point.x, point.y, point.z);
    }

    private static Vec3 toLocal(Ship ship, Vec3 world) {
        Vector3d point = new Vector3d(world.f_82479_, world.f_82480_, world.f_82481_);
        ship.getTransform().getWorldToShip().transformPosition(point);
        return new Vec3(point.x, point.y, point.z);
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean finite(Vec3 vec) {
        return vec != null && finite(vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    /**
     * An empty argument list counts as finite.
     */
    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }
}
