/*
 * Supplies water lift for ships: block updates on a ship sample the world water surface near that
 * block and store it as a cell in a Controller that is attached to the ship. `update` and `remove`
 * run on the level side and change the controller's cell map. Each publish copies the map into an
 * immutable Snapshot held in a volatile field. The physics callbacks read only that snapshot and
 * push each immersed cell upward. Total lift is capped at twice the ship's weight, and a damping
 * term opposes vertical motion. For the first 60 ticks after a controller is first used, a block
 * with no water in its own column may take its level from matching water found on both sides of
 * it.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.api.ships.ShipPhysicsListener;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.api.world.PhysLevel;
import org.valkyrienskies.mod.api_impl.events.VsApiImpl;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;
import org.valkyrienskies.mod.common.config.DimensionParametersResolver;

final class VsBuoyancyPhysics {
	/**
	 * Set once the attachment type is registered; `registerAttachment` is synchronized so
	 * concurrent first calls register it only once.
	 */
	private static boolean registered;

	private VsBuoyancyPhysics() { }

	private static synchronized void registerAttachment() {
		if (registered) {
			return;
		}

		VsApiImpl api = ValkyrienSkiesMod.getApi();
		api.registerAttachment(
			api.newAttachmentRegistrationBuilder(Controller.class)
				.key("aw_addon:ship_buoyancy")
				.useTransientSerializer()
				.build()
			);
		registered = true;
	}

	/**
	 * Does nothing on a client level or for positions no loaded ship manages; otherwise records
	 * the block's world centre and water level for the current tick.
	 */
	static void update(Level level, BlockPos pos) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}

		LoadedServerShip ship = VSGameUtilsKt.getLoadedShipManagingPos(serverLevel, pos);
		if (ship == null) {
			return;
		}

		registerAttachment();
		Controller controller = ship.getOrPutAttachment(Controller.class, Controller::new);
		Vector3d world = ship.getTransform().getShipToWorld()
			.transformPosition(new Vector3d(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5));
		// Must run before sampling, because the controller's first call here starts its 60-tick
		// exterior-sampling window.
		boolean safePerimeterPhase = controller.allowExteriorSampling(level.m_46467_());
		double waterY = waterSurface(serverLevel, ship, world, safePerimeterPhase);
		double gravity = 10.0;
		var dimension = DimensionParametersResolver.INSTANCE.getDimensionMap()
			.get(VSGameUtilsKt.getDimensionId(serverLevel));
		if (dimension != null) {
			// Dimension gravity is a downward vector, so its negated y gives a positive magnitude;
			// an upward vector clamps to 0, and `applyLift` then applies nothing.
			gravity = Math.max(0, -dimension.getGravity().y());
		}
		controller.update(pos, world.x, world.z, waterY, gravity, level.m_46467_());
	}

	/**
	 * Drops the cell for this position and republishes at once, so lift from a removed block stops
	 * without waiting for the next update.
	 */
	static void remove(Level level, BlockPos pos) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}

		LoadedServerShip ship = VSGameUtilsKt.getLoadedShipManagingPos(serverLevel, pos);
		if (ship == null) {
			return;
		}

		Controller controller = ship.getAttachment(Controller.class);
		if (controller != null) {
			controller.remove(pos.m_121878_(), level.m_46467_());
		}
	}

	private static double waterSurface(ServerLevel level, LoadedServerShip ship, Vector3d point, boolean safePerimeterPhase) {
		Matrix4dc transform = ship.getTransform().getShipToWorld();
		// Half the world-space height of one rotated ship block: an upright unscaled ship has m11
		// = 1, giving 0.5, so the column spans the block's own world height.
		double verticalExtent = 0.5
			* (Math.abs(transform.m01()) + Math.abs(transform.m11()) + Math.abs(transform.m21()));

		double direct = sampleColumn(level, point.x, point.y, point.z, verticalExtent);
		if (Double.isFinite(direct)) {
			return direct;
		}
		if (!safePerimeterPhase) {
			return Double.NaN;
		}

		// Reconstruction is refused when the cell 0.6 below the point is unloaded or its block
		// state passes this check.
		BlockPos mooringCellPos = BlockPos.m_274561_(point.x, point.y - 0.6, point.z);
		if (!level.m_46805_(mooringCellPos) || level.m_8055_(mooringCellPos).m_280555_()) {
			return Double.NaN;
		}

		double aabbHorizontalReach = 0.5 * Math.min(
			ship.getWorldAABB().maxX() - ship.getWorldAABB().minX(),
			ship.getWorldAABB().maxZ() - ship.getWorldAABB().minZ()
		) + 2.0;
		// Half the shorter horizontal side plus 2, clamped to [2, 16]: a ship 10 by 30 wide gives
		// 7, so the loop stops at 12 (> 9) after probing 2, 4 and 8.
		double maximumReconstructionDistance = Math.min(16.0, Math.max(2.0, aabbHorizontalReach));
		// Probe opposite points along each horizontal axis at growing distances.
		for (int distance : new int[] {2, 4, 8, 12, 16}) {
			if (distance > maximumReconstructionDistance + 2.0) {
				break;
			}
			for (int axis = 0; axis < 2; axis++) {
				double dx = axis == 0 ? distance : 0.0;
				double dz = axis == 1 ? distance : 0.0;
				double first = sampleColumn(level, point.x + dx, point.y, point.z + dz, verticalExtent);
				double opposite = sampleColumn(level, point.x - dx, point.y, point.z - dz, verticalExtent);
				// Require level endpoints rather than mirroring a terrain slope through the queried point.
				if (Double.isFinite(first) && Double.isFinite(opposite) && Math.abs(first - opposite) < 0.25) {
					// The lower of two nearly equal levels is used, so the estimate never sits
					// above either measured endpoint.
					return Math.min(first, opposite);
				}
			}
		}
		return Double.NaN;
	}

	/**
	 * Scans the blocks from floor(y - extent) to floor(y + extent), clamped to build height, and
	 * returns the top of the highest fluid-tagged block that overlaps that span; NaN when the
	 * column is unloaded or has no match. Example: y 63.5 with extent 0.5 scans rows 63 and 64.
	 */
	private static double sampleColumn(ServerLevel level, double x, double y, double z, double extent) {
		int minY = Math.max(level.m_141937_(), Mth.m_14107_(y - extent));
		int maxY = Math.min(level.m_151558_() - 1, Mth.m_14107_(y + extent));
		BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos(Mth.m_14107_(x), minY, Mth.m_14107_(z));
		if (!level.m_46805_(sample)) {
			return Double.NaN;
		}

		double surface = Double.NaN;
		for (int currentY = minY; currentY <= maxY; currentY++) {
			sample.m_142448_(currentY);
			FluidState fluid = level.m_6425_(sample);
			if (!fluid.m_205070_(FluidTags.f_13131_)) {
				continue;
			}
			double fluidTop = currentY + fluid.m_76155_(level, sample);
			// Keep the highest water level that overlaps the sampled column.
			if (fluidTop > y - extent && currentY < y + extent) {
				surface = fluidTop;
			}
		}
		return surface;
	}

	public static final class Controller implements ShipPhysicsListener {
		/**
		 * Two seconds; a snapshot older than this is ignored, so lift stops if publishing stops.
		 */
		private static final long STALE_NANOS = 2_000_000_000L;
		/**
		 * Keyed by packed block position, so a repeated update of one block replaces its cell.
		 */
		private final Map<Long, Cell> cells = new HashMap<>();
		/**
		 * Volatile, so the physics thread sees each newly built snapshot whole; published arrays
		 * are never changed afterward.
		 */
		private volatile Snapshot snapshot = Snapshot.EMPTY;
		private long firstTick = Long.MIN_VALUE;
		private long publishedTick = Long.MIN_VALUE;

		private boolean allowExteriorSampling(long gameTime) {
			if (firstTick == Long.MIN_VALUE) {
				firstTick = gameTime;
			}
			// True only for the first 60 game ticks counted from the first call; a game time
			// earlier than that start gives false.
			return gameTime >= firstTick && gameTime - firstTick < 60L;
		}

		private void update(BlockPos pos, double x, double z, double waterY, double gravity, long gameTime) {
			cells.put(
				pos.m_121878_(),
				new Cell(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, x, z, waterY, gameTime)
			);
			// Publishes at most once per game tick, on that tick's first update; cells updated
			// later in the same tick reach the snapshot at the next publish.
			if (publishedTick != gameTime) {
				publish(gameTime, gravity);
			}
		}

		private void remove(long pos, long gameTime) {
			cells.remove(pos);
			// Reuses the last published gravity, since removal has no fresh dimension lookup.
			publish(gameTime, snapshot.gravity());
		}

		private void publish(long gameTime, double gravity) {
			publishedTick = gameTime;
			// Keeps cells stamped in the last two ticks: at game time 100, ticks 98 to 100 survive
			// and anything later than 100 is dropped.
			cells.values().removeIf(cell -> cell.tick() < gameTime - 2L || cell.tick() > gameTime);
			snapshot = cells.isEmpty()
				? Snapshot.EMPTY
				: new Snapshot(
					System.nanoTime(),
					cells.values().toArray(Cell[]::new),
					WorldWarConfig.buoyancySupportedMass(),
					WorldWarConfig.buoyancyDamping(),
					gravity
				);
		}

		public void physTick(PhysShip ship, PhysLevel physLevel) {
			applyLift(ship);
		}

		public void physTick(PhysShip ship, PhysLevel physLevel, double timeStep) {
			applyLift(ship);
		}

		/**
		 * First sums every cell's raw lift to get the total, then gives each immersed cell its
		 * share of the capped lift minus a damping share.
		 */
		private void applyLift(PhysShip ship) {
			// Read once so both passes use the same snapshot even if a publish happens meanwhile.
			Snapshot state = snapshot;
			if (ship.isStatic() || state == Snapshot.EMPTY || state.gravity() <= 0 || System.nanoTime() - state.updatedNanos() > STALE_NANOS) {
				return;
			}

			ShipTransform transform = ship.getTransform();
			Matrix4dc local = transform.getShipToWorld();
			// Full world height of one rotated ship block, used as the depth over which immersion
			// ramps from 0 to 1.
			double verticalExtent = Math.abs(local.m01()) + Math.abs(local.m11()) + Math.abs(local.m21());
			if (!Double.isFinite(verticalExtent) || verticalExtent < 0.01) {
				return;
			}

			Vector3d worldPos = new Vector3d();
			double total = 0.0;
			for (Cell cell : state.cells()) {
				local.transformPosition(worldPos.set(cell.x(), cell.y(), cell.z()));
				total += immersed(cell, worldPos, verticalExtent) * state.capacity() * state.gravity();
			}
			if (!Double.isFinite(total) || total < 1.0e-6) {
				return;
			}

			double mass = Math.max(1.0, ship.getMass());
			double bodySupport = mass * state.gravity() * 2.0;
			// With mass 1000 and gravity 10, bodySupport is 20000; a raw total of 50000 gives
			// scale 0.4.
			double scale = Math.min(1.0, bodySupport / total);
			Vector3dc center = transform.getPositionInWorld();
			Vector3dc angular = ship.getAngularVelocity();
			Vector3dc velocity = ship.getVelocity();

			for (Cell cell : state.cells()) {
				local.transformPosition(worldPos.set(cell.x(), cell.y(), cell.z()));
				double submerged = immersed(cell, worldPos, verticalExtent);
				if (submerged <= 0.0) {
					continue;
				}
				double raw = submerged * state.capacity() * state.gravity();
				double portion = raw / total;
				// Vertical velocity of the cell's world point: linear y plus the y component of
				// angular velocity crossed with the offset from the ship centre.
				double pointVelocity = velocity.y()
					+ angular.z() * (worldPos.x - center.x())
					- angular.x() * (worldPos.z - center.z());
				// Share vertical damping by each cell's portion of the lift, easing it for shallow cells.
				double damping = mass * portion * state.damping()
					* pointVelocity * Math.min(1.0, submerged * 4.0);
				// Damping may dampen transients but cannot create a sticky attraction to the water surface.
				double force = Mth.m_14008_(raw * scale - damping, 0.0, Math.min(bodySupport * portion, raw * 2.0));
				if (Double.isFinite(force) && force > 0) {
					ship.applyWorldForceToModelPos(
						new Vector3d(0, force, 0),
						new Vector3d(cell.x(), cell.y(), cell.z())
					);
				}
			}
		}

		/**
		 * Fraction of the block below the surface: water level with the block centre gives 0.5,
		 * and water half a height above the centre gives 1. A cell yields 0 when it has no water
		 * level or has drifted more than 4 blocks horizontally (16 = 4²) from where it was
		 * sampled.
		 */
		private static double immersed(Cell cell, Vector3d worldPos, double halfHeight) {
			if (!Double.isFinite(cell.waterY())) {
				return 0;
			}
			double dx = worldPos.x - cell.worldX();
			double dz = worldPos.z - cell.worldZ();
			if (dx * dx + dz * dz > 16.0) {
				return 0;
			}
			return Mth.m_14008_((cell.waterY() - worldPos.y + halfHeight * 0.5) / halfHeight, 0.0, 1.0);
		}
	}

	/**
	 * Ship-space block centre, world x and z at sampling time, sampled water level (NaN if none),
	 * and the game tick it was recorded.
	 */
	private record Cell(double x, double y, double z, double worldX, double worldZ, double waterY, long tick) { }

	private record Snapshot(long updatedNanos, Cell[] cells, double capacity, double damping, double gravity) {
		/**
		 * Sentinel compared by identity; `applyLift` treats it as no lift.
		 */
		private static final Snapshot EMPTY = new Snapshot(0L, new Cell[0], 0.0, 0.0, 10.0);
	}
}
