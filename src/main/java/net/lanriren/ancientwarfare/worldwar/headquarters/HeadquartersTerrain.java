/*
 * Builds a 128 by 128 grid of ARGB terrain colors around a center point and fills it in over
 * several server ticks. The constructor maps each pixel to a world sample column through a
 * HeadquartersMapGrid. It settles out-of-bounds and already cached pixels at once, and groups the
 * rest by chunk. Each tick then works through those chunks one at a time under a pixel and time
 * budget. It loads missing chunks asynchronously under a ticket, with a load limit shared by all
 * instances. Sampled colors go into a per-level cache that every instance on that level shares.
 * Callers read colors(), check isDirty() and call markSent() after sending.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

public final class HeadquartersTerrain implements AutoCloseable {
	public static final int SIZE = 128;
	/**
	 * These two limits cap each tick() call at 512 pixels and 2 ms, whichever is reached first.
	 */
	private static final int PIXELS_PER_TICK = 512;
	private static final long NANOS_PER_TICK = 2_000_000L;
	private static final int MAX_ACTIVE_LOADS = 2;
	private static final int UNKNOWN_COLOR = 0xFF20282D;
	private static final int OUTSIDE_COLOR = 0xFF11171B;
	private static final int FAILED_COLOR = 0xFF392C30;
	private static final int CACHE_LIMIT = 65536;
	private static final long CACHE_TICKS = 20L * 300L;
	/**
	 * This counter is static, so at most MAX_ACTIVE_LOADS asynchronous chunk loads run across all
	 * instances at once; it is taken in reserveLoadSlot and released when a load's future
	 * completes.
	 */
	private static final AtomicInteger ACTIVE_LOADS = new AtomicInteger();
	private static final AtomicLong NEXT_TICKET = new AtomicLong();
	private static final TicketType<Long> MAP_TICKET = TicketType.m_9465_("aw_addon_headquarters_map", Long::compareTo, 600);
	/**
	 * There is one color cache per level, shared by every instance on that level; weak keys let an
	 * unloaded level's cache go.
	 */
	private static final Map<ServerLevel, HeadquartersMapColorCache> CACHES = new WeakHashMap<>();

	private final ServerLevel level;
	/**
	 * Pixels are stored row by row, so pixel index = z * SIZE + x.
	 */
	private final int[] colors = new int[SIZE * SIZE];
	private final int[] worldX = new int[SIZE];
	private final int[] worldZ = new int[SIZE];
	private final List<ChunkPixels> chunks;
	private final HeadquartersMapColorCache cache;
	private final HeadquartersMapGrid grid;
	/**
	 * Each instance gets its own ticket id, so adding and removing the ticket pairs up per
	 * instance.
	 */
	private final long ticketId = NEXT_TICKET.incrementAndGet();
	private int chunkIndex;
	/**
	 * This counts pixels settled in the constructor as well as in finishPixel; tick() stops once
	 * it reaches total().
	 */
	private int completed;
	private boolean dirty = true;
	private boolean closed;
	private ChunkPixels active;
	private ChunkAccess readyChunk;
	private CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> loading;
	private boolean ticketHeld;
	private long loadStarted;

	public HeadquartersTerrain(ServerLevel level, double centerX, double centerZ, int span) {
		this.level = level;
		int boundedSpan = Mth.m_14045_(span, 64, 4096);
		double boundedX = Double.isFinite(centerX) ? Mth.m_14008_(centerX, -2.9999984E7D, 2.9999984E7D) : 0D;
		double boundedZ = Double.isFinite(centerZ) ? Mth.m_14008_(centerZ, -2.9999984E7D, 2.9999984E7D) : 0D;
		Arrays.fill(colors, UNKNOWN_COLOR);
		cache = CACHES.computeIfAbsent(level, ignored -> new HeadquartersMapColorCache(CACHE_LIMIT, CACHE_TICKS));
		grid = new HeadquartersMapGrid(boundedX, boundedZ, boundedSpan);
		for (int i = 0; i < SIZE; i++) {
			worldX[i] = grid.sampleX(i);
			worldZ[i] = grid.sampleZ(i);
		}
		var byChunk = new HashMap<Long, ChunkPixels>();
		for (int z = 0; z < SIZE; z++)
			for (int x = 0; x < SIZE; x++) {
				int pixel = z * SIZE + x;
				double rawX = grid.rawX(x);
				double rawZ = grid.rawZ(z);
				boolean rawInBounds = Math.abs(rawX) < 3.0E7D
						&& Math.abs(rawZ) < 3.0E7D
						&& level.m_6857_().m_156093_(rawX + 0.5D, rawZ + 0.5D);
				// The casts to long come before Math.abs because Math.abs(Integer.MIN_VALUE) stays
				// negative and would pass the check.
				boolean sampleInBounds = Math.abs((long) worldX[x]) < 30_000_000L
						&& Math.abs((long) worldZ[z]) < 30_000_000L
						&& level.m_6857_().m_156093_(worldX[x] + 0.5D, worldZ[z] + 0.5D);
				// A pixel is drawn only if both its grid position and its rounded sample column
				// pass the limit and the m_156093_ check at the block center.
				if (!rawInBounds || !sampleInBounds) {
					colors[pixel] = OUTSIDE_COLOR;
					++completed;
					continue;
				}
				var entry = cache.get(new HeadquartersMapColorCache.Key(worldX[x], worldZ[z]), level.m_46467_());
				if (entry != null) {
					colors[pixel] = entry.color();
					++completed;
					continue;
				}
				// An arithmetic shift floors negative values, so block -1 maps to chunk -1 and
				// block 17 maps to chunk 1.
				int chunkX = worldX[x] >> 4;
				int chunkZ = worldZ[z] >> 4;
				byChunk.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), ignored -> new ChunkPixels(new ChunkPos(chunkX, chunkZ))).pixels.add(pixel);
			}
		chunks = new ArrayList<>(byChunk.values());
		// Chunks are ordered by squared distance from the center to the chunk coordinates given by
		// m_151390_ and m_151393_, so the terrain fills from the center outward.
		chunks.sort(Comparator.comparingDouble(chunk -> {
			double dx = chunk.pos.m_151390_() - boundedX;
			double dz = chunk.pos.m_151393_() - boundedZ;
			return dx * dx + dz * dz;
		}));
	}

	public void tick() {
		if (closed || completed >= total())
			return;
		long deadline = System.nanoTime() + NANOS_PER_TICK;
		int budget = PIXELS_PER_TICK;
		while (budget > 0 && System.nanoTime() < deadline) {
			if (active == null) {
				if (chunkIndex >= chunks.size())
					return;
				active = chunks.get(chunkIndex++);
			}
			// While a load is pending, the tick returns early; after 200 ticks of waiting it adds
			// the ticket again and restarts the wait timer.
			if (loading != null) {
				if (!loading.isDone()) {
					if (level.m_46467_() - loadStarted >= 200L) {
						level.m_7726_().m_8387_(MAP_TICKET, active.pos, 0, ticketId);
						loadStarted = level.m_46467_();
					}
					return;
				}
				// If the future failed, getNow throws a RuntimeException, which is treated the
				// same as a result with no chunk.
				try {
					var result = loading.getNow(null);
					readyChunk = result == null ? null : result.left().orElse(null);
				} catch (RuntimeException failure) {
					readyChunk = null;
				}
				loading = null;
				// If the chunk can't be had, every pixel left in it gets FAILED_COLOR without
				// using the budget, so completed still reaches total().
				if (readyChunk == null) {
					while (active.nextPixel < active.pixels.size())
						finishPixel(active.pixels.get(active.nextPixel++), FAILED_COLOR);
					finishChunk();
					continue;
				}
			}
			// For example, pixel 300 reads column worldX[44] and row worldZ[2].
			int pixel = active.pixels.get(active.nextPixel);
			int x = worldX[pixel % SIZE];
			int z = worldZ[pixel / SIZE];
			var entry = cache.get(new HeadquartersMapColorCache.Key(x, z), level.m_46467_());
			if (entry != null) {
				finishPixel(pixel, entry.color());
			} else {
				// The chunk is first asked for directly with m_7131_; an async load starts only
				// when that gives null and a slot is free. Otherwise the tick ends and the same
				// pixel is tried again on the next tick.
				if (readyChunk == null)
					readyChunk = level.m_7726_().m_7131_(active.pos.f_45578_, active.pos.f_45579_);
				if (readyChunk == null) {
					if (reserveLoadSlot())
						beginLoad();
					return;
				}
				int color = sample(readyChunk, x, z);
				cache.put(new HeadquartersMapColorCache.Key(x, z), color, level.m_46467_());
				finishPixel(pixel, color);
			}
			++active.nextPixel;
			--budget;
			if (active.nextPixel >= active.pixels.size())
				finishChunk();
		}
	}

	/**
	 * The compare-and-set loop keeps two callers from both taking the last free slot.
	 */
	private static boolean reserveLoadSlot() {
		while (true) {
			int count = ACTIVE_LOADS.get();
			if (count >= MAX_ACTIVE_LOADS)
				return false;
			if (ACTIVE_LOADS.compareAndSet(count, count + 1))
				return true;
		}
	}

	private void beginLoad() {
		ChunkPos pos = active.pos;
		level.m_7726_().m_8387_(MAP_TICKET, pos, 0, ticketId);
		ticketHeld = true;
		loadStarted = level.m_46467_();
		// The inner call yields a future of its own, and thenCompose unwraps it so loading
		// completes with the chunk result itself.
		loading = CompletableFuture.supplyAsync(() -> level.m_7726_().m_8431_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62326_, true))
				.thenCompose(future -> future);
		// The slot is freed on success or failure alike, even if close() has already dropped this
		// future.
		loading.whenComplete((result, failure) -> ACTIVE_LOADS.decrementAndGet());
	}

	private int sample(ChunkAccess chunk, int x, int z) {
		// x & 15 gives the local column, so x = -3 gives 13.
		int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
		if (y < level.m_141937_())
			return OUTSIDE_COLOR;
		var pos = new BlockPos.MutableBlockPos(x, y, z);
		BlockState state = chunk.m_8055_(pos);
		MapColor mapColor = state.m_284242_(chunk, pos);
		// The walk goes down past blocks that match m_60795_ or have color f_283808_, for at most
		// 24 steps, and stops at m_141937_.
		for (int step = 0; step < 24 && y > level.m_141937_() && (state.m_60795_() || mapColor == MapColor.f_283808_); step++) {
			pos.m_142448_(--y);
			state = chunk.m_8055_(pos);
			mapColor = state.m_284242_(chunk, pos);
		}
		if (mapColor == MapColor.f_283808_)
			return OUTSIDE_COLOR;
		// On the chunk's west or north edge, Math.max(0, ...) reads the column itself, so that
		// side adds no relief.
		int west = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, Math.max(0, (x & 15) - 1), z & 15);
		int north = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, Math.max(0, (z & 15) - 1));
		// Example: y = 70 with west 68 and north 69 gives (2 + 1) * 0.04 = 0.12. If y is also 32
		// above m_5736_(), altitude is 0.10 and shade is 1.10, so a channel of 200 becomes 220.
		double relief = Mth.m_14008_(((y - west) + (y - north)) * 0.04D, -0.18D, 0.18D);
		double altitude = Mth.m_14008_((y - level.m_5736_()) / 320D, -0.10D, 0.10D);
		double shade = Mth.m_14008_(0.88D + relief + altitude, 0.60D, 1.12D);
		int rgb = mapColor.f_283871_;
		int red = Mth.m_14045_((int) (((rgb >> 16) & 255) * shade), 0, 255);
		int green = Mth.m_14045_((int) (((rgb >> 8) & 255) * shade), 0, 255);
		int blue = Mth.m_14045_((int) ((rgb & 255) * shade), 0, 255);
		return 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	private void finishPixel(int pixel, int color) {
		colors[pixel] = color;
		++completed;
		dirty = true;
	}

	private void finishChunk() {
		// The ticket is released before active is cleared, because releaseTicket needs active.pos.
		releaseTicket();
		active = null;
		readyChunk = null;
	}

	private void releaseTicket() {
		if (ticketHeld && active != null) {
			level.m_7726_().m_8438_(MAP_TICKET, active.pos, 0, ticketId);
			ticketHeld = false;
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * This returns the live array, so callers see later updates in place.
	 */
	public int[] colors() {
		return colors;
	}

	public int completed() {
		return completed;
	}

	public int total() {
		return SIZE * SIZE;
	}

	public void markSent() {
		dirty = false;
	}

	@Override
	public void close() {
		if (closed)
			return;
		closed = true;
		releaseTicket();
		active = null;
		readyChunk = null;
		loading = null;
		chunks.clear();
	}

	/**
	 * These are the pending pixel indices of one chunk, in row order, and nextPixel is the
	 * position reached in tick().
	 */
	private static final class ChunkPixels {
		final ChunkPos pos;
		final List<Integer> pixels = new ArrayList<>();
		int nextPixel;

		ChunkPixels(ChunkPos pos) {
			this.pos = pos;
		}
	}
}
