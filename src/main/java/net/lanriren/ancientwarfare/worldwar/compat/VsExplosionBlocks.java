/*
 * Gathers the solid blocks of ships that lie within a spherical blast, each paired with its
 * squared world distance. For every ship whose world bounds touch the blast box, the blast centre
 * is moved into ship space. The search box is clipped to the ship's block bounds and build height.
 * A best-first search then visits chunk columns in order of their world distance from the blast
 * and scans heights outward from the blast's height. One block budget and one chunk budget are
 * shared across all ships in a call, so nearer blocks are collected before either limit is
 * reached.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

final class VsExplosionBlocks {
	/**
	 * 524,288 block visits per call, summed over every ship.
	 */
	private static final int MAX_SCANNED_BLOCKS = 512 * 1024;
	private static final int MAX_QUERIED_CHUNKS = 4096;

	private VsExplosionBlocks() { }

	static List<ShipBlastBlock> collect(ServerLevel level, Vec3 center, double radius) {
		List<ShipBlastBlock> result = new ArrayList<>();
		// Returns an empty list for a non-finite centre or radius, or a radius of 0 or less.
		if (!Double.isFinite(center.m_82556_()) || !Double.isFinite(radius) || radius <= 0.0) {
			return result;
		}

		AABB worldBounds = new AABB(center, center).m_82400_(radius);
		double radiusSquared = radius * radius;
		int scannedBlocks = 0;
		int queriedChunks = 0;
		for (Ship candidate : VSGameUtilsKt.getShipsIntersecting(level, worldBounds)) {
			if (scannedBlocks >= MAX_SCANNED_BLOCKS || queriedChunks >= MAX_QUERIED_CHUNKS) {
				break;
			}
			LoadedServerShip ship = VSGameUtilsKt.getShipObjectWorld(level).getLoadedShips().getById(candidate.getId());
			// A candidate is skipped unless it is loaded as a server ship and its chunk claim is
			// in this level's dimension.
			if (ship == null || !VSGameUtilsKt.getDimensionId(level).equals(ship.getChunkClaimDimension())) {
				continue;
			}
			AABBic shipBounds = ship.getShipAABB();
			if (shipBounds == null) {
				continue;
			}

			Vec3 localCenter = toLocal(ship, center);
			AABB bounds = localBlastBounds(ship, localCenter, radius);
			// A degenerate transform can yield non-finite bounds; such ships are skipped before
			// the coordinates are floored to ints.
			if (!Double.isFinite(localCenter.m_82556_()) || !Double.isFinite(bounds.m_82309_())) {
				continue;
			}

			// The blast box is clipped to the ship's claimed block range so that only blocks the
			// ship can hold are scanned.
			int minX = Math.max(shipBounds.minX(), Mth.m_14107_(bounds.f_82288_));
			int maxX = Math.min(shipBounds.maxX(), Mth.m_14107_(bounds.f_82291_));
			int minY = Math.max(Math.max(shipBounds.minY(), level.m_141937_()), Mth.m_14107_(bounds.f_82289_));
			int maxY = Math.min(Math.min(shipBounds.maxY(), level.m_151558_() - 1), Mth.m_14107_(bounds.f_82292_));
			int minZ = Math.max(shipBounds.minZ(), Mth.m_14107_(bounds.f_82290_));
			int maxZ = Math.min(shipBounds.maxZ(), Mth.m_14107_(bounds.f_82293_));
			if (minX > maxX || minY > maxY || minZ > maxZ) {
				continue;
			}

			// Visit loaded chunk columns nearest the impact first rather than sweeping the
			// entire Minecraft-space AABB of a very large vessel.
			BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
			PriorityQueue<ChunkProbe> unvisited = new PriorityQueue<>(
				Comparator.comparingDouble(ChunkProbe::distance)
			);
			Set<Long> queuedChunks = new HashSet<>();
			// The search starts in the chunk holding the local blast centre, clamped into the
			// box's chunk range; `>> 4` floors, so -1 maps to chunk -1.
			int startingChunkX = Mth.m_14045_(Mth.m_14107_(localCenter.f_82479_) >> 4, minX >> 4, maxX >> 4);
			int startingChunkZ = Mth.m_14045_(Mth.m_14107_(localCenter.f_82481_) >> 4, minZ >> 4, maxZ >> 4);
			enqueue(unvisited, queuedChunks, ship, localCenter, center,
				startingChunkX, startingChunkZ, minX, maxX, minY, maxY, minZ, maxZ
			);
			// Labels the chunk search so the block budget can end it from inside the nested scan;
			// the ship loop then stops at its own budget check.
			search:
			while (!unvisited.isEmpty()
				&& scannedBlocks < MAX_SCANNED_BLOCKS
				&& queriedChunks < MAX_QUERIED_CHUNKS) {
				ChunkProbe probe = unvisited.remove();
				int chunkX = probe.x();
				int chunkZ = probe.z();
				queriedChunks++;
				// Neighbours are queued before the loaded check, so the search still passes
				// through columns that are not loaded.
				enqueue(unvisited, queuedChunks, ship, localCenter, center,
					chunkX - 1, chunkZ, minX, maxX, minY, maxY, minZ, maxZ);
				enqueue(unvisited, queuedChunks, ship, localCenter, center,
					chunkX + 1, chunkZ, minX, maxX, minY, maxY, minZ, maxZ);
				enqueue(unvisited, queuedChunks, ship, localCenter, center,
					chunkX, chunkZ - 1, minX, maxX, minY, maxY, minZ, maxZ);
				enqueue(unvisited, queuedChunks, ship, localCenter, center,
					chunkX, chunkZ + 1, minX, maxX, minY, maxY, minZ, maxZ);
				LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
				if (chunk == null) {
					continue;
				}
				int chunkMinX = Math.max(minX, chunkX << 4);
				int chunkMaxX = Math.min(maxX, (chunkX << 4) + 15);
				int chunkMinZ = Math.max(minZ, chunkZ << 4);
				int chunkMaxZ = Math.min(maxZ, (chunkZ << 4) + 15);
				// Heights are visited outward from the blast's y: with startingY 5 in 0..7, the
				// order is 5, 6, 4, 7, 3, 2, 1, 0, skipping out-of-range values.
				int startingY = Mth.m_14045_(Mth.m_14107_(localCenter.f_82480_), minY, maxY);
				int maxDepth = Math.max(startingY - minY, maxY - startingY);
				// Expand from the explosion's Y coordinate.
				for (int depth = 0; depth <= maxDepth; depth++) {
					for (int yIndex = 0; yIndex < (depth == 0 ? 1 : 2); yIndex++) {
						int y = startingY + (yIndex == 0 ? depth : -depth);
						if (y < minY || y > maxY) {
							continue;
						}
						var section = chunk.m_183278_(chunk.m_151564_(y));
						// Sections that pass this check are skipped whole, without using any of
						// the block budget.
						if (section.m_188008_()) {
							continue;
						}
						for (int x = chunkMinX; x <= chunkMaxX; x++) {
							for (int z = chunkMinZ; z <= chunkMaxZ; z++) {
								// Counted before the block is read, so the budget also limits
								// visits to blocks that are then rejected.
								if (++scannedBlocks > MAX_SCANNED_BLOCKS) {
									break search;
								}
								mutable.m_122178_(x, y, z);
								BlockState state = chunk.m_8055_(mutable);
								// Skips air, liquid blocks, and states whose per-position strength
								// value is negative.
								if (state.m_60795_()
									|| state.m_60734_() instanceof LiquidBlock
									|| state.m_60800_(level, mutable) < 0.0F) {
									continue;
								}

								// Measure to the point of the block's cell closest to the blast.
								Vec3 samplePoint = new Vec3(
									Mth.m_14008_(localCenter.f_82479_, x, x + 1.0),
									Mth.m_14008_(localCenter.f_82480_, y, y + 1.0),
									Mth.m_14008_(localCenter.f_82481_, z, z + 1.0)
								);
								double distance = toWorld(ship, samplePoint).m_82557_(center);
								// Distances are squared; the small tolerance keeps blocks that
								// touch the sphere's edge.
								if (distance <= radiusSquared + 1.0e-8) {
									result.add(new ShipBlastBlock(mutable.m_7949_(), distance));
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * `distance` is the squared world distance used to order the heap.
	 */
	private record ChunkProbe(int x, int z, double distance) { }

	/**
	 * Ignores columns outside the clipped box and columns already queued, since `queued.add`
	 * returns false for a repeat. The priority is measured to the point of the column's clipped
	 * box that lies nearest the blast in ship space.
	 */
	private static void enqueue(PriorityQueue<ChunkProbe> heap, Set<Long> queued, Ship ship,
		Vec3 localCenter, Vec3 center, int x, int z, int minX, int maxX,
		int minY, int maxY, int minZ, int maxZ) {
		if (x < minX >> 4 || x > maxX >> 4 || z < minZ >> 4 || z > maxZ >> 4
			|| !queued.add(ChunkPos.m_45589_(x, z))) {
			return;
		}
		Vec3 samplePoint = new Vec3(
			Mth.m_14008_(localCenter.f_82479_, Math.max(minX, x << 4), Math.min(maxX + 1.0, (x << 4) + 16.0)),
			Mth.m_14008_(localCenter.f_82480_, minY, maxY + 1.0),
			Mth.m_14008_(localCenter.f_82481_, Math.max(minZ, z << 4), Math.min(maxZ + 1.0, (z << 4) + 16.0))
		);
		heap.add(new ChunkProbe(x, z, toWorld(ship, samplePoint).m_82557_(center)));
	}

	/**
	 * Gives each ship axis the half-width radius times the length of that row of the world-to-ship
	 * matrix, which exactly bounds the world sphere after the transform; an unscaled ship gets the
	 * radius on every axis.
	 */
	private static AABB localBlastBounds(Ship ship, Vec3 localCenter, double radius) {
		Matrix4dc worldToShip = ship.getTransform().getWorldToShip();
		Vector3d localX = worldToShip.transformDirection(new Vector3d(1, 0, 0));
		Vector3d localY = worldToShip.transformDirection(new Vector3d(0, 1, 0));
		Vector3d localZ = worldToShip.transformDirection(new Vector3d(0, 0, 1));
		Vec3 axisAlignedExtent = new Vec3(
			radius * Math.sqrt(localX.x * localX.x + localY.x * localY.x + localZ.x * localZ.x),
			radius * Math.sqrt(localX.y * localX.y + localY.y * localY.y + localZ.y * localZ.y),
			radius * Math.sqrt(localX.z * localX.z + localY.z * localY.z + localZ.z * localZ.z)
		);
		return new AABB(
			localCenter.m_82546_(axisAlignedExtent),
			localCenter.m_82549_(axisAlignedExtent)
		);
	}

	private static Vec3 toLocal(Ship ship, Vec3 world) {
		Vector3d local = ship.getTransform().getWorldToShip().transformPosition(new Vector3d(world.f_82479_, world.f_82480_, world.f_82481_));
		return new Vec3(local.x, local.y, local.z);
	}

	private static Vec3 toWorld(Ship ship, Vec3 local) {
		Vector3d world = ship.getTransform().getShipToWorld().transformPosition(new Vector3d(local.f_82479_, local.f_82480_, local.f_82481_));
		return new Vec3(world.x, world.y, world.z);
	}
}
