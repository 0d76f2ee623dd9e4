/*
 * Builds top-down map data for Valkyrien Skies ships near a point. It finds ships whose bounds
 * meet a square of side span centred on (x, z), keeps the nearest MAX_SHIPS, and samples each
 * ship's shipyard blocks into grids of colour and height. Sampling is spread over calls: a
 * per-level Cache allows 512 columns per game tick and about 2 ms per call, and each ship's Entry
 * keeps a finished grid beside an unfinished Job that resumes where it stopped. A finished grid is
 * wrapped in a Shape whose revision changes only when its content changes, and it is sent with the
 * ship's current world origin and axes.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersShipMap;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Server-side incremental ship sampling.  VS2 rotates blocks without changing their saved world positions,
 * so the renderer receives stable shipyard-local colours plus a world transform rather than world pixels.
 */
final class VsHeadquartersMap {
	/**
	 * Weak keys let a level's cache be collected once nothing else holds the level.
	 */
	private static final Map<ServerLevel, Cache> CACHES = new WeakHashMap<>();
	private static final int COLUMNS_PER_TICK = 512;
	private static final long NANOS_PER_TICK = 2_000_000L;

	static List<HeadquartersShipMap.Ship> snapshot(ServerLevel level, double x, double z, int span) {
		Cache cache = CACHES.computeIfAbsent(level, ignored -> new Cache());
		long now = level.m_46467_();
		// The column budget resets once per game tick, so several calls in one tick share the same
		// 512 columns.
		if (cache.workTick != now) {
			cache.workTick = now;
			cache.remaining = COLUMNS_PER_TICK;
		}
		// The 2 ms deadline applies to each call separately from the per-tick column budget.
		long deadline = System.nanoTime() + NANOS_PER_TICK;
		double half = span / 2.0;
		List<Ship> ships = new ArrayList<>();
		// The query box is the square around (x, z), padded vertically by 512 blocks at both ends.
		for (Ship ship : VSGameUtilsKt.getShipsIntersecting(level, new AABB(x - half, level.m_141937_() - 512.0, z - half,
				x + half, level.m_151558_() + 512.0, z + half))) {
			if (ship.getShipAABB() != null) {
				ships.add(ship);
			}
		}
		// Sorted by squared horizontal distance, so the nearest ships are kept and are the first
		// to use the sampling budget.
		ships.sort(Comparator.comparingDouble(ship -> {
			Vector3dc p = ship.getTransform().getPositionInWorld();
			return (p.x() - x) * (p.x() - x) + (p.z() - z) * (p.z() - z);
		}));
		if (ships.size() > HeadquartersShipMap.MAX_SHIPS) {
			ships = new ArrayList<>(ships.subList(0, HeadquartersShipMap.MAX_SHIPS));
		}

		List<HeadquartersShipMap.Ship> snapshot = new ArrayList<>();
		for (Ship ship : ships) {
			if (snapshot.size() >= HeadquartersShipMap.MAX_SHIPS) {
				break;
			}
			AABBic box = ship.getShipAABB();
			Entry entry = cache.ships.computeIfAbsent(ship.getId(), ignored -> new Entry());
			entry.lastSeen = now;
			// A new job starts only when none is running and there is no grid yet, the grid is at
			// least 100 ticks old, or the ship's bounds changed; a running job is finished even if
			// the bounds move.
			if (entry.job == null && (entry.ready == null || now - entry.sampledAt >= 100 || !entry.ready.matches(box))) {
				entry.job = new Job(box);
			}
			Job job = entry.job;
			if (job != null) {
				// Stops at the end of the grid, when the tick budget runs out, or at the deadline;
				// next call continues from job.next.
				while (job.next < job.colors.length && cache.remaining > 0 && System.nanoTime() < deadline) {
					sample(level, job, job.next++);
					cache.remaining--;
				}
				if (job.next == job.colors.length) {
					Job previous = entry.ready;
					// If the fresh grid equals the old one, the old Shape and its revision are
					// reused; otherwise the per-level counter gives a new revision.
					boolean same = previous != null && previous.matches(box) && Arrays.equals(previous.colors, job.colors) &&
							Arrays.equals(previous.heights, job.heights);
					job.shape = same ? previous.shape : new HeadquartersShipMap.Shape(++cache.revision, job.width,
							job.depth, job.step, job.colors, job.heights);
					entry.ready = job;
					entry.job = null;
					entry.sampledAt = now;
				}
			}
			Job ready = entry.ready;
			// A ship is left out until its first job completes.
			if (ready == null) {
				continue;
			}
			// The local grid origin and unit axes, carried into world space.
			Matrix4dc toWorld = ship.getTransform().getShipToWorld();
			Vector3d origin = toWorld.transformPosition(new Vector3d(ready.minX, ready.minY, ready.minZ));
			Vector3d xAxis = toWorld.transformDirection(new Vector3d(1, 0, 0));
			Vector3d yAxis = toWorld.transformDirection(new Vector3d(0, 1, 0));
			Vector3d zAxis = toWorld.transformDirection(new Vector3d(0, 0, 1));
			// Only the x and z parts of the origin and axes are sent, so the grid is projected
			// onto the horizontal plane.
			if (!origin.isFinite() || !xAxis.isFinite() || !yAxis.isFinite() || !zAxis.isFinite()) {
				continue;
			}
			snapshot.add(new HeadquartersShipMap.Ship(ship.getId(), origin.x, origin.z,
					(float) xAxis.x, (float) xAxis.z,
					(float) yAxis.x, (float) yAxis.z,
					(float) zAxis.x, (float) zAxis.z,
					ready.shape.revision(), ready.shape));
		}
		// Entries for ships not seen in more than 200 ticks are dropped, which also discards any
		// unfinished job.
		cache.ships.values().removeIf(entry -> now - entry.lastSeen > 200L);
		return List.copyOf(snapshot);
	}

	private static void sample(ServerLevel level, Job job, int index) {
		// Index runs row by row; with minX 0, maxX 9, step 3 the columns sample x = 1, 4, 7, and
		// 10 clamped to 9.
		int x = Math.min(job.maxX, job.minX + (index % job.width) * job.step + job.step / 2);
		int z = Math.min(job.maxZ, job.minZ + (index / job.width) * job.step + job.step / 2);
		LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
		// If the chunk lookup gives null, the cell keeps colour 0 and height 0.
		if (chunk == null) {
			return;
		}
		// Scanning starts at the heightmap value for the column, capped at the box top, and checks
		// at most 32 blocks downward without going below minY.
		int y = Math.min(job.maxY, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15));
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(x, y, z);
		for (int steps = 0; steps < 32 && y >= job.minY; steps++, y--) {
			mutable.m_142448_(y);
			BlockState state = chunk.m_8055_(mutable);
			MapColor color = state.m_284242_(chunk, mutable);
			// States rejected here let the scan continue downward; the first accepted block fills
			// the cell and ends the scan.
			if (state.m_60795_() || color == MapColor.f_283808_) {
				continue;
			}
			// The factor is 0.88 at minY plus 0.006 per block, so 20 blocks up gives 1.0; the call
			// is given 0.75 and 1.08 as bounds.
			double shade = Mth.m_14008_(0.88 + (y - job.minY) * 0.006, 0.75, 1.08);
			int rgb = color.f_283871_;
			int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * shade));
			int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * shade));
			int b = Math.min(255, (int) ((rgb & 0xFF) * shade));
			// Alpha is forced opaque, so a filled cell is never 0, unlike an unsampled one.
			job.colors[index] = 0xFF000000 | (r << 16) | (g << 8) | b;
			// Heights are stored as one more than the offset from minY, so 0 still means no block
			// was found.
			job.heights[index] = y + 1 - job.minY;
			break;
		}
	}

	private static final class Cache {
		final Map<Long, Entry> ships = new HashMap<>();
		/**
		 * Starting at Long.MIN_VALUE makes the first call reset the budget.
		 */
		long workTick = Long.MIN_VALUE;
		/**
		 * Per-level counter for Shape revisions, incremented only when a grid's content changes.
		 */
		long revision;
		int remaining;
	}

	private static final class Entry {
		/**
		 * ready is the last completed grid and is what gets sent; job is the one being filled.
		 */
		Job ready;
		Job job;
		long sampledAt;
		long lastSeen;
	}

	private static final class Job {
		final int minX, minY, minZ, maxX, maxY, maxZ, width, depth, step;
		final int[] colors, heights;
		int next;
		HeadquartersShipMap.Shape shape;

		Job(AABBic box) {
			minX = box.minX();
			minY = box.minY();
			minZ = box.minZ();
			maxX = box.maxX();
			maxY = box.maxY();
			maxZ = box.maxZ();
			// Whole-block stride so every sample lands on a block; at most about 128 samples per axis.
			step = Math.max(1, (int) Math.ceil(Math.max((double) maxX - minX + 1.0, (double) maxZ - minZ + 1.0) / HeadquartersShipMap.MAX_SIZE));
			// Column count includes both ends: minX 0, maxX 9, step 3 gives 4 columns.
			width = (maxX - minX) / step + 1;
			depth = (maxZ - minZ) / step + 1;
			colors = new int[width * depth];
			heights = new int[colors.length];
		}

		boolean matches(AABBic box) {
			return minX == box.minX() && minY == box.minY() && minZ == box.minZ() && maxX == box.maxX() &&
					maxY == box.maxY() && maxZ == box.maxZ();
		}
	}

	private VsHeadquartersMap() {
	}
}
