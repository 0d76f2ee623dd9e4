/*
 * Finds where a moving box, such as a projectile's hull, first touches a block on a Valkyrien
 * Skies ship, and turns a block hit face into a world-space normal. hullImpact wraps the whole
 * sweep in one world box and maps it into each loaded ship's local space. It clamps that box to
 * the ship's block bounds and the level's height range, then visits chunks nearest-first and,
 * within each chunk, layers outward from the start height. Every collision box of each non-air
 * block becomes an oriented world box that is tested with ProjectileHullSweep.entry, and the
 * smallest value over all ships sets the impact point. The block and chunk counters are shared by
 * all ships in one call.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

final class VsProjectileCollision {
    /**
     * Per-call caps on blocks and chunks examined over all ships together; reaching either returns
     * the nearest hit found so far, or empty.
     */
    private static final int MAX_SCAN_BLOCKS = 262_144;
    private static final int MAX_SCAN_CHUNKS = 4_096;

    private VsProjectileCollision() {}

    /**
     * Turns the hit face into a unit vector; when a ship manages the hit block, the vector is
     * rotated by the ship-to-world transform, otherwise the face vector is returned as is.
     */
    static Vec3 impactNormal(ServerLevel level, BlockHitResult hit) {
        Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
        LoadedServerShip ship = VSGameUtilsKt.getLoadedShipManagingPos(level, hit.m_82425_());
        if (ship == null) {
            return normal;
        }
        Vector3d worldNormal = ship.getTransform().getShipToWorld()
                .transformDirection(new Vector3d(normal.f_82479_, normal.f_82480_, normal.f_82481_));
        // A non-finite or near-zero result (length under 1e-6) falls back to the unrotated face
        // normal, so callers always get a usable direction.
        return worldNormal.isFinite() && worldNormal.lengthSquared() > 1.0e-12
                ? minecraft(worldNormal.normalize())
                : normal;
    }

    /**
     * extents are half-sizes, since the box spans position minus and plus extents. Returns empty
     * off a server level, for any null or non-finite vector, or for any negative extent.
     */
    static Optional<Vec3> hullImpact(Entity source, Vec3 start, Vec3 end, Vec3 extents) {
        if (!(source.m_9236_() instanceof ServerLevel level)
                || !finite(start)
                || !finite(end)
                || !finite(extents)
                || extents.f_82479_ < 0.0
                || extents.f_82480_ < 0.0
                || extents.f_82481_ < 0.0) {
            return Optional.empty();
        }
        // The union of the boxes at both ends covers the whole straight sweep; the 1e-7 inflation
        // keeps zero extents from giving a flat box.
        AABB swept = new AABB(start.m_82546_(extents), start.m_82549_(extents))
                .m_82367_(new AABB(end.m_82546_(extents), end.m_82549_(extents)))
                .m_82400_(1.0e-7);
        CollisionContext collisionContext = CollisionContext.m_82750_(source);
        double nearest = Double.POSITIVE_INFINITY;
        int scannedBlocks = 0;
        int scannedChunks = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each candidate is looked up again as a loaded ship; ships with no block bounds or a
        // chunk claim in another dimension are skipped.
        for (Ship candidate : VSGameUtilsKt.getShipsIntersecting(level, swept)) {
            LoadedServerShip ship = VSGameUtilsKt.getShipObjectWorld(level).getLoadedShips()
                    .getById(candidate.getId());
            if (ship == null || ship.getShipAABB() == null
                    || !VSGameUtilsKt.getDimensionId(level).equals(ship.getChunkClaimDimension())) {
                continue;
            }
            final Matrix4dc localToWorld = ship.getTransform().getShipToWorld();
            // Null means a corner became non-finite, and the ship is skipped.
            AABB localQuery = transformedBounds(ship.getTransform().getWorldToShip(), swept);
            if (localQuery == null) {
                continue;
            }
            AABBic bounds = ship.getShipAABB();
            // Each range is padded by one block and clamped to the ship's bounds, so blocks that
            // are only partly covered are still scanned. Example: a local min X of 10.3 with ship
            // min 0 gives floor(9.3) = 9.
            final int minX = Mth.m_14107_(Math.max(bounds.minX(), localQuery.f_82288_ - 1.0));
            final int maxX = Mth.m_14107_(Math.min(bounds.maxX(), localQuery.f_82291_ + 1.0));
            final int minY = Mth.m_14107_(Math.max(Math.max(bounds.minY(), level.m_141937_()),
                    localQuery.f_82289_ - 1.0));
            final int maxY = Mth.m_14107_(Math.min(Math.min(bounds.maxY(), level.m_151558_() - 1),
                    localQuery.f_82292_ + 1.0));
            final int minZ = Mth.m_14107_(Math.max(bounds.minZ(), localQuery.f_82290_ - 1.0));
            final int maxZ = Mth.m_14107_(Math.min(bounds.maxZ(), localQuery.f_82293_ + 1.0));
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                continue;
            }
            final Vector3d localStart = ship.getTransform().getWorldToShip()
                    .transformPosition(new Vector3d(start.f_82479_, start.f_82480_, start.f_82481_));
            if (!localStart.isFinite()) {
                continue;
            }
            // The ship's local axes in world space; scaled by each box's half-sizes they give the
            // oriented box's half-axes.
            final Vec3 right = minecraft(localToWorld.transformDirection(new Vector3d(1.0, 0.0, 0.0)));
            final Vec3 up = minecraft(localToWorld.transformDirection(new Vector3d(0.0, 1.0, 0.0)));
            final Vec3 forward = minecraft(localToWorld.transformDirection(new Vector3d(0.0, 0.0, 1.0)));
            // An arithmetic shift floors negative coordinates too: -1 >> 4 is chunk -1.
            final int minChunkX = minX >> 4;
            final int maxChunkX = maxX >> 4;
            final int minChunkZ = minZ >> 4;
            final int maxChunkZ = maxZ >> 4;
            // Chunks are ordered by squared horizontal distance from the start; queued stops a
            // chunk from being added twice.
            PriorityQueue<ScanChunk> pending = new PriorityQueue<>(Comparator.comparingDouble(ScanChunk::distance));
            Set<Long> queued = new HashSet<>();
            // The seed is the start's own chunk, clamped into the chunk range when the start lies
            // outside it.
            enqueue(pending, queued, Mth.m_14045_(Mth.m_14107_(localStart.x) >> 4, minChunkX, maxChunkX),
                    Mth.m_14045_(Mth.m_14107_(localStart.z) >> 4, minChunkZ, maxChunkZ),
                    minChunkX, maxChunkX, minChunkZ, maxChunkZ, localStart);
            while (!pending.isEmpty()) {
                if (scannedChunks >= MAX_SCAN_CHUNKS || scannedBlocks >= MAX_SCAN_BLOCKS) {
                    return Double.isFinite(nearest) ? Optional.of(start.m_165921_(end, nearest)) : Optional.empty();
                }
                ScanChunk next = pending.remove();
                scannedChunks++;
                // Neighbours are queued before the chunk is read, so a missing chunk does not cut
                // off the fill; the rectangle is filled out until the caps stop it.
                enqueue(pending, queued, next.x - 1, next.z, minChunkX, maxChunkX,
                        minChunkZ, maxChunkZ, localStart);
                enqueue(pending, queued, next.x + 1, next.z, minChunkX, maxChunkX,
                        minChunkZ, maxChunkZ, localStart);
                enqueue(pending, queued, next.x, next.z - 1, minChunkX, maxChunkX,
                        minChunkZ, maxChunkZ, localStart);
                enqueue(pending, queued, next.x, next.z + 1, minChunkX, maxChunkX,
                        minChunkZ, maxChunkZ, localStart);
                LevelChunk chunk = level.m_7726_().m_7131_(next.x, next.z);
                if (chunk == null) {
                    continue;
                }
                // This chunk's share of the block range, since the range need not align with chunk
                // edges.
                int chunkMinX = Math.max(minX, next.x << 4);
                int chunkMaxX = Math.min(maxX, (next.x << 4) + 15);
                int chunkMinZ = Math.max(minZ, next.z << 4);
                int chunkMaxZ = Math.min(maxZ, (next.z << 4) + 15);
                // Layers alternate outward from the start's height, and ties go downward. Example:
                // start y 64.7 checks 64 (0.2 away), then 65 (0.8), then 63 (1.2).
                int below = Mth.m_14045_(Mth.m_14107_(localStart.y), minY, maxY);
                int above = below + 1;
                while (below >= minY || above <= maxY) {
                    int y;
                    if (below >= minY && (above > maxY || Math.abs(below + 0.5 - localStart.y)
                            <= Math.abs(above + 0.5 - localStart.y))) {
                        y = below--;
                    } else {
                        y = above++;
                    }
                    for (int x = chunkMinX; x <= chunkMaxX; x++) {
                        for (int z = chunkMinZ; z <= chunkMaxZ; z++) {
                            // Checked per block as well, so one tall chunk cannot run far past the
                            // cap.
                            if (scannedBlocks >= MAX_SCAN_BLOCKS) {
                                return Double.isFinite(nearest) ? Optional.of(start.m_165921_(end, nearest)) : Optional.empty();
                            }
                            scannedBlocks++;
                            pos.m_122178_(x, y, z);
                            BlockState state = chunk.m_8055_(pos);
                            // Air blocks are skipped before any collision shape is read.
                            if (state.m_60795_()) {
                                continue;
                            }
                            for (AABB box : state.m_60742_(level, pos, collisionContext).m_83299_()) {
                                // Box corners are relative to the block, so x, y and z are added
                                // before the centre is mapped to world space.
                                Vec3 center = minecraft(localToWorld.transformPosition(new Vector3d(
                                        x + (box.f_82288_ + box.f_82291_) * 0.5,
                                        y + (box.f_82289_ + box.f_82292_) * 0.5,
                                        z + (box.f_82290_ + box.f_82293_) * 0.5)));
                                Vec3[] halfAxes = {
                                    right.m_82490_((box.f_82291_ - box.f_82288_) * 0.5),
                                    up.m_82490_((box.f_82292_ - box.f_82289_) * 0.5),
                                    forward.m_82490_((box.f_82293_ - box.f_82290_) * 0.5)
                                };
                                OptionalDouble entry = ProjectileHullSweep.entry(start, end, extents, center, halfAxes);
                                // There is no early exit: a later box, chunk or ship may still
                                // give a smaller value.
                                if (entry.isPresent() && entry.getAsDouble() < nearest) {
                                    nearest = entry.getAsDouble();
                                }
                            }
                        }
                    }
                }
            }
        }
        // The point that fraction of the way from start to end, or empty if nothing was hit.
        return Double.isFinite(nearest) ? Optional.of(start.m_165921_(end, nearest)) : Optional.empty();
    }

    private static void enqueue(PriorityQueue<ScanChunk> queue, Set<Long> queued, int x, int z,
            int minX, int maxX, int minZ, int maxZ, Vector3d start) {
        if (x < minX || x > maxX || z < minZ || z > maxZ) {
            return;
        }
        // x fills the high 32 bits and z the low 32 bits, masked so a negative z does not
        // sign-extend over x. Example: x 1, z -1 gives 0x1_FFFFFFFF.
        long key = ((long)x << 32) | (z & 0xFFFF_FFFFL);
        if (!queued.add(key)) {
            return;
        }
        // Clamping the start into the chunk's 16-block span gives the nearest point of the chunk
        // column, so the start's own chunk has distance zero.
        double dx = Mth.m_14008_(start.x, x * 16.0, x * 16.0 + 16.0) - start.x;
        double dz = Mth.m_14008_(start.z, z * 16.0, z * 16.0 + 16.0) - start.z;
        queue.add(new ScanChunk(x, z, dx * dx + dz * dz));
    }

    /**
     * distance is squared and measured in ship-local X and Z.
     */
    private record ScanChunk(int x, int z, double distance) {}

    /**
     * Bounds of the eight transformed corners, which contain the whole rotated box; null when any
     * corner is non-finite.
     */
    private static AABB transformedBounds(Matrix4dc transform, AABB box) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (double x : new double[] {box.f_82288_, box.f_82291_}) {
            for (double y : new double[] {box.f_82289_, box.f_82292_}) {
                for (double z : new double[] {box.f_82290_, box.f_82293_}) {
                    Vector3d corner = transform.transformPosition(new Vector3d(x, y, z));
                    if (!corner.isFinite()) {
                        return null;
                    }
                    minX = Math.min(minX, corner.x);
                    maxX = Math.max(maxX, corner.x);
                    minY = Math.min(minY, corner.y);
                    maxY = Math.max(maxY, corner.y);
                    minZ = Math.min(minZ, corner.z);
                    maxZ = Math.max(maxZ, corner.z);
                }
            }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static Vec3 minecraft(Vector3d point) {
        return new Vec3(point.x, point.y, point.z);
    }

    /**
     * A null vector also counts as not finite.
     */
    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.f_82479_)
                && Double.isFinite(point.f_82480_)
                && Double.isFinite(point.f_82481_);
    }
}
