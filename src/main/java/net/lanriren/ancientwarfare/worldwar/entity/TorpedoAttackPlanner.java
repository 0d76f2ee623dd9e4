/*
 * Plans torpedo attack runs on the server: for a target and a run direction it works out where the
 * torpedo enters the water, where the aircraft releases it, and where the flight approaches and
 * leaves, then tests each piece against the loaded world. Search tries one heading and water
 * distance per advance call, and evaluateRoute or manualLane build the route and run the water,
 * flight and drop checks in that order, stopping at the first failure. Each failure carries a
 * stage, and the furthest stage reached decides which message is reported. refine re-aims an
 * existing route at the target's predicted position, and releaseEntry simulates an actual drop.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;

/**
 * Server-side torpedo release search. Every candidate must expose a clear water
 * corridor to the target, clear approach and egress flight corridors, and a
 * clear ballistic drop from the release point to the water surface.
 */
public final class TorpedoAttackPlanner {
	/**
	 * Torpedo spawn height above the release point; added to the configured release height, it
	 * gives the fall height passed to fallTime.
	 */
	private static final double RELEASE_OFFSET_Y = 0.575;
	/**
	 * Negative, so the simulated torpedo starts 0.15625 blocks behind the release point along the
	 * run.
	 */
	private static final double RELEASE_OFFSET_FORWARD = -0.15625;
	/**
	 * Downward speed per tick given to the torpedo at release, before gravity acts.
	 */
	private static final double INITIAL_VERTICAL_SPEED = -0.15;
	/**
	 * Horizontal speed per tick of the dropped torpedo; refine also divides the plane's remaining
	 * distance to release by it.
	 */
	public static final double RUN_SPEED = 0.6;
	/**
	 * Length of the straight run-in before release; the approach point sits this far behind
	 * release and 25 blocks higher.
	 */
	private static final double RUN_IN = 120.0;
	/**
	 * Headings tried per lane: straight on, then alternately +20, -20, +40, -40 degrees and so on
	 * to -160, ending at +180.
	 */
	private static final int ANGLE_COUNT = 18;

	/**
	 * Why a candidate was rejected. stage orders the checks: a higher stage means the candidate
	 * got further before failing, and callers keep the highest one so the message shows the
	 * furthest progress. NONE and RANGE share stage 0.
	 */
	private enum Failure {
		NONE(0, ""),
		RANGE(0, "鱼雷保险距离与航程不足"),
		NO_WATER(1, "候选入水点没有水面"),
		ENTRY_UNLOADED(1, "候选入水区块未加载"),
		WATER_BLOCKED(2, "水道深度不足或存在障碍"),
		WATER_UNLOADED(2, "鱼雷水道区块未加载"),
		TARGET_BLOCKED(3, "目标附近没有连续可航水道"),
		FLIGHT_BLOCKED(4, "水道可用，空中进场或脱离路线受阻"),
		FLIGHT_UNLOADED(4, "水道可用，空中航线区块未加载"),
		DROP_BLOCKED(5, "水道可用，鱼雷下落路线受阻"),
		DROP_UNLOADED(5, "水道可用，鱼雷下落区块未加载");

		private final int stage;
		private final String message;

		Failure(int stage, String message) {
			this.stage = stage;
			this.message = message;
		}
	}

	/**
	 * Outcome of one candidate: a route with NONE, or no route with the reason it failed.
	 */
	private record Attempt(@Nullable Route route, Failure failure) {
		private static Attempt failed(Failure reason) {
			return new Attempt(null, reason);
		}
	}

	/**
	 * Result of planManualRoute; failureMessage is the empty NONE message when a route was found.
	 */
	public record ManualPlan(@Nullable Route route, String failureMessage) {
	}

	/**
	 * A planned run. direction is a unit horizontal vector toward target; approach and egress lie
	 * 120 blocks before and 64 blocks after release, both 25 blocks above it; sharedLane marks a
	 * route found after the requested lane offset was dropped.
	 */
	public record Route(Vec3 target, Vec3 waterEntry, Vec3 release,
			Vec3 approach, Vec3 egress, Vec3 direction, double waterY,
			boolean sharedLane) {
		public float yaw() {
			return yawOf(direction);
		}

		/**
		 * Signed distance of a point past the release point along the run; it is negative while
		 * the plane is still short of release, which refine uses as the remaining run-in.
		 */
		public double along(Vec3 at) {
			return at.m_82546_(release).m_82526_(direction);
		}

		/**
		 * Signed sideways offset from the run line, measured along the same perpendicular (z, 0,
		 * -x) used for lane offsets: with direction (0,0,1), a point 3 blocks toward +X gives 3.
		 */
		public double cross(Vec3 at) {
			Vec3 delta = at.m_82546_(release);
			return delta.f_82479_ * direction.f_82481_ - delta.f_82481_ * direction.f_82479_;
		}
	}

	/** Incremental search state; each advance call evaluates a single candidate. */
	public static final class Search {
		private final Vec3 target;
		private final Vec3 targetVelocity;
		private final float heading;
		/**
		 * Sideways offset of the water entry, clamped to 30 blocks either way; a nonzero lane gets
		 * a second pass at offset 0.
		 */
		private final double lane;
		private final double[] distances;
		/**
		 * Index of the next candidate; it encodes pass, heading and distance.
		 */
		private int candidate;
		private boolean complete;
		/**
		 * Starts at RANGE so that an empty distance list, or candidates that all fail at stage 0,
		 * still report the range message.
		 */
		private Failure failure = Failure.RANGE;
		@Nullable
		private Route result;

		public Search(Vec3 target, Vec3 velocity, float preferredHeading,
				Vec3 aircraft, double lane) {
			this.target = target;
			// Only the horizontal part of the target's velocity is used to lead the intercept.
			this.targetVelocity = horizontal(velocity);
			// A non-finite preferred heading falls back to the yaw from the aircraft toward the
			// target.
			this.heading = Float.isFinite(preferredHeading)
					? preferredHeading : yawOf(target.m_82546_(aircraft));
			this.lane = Mth.m_14008_(lane, -30.0, 30.0);
			this.distances = searchDistances();
		}

		/**
		 * Evaluates exactly one candidate per call and stops at the first route found. Candidates
		 * run in order of pass, then heading, then distance, so every distance is tried at one
		 * heading before the next heading. With 12 distances, candidate 30 is pass 0, heading
		 * index 2 (-20 degrees), distance index 6.
		 */
		public void advance(ServerLevel level, Entity plane) {
			if (complete) {
				return;
			}
			// No usable distance means the arming distance is beyond the range; the search ends at
			// once with the RANGE message.
			if (distances.length == 0) {
				complete = true;
				return;
			}
			int perLane = ANGLE_COUNT * distances.length;
			int pass = candidate / perLane;
			int local = candidate++ % perLane;
			int angle = local / distances.length;
			int distanceIndex = local % distances.length;
			// Maps a heading index to its offset: index 3 gives ((3+1)/2)*20 = 40, positive
			// because it is odd; index 4 gives 40, negative.
			double degrees = angle == 0 ? 0.0
					: ((angle + 1) / 2) * 20.0 * ((angle & 1) == 1 ? 1 : -1);
			// The second pass drops the lane offset and flags the route as shared.
			Attempt attempt = candidate(level, plane, target, targetVelocity,
					(float) (heading + degrees), distances[distanceIndex],
					pass == 0 ? lane : 0.0, pass > 0);
			// result is overwritten on each call, but the completion test below stops the search
			// as soon as it is non-null.
			result = attempt.route();
			// Strictly greater, so the first failure seen at each stage is the one kept.
			if (attempt.failure().stage > failure.stage) {
				failure = attempt.failure();
			}
			// A lane smaller than 0.1 blocks either way gets only the first pass; otherwise both
			// passes run.
			if (result != null || candidate >= (Math.abs(lane) < 0.1 ? perLane : perLane * 2)) {
				complete = true;
			}
		}

		public boolean complete() {
			return complete;
		}

		/**
		 * Null until a route is found, and still null if the search completes without one.
		 */
		@Nullable
		public Route result() {
			return result;
		}

		/**
		 * This remains the furthest failure even after a route is found, because NONE has stage 0
		 * and never replaces it.
		 */
		public String failureMessage() {
			return failure.message;
		}
	}

	/**
	 * Water run lengths to try, from 4 blocks past the arming distance to 1 block short of maximum
	 * range. The step is chosen from the current value: 4 below 32, 8 below 64, otherwise 16, and
	 * the maximum is always appended. With arming distance 12 and range 100 this gives 16, 20, 24,
	 * 28, 32, 40, 48, 56, 64, 80, 96 and 99.
	 */
	private static double[] searchDistances() {
		double minimum = TorpedoEntity.armingDistance() + 4.0;
		double maximum = TorpedoEntity.maximumRange() - 1.0;
		if (maximum < minimum) {
			return new double[0];
		}
		List<Double> values = new ArrayList<>();
		// The 0.001 margin keeps a value within rounding of the maximum from duplicating the
		// appended maximum.
		for (double distance = minimum; distance < maximum - 0.001;
				distance += distance < 32.0 ? 4.0 : distance < 64.0 ? 8.0 : 16.0) {
			values.add(distance);
		}
		values.add(maximum);
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * Leads the target by the estimated ticks until the torpedo arrives, then places the water
	 * entry distance blocks back along the heading and lane blocks to the side. Flight time is the
	 * horizontal distance to a point 120 blocks behind the run divided by 0.62, plus 200, capped
	 * at 420 ticks. For example, 124 blocks gives 124/0.62 + 200 = 400. The total lead is capped
	 * at 600 ticks.
	 */
	private static Attempt candidate(ServerLevel level, Entity plane, Vec3 target,
			Vec3 velocity, float heading, double distance, double lane, boolean shared) {
		Vec3 direction = direction(heading);
		Vec3 side = new Vec3(direction.f_82481_, 0.0, -direction.f_82479_);
		Vec3 initialRunIn = target.m_82546_(direction.m_82490_(distance + RUN_IN));
		double estimatedApproach = Math.min(420.0,
				horizontalDistance(plane.m_20182_(), initialRunIn) / 0.62 + 200.0);
		Vec3 intercept = target.m_82549_(velocity.m_82490_(Math.min(600.0,
				estimatedApproach + distance / TorpedoEntity.waterSpeed())));
		// With a lane offset, the direction that evaluateRoute derives from entry to intercept is
		// slightly turned from heading.
		Vec3 nominalEntry = intercept.m_82546_(direction.m_82490_(distance)).m_82549_(side.m_82490_(lane));
		return evaluateRoute(level, plane, intercept, nominalEntry, shared);
	}

	/** Reuses the previous route's direction and water distance while moving the aim point. */
	@Nullable
	public static Route refine(ServerLevel level, Entity plane, Route previous,
			Vec3 target, Vec3 velocity, boolean finalLeg) {
		// The water run keeps its previous length and direction; only the aim point moves with the
		// target.
		double distance = horizontalDistance(previous.waterEntry(), previous.target());
		// On the final leg, the remaining flight is the plane's distance short of release at
		// RUN_SPEED, so 30 blocks short gives 50 ticks. Earlier legs use the search's
		// distance/0.62 + 200 estimate, measured to the approach point.
		double flightTicks = finalLeg
				? Math.max(0.0, -previous.along(plane.m_20182_())) / RUN_SPEED
				: horizontalDistance(plane.m_20182_(), previous.approach())
						/ 0.62 + 200.0;
		// The lead also counts the torpedo's fall and water run, capped at 700 ticks.
		double airborneTicks = fallTime(
				WorldWarConfig.torpedoReleaseHeight() + RELEASE_OFFSET_Y);
		Vec3 intercept = target.m_82549_(velocity.m_82490_(Math.min(700.0,
				flightTicks + airborneTicks + distance / TorpedoEntity.waterSpeed())));
		// No lane offset is applied, so the derived direction is unchanged; a failed refinement
		// returns null without a reason.
		Vec3 entry = intercept.m_82546_(previous.direction().m_82490_(distance));
		return evaluateRoute(level, plane, intercept, entry, previous.sharedLane()).route();
	}

	@Nullable
	public static Route manualRoute(ServerLevel level, Entity plane, Vec3 requested,
			float heading, double lane) {
		return planManualRoute(level, plane, requested, heading, lane).route();
	}

	public static ManualPlan planManualRoute(ServerLevel level, Entity plane,
			Vec3 requested, float heading, double lane) {
		// A missing or non-finite aim point or heading yields no route and the waiting message,
		// without reading the world.
		if (requested == null || !Double.isFinite(requested.f_82479_)
				|| !Double.isFinite(requested.f_82481_) || !Float.isFinite(heading)) {
			return new ManualPlan(null, "等待司令部指定投雷点与方向");
		}
		Attempt attempt = manualLane(level, plane, requested, heading, lane, false);
		// When the offset lane fails, the centre lane is tried as a shared route. It replaces the
		// first result if it succeeds or fails at the same or a later stage, so the message shows
		// the furthest progress.
		if (attempt.route() == null && Math.abs(lane) > 0.1) {
			Attempt shared = manualLane(level, plane, requested, heading, 0.0, true);
			if (shared.route() != null || shared.failure().stage
					>= attempt.failure().stage) {
				attempt = shared;
			}
		}
		return new ManualPlan(attempt.route(), attempt.failure().message);
	}

	/**
	 * Builds a route whose water entry is the requested point moved lane blocks sideways, running
	 * along heading. The water run that is checked and stored as target is only the armed leg: 4
	 * blocks past the arming distance, or the maximum range less 1 if that is shorter.
	 */
	private static Attempt manualLane(ServerLevel level, Entity plane, Vec3 requested,
			float heading, double lane, boolean shared) {
		Vec3 direction = direction(heading);
		Vec3 side = new Vec3(direction.f_82481_, 0.0, -direction.f_82479_);
		double x = requested.f_82479_ + side.f_82479_ * lane;
		double z = requested.f_82481_ + side.f_82481_ * lane;
		// The entry column must be loaded before its water surface is looked up.
		if (!level.m_46805_(BlockPos.m_274561_(x, requested.f_82480_, z))) {
			return Attempt.failed(Failure.ENTRY_UNLOADED);
		}
		double waterY = waterSurface(level, x, z);
		if (!Double.isFinite(waterY)) {
			return Attempt.failed(Failure.NO_WATER);
		}
		Vec3 entry = new Vec3(x, waterY, z);
		double armedLeg = Math.min(TorpedoEntity.maximumRange() - 1.0,
				TorpedoEntity.armingDistance() + 4.0);
		Failure check = checkWaterCorridor(level, plane, entry,
				entry.m_82549_(direction.m_82490_(armedLeg)), waterY, direction);
		if (check != Failure.NONE) {
			return Attempt.failed(check);
		}
		double fallTime = fallTime(WorldWarConfig.torpedoReleaseHeight() + RELEASE_OFFSET_Y);
		// Release is placed so the torpedo lands on entry. It spawns RELEASE_OFFSET_FORWARD from
		// release and drifts RUN_SPEED per tick for fallTime ticks, so release lies 0.6 * fallTime
		// - 0.15625 blocks before entry.
		Vec3 release = entry.m_82546_(direction.m_82490_(
				RUN_SPEED * fallTime + RELEASE_OFFSET_FORWARD));
		// The height is set from the water surface, so release sits torpedoReleaseHeight above the
		// water whatever y was requested.
		release = new Vec3(release.f_82479_, waterY + WorldWarConfig.torpedoReleaseHeight(), release.f_82481_);
		Vec3 approach = release.m_82546_(direction.m_82490_(RUN_IN)).m_82520_(0.0, 25.0, 0.0);
		Vec3 egress = release.m_82549_(direction.m_82490_(64.0)).m_82520_(0.0, 25.0, 0.0);
		// Egress is checked only after the approach leg is clear.
		check = checkFlightCorridor(level, plane, approach, release, direction);
		if (check == Failure.NONE) {
			check = checkFlightCorridor(level, plane, release, egress, direction);
		}
		if (check != Failure.NONE) {
			return Attempt.failed(check);
		}
		// Initial torpedo velocity matches the start speed that fallTime assumes, so the simulated
		// drop lands where release placement expects.
		Vec3 riv = direction.m_82490_(RUN_SPEED)
				.m_82520_(0.0, INITIAL_VERTICAL_SPEED, 0.0);
		// The drop is simulated from the torpedo's spawn point, not from release itself.
		check = checkBallistic(level, plane,
				release.m_82549_(direction.m_82490_(RELEASE_OFFSET_FORWARD))
						.m_82520_(0.0, RELEASE_OFFSET_Y, 0.0),
				riv, waterY, direction);
		if (check != Failure.NONE) {
			return Attempt.failed(check);
		}
		// The stored target is the end of the armed leg, not a separate aim point.
		return new Attempt(new Route(entry.m_82549_(direction.m_82490_(armedLeg)), entry,
				release, approach, egress, direction, waterY, shared), Failure.NONE);
	}

	/**
	 * Turns an intercept and a water entry into a full route and runs the checks in stage order
	 * (water, flight, drop), so the failure returned reflects how far the candidate got.
	 */
	private static Attempt evaluateRoute(ServerLevel level, Entity plane, Vec3 intercept,
			Vec3 nominalEntry, boolean shared) {
		// The loaded check comes first, because waterSurface and later checks read the world
		// around the entry.
		if (!level.m_46805_(BlockPos.m_274446_(nominalEntry))) {
			return Attempt.failed(Failure.ENTRY_UNLOADED);
		}
		double waterY = waterSurface(level, nominalEntry.f_82479_, nominalEntry.f_82481_);
		if (!Double.isFinite(waterY)) {
			return Attempt.failed(Failure.NO_WATER);
		}
		// Height differences are ignored so direction stays a horizontal unit vector.
		Vec3 direction = horizontal(intercept.m_82546_(nominalEntry)).m_82541_();
		double fallTime = fallTime(WorldWarConfig.torpedoReleaseHeight() + RELEASE_OFFSET_Y);
		// Same landing placement as manualLane; for example, a 10-tick fall puts release 0.6*10 -
		// 0.15625 = 5.84375 blocks before entry.
		Vec3 release = nominalEntry.m_82546_(direction.m_82490_(
				RUN_SPEED * fallTime + RELEASE_OFFSET_FORWARD));
		release = new Vec3(release.f_82479_, waterY + WorldWarConfig.torpedoReleaseHeight(), release.f_82481_);
		Vec3 approach = release.m_82546_(direction.m_82490_(RUN_IN)).m_82520_(0.0, 25.0, 0.0);
		Vec3 egress = release.m_82549_(direction.m_82490_(64.0)).m_82520_(0.0, 25.0, 0.0);

		// The whole water run up to the intercept is checked, unlike manualLane's armed leg.
		Failure check = checkWaterCorridor(level, plane, nominalEntry, intercept,
				waterY, direction);
		if (check != Failure.NONE) {
			return Attempt.failed(check);
		}
		check = checkFlightCorridor(level, plane, approach, release, direction);
		if (check == Failure.NONE) {
			check = checkFlightCorridor(level, plane, release, egress, direction);
		}
		if (check != Failure.NONE) {
			return Attempt.failed(check);
		}
		Vec3 riv = direction.m_82490_(RUN_SPEED)
				.m_82520_(0.0, INITIAL_VERTICAL_SPEED, 0.0);
		check = checkBallistic(level, plane,
				release.m_82549_(direction.m_82490_(RELEASE_OFFSET_FORWARD))
						.m_82520_(0.0, RELEASE_OFFSET_Y, 0.0),
				riv, waterY, direction);
		if (check != Failure.NONE) {
			return Attempt.failed(check);
		}
		// The stored entry takes the water surface height, and the target is the intercept.
		return new Attempt(new Route(intercept, new Vec3(nominalEntry.f_82479_, waterY, nominalEntry.f_82481_),
				release, approach, egress, direction, waterY, shared), Failure.NONE);
	}

	/**
	 * Simulates a dropped torpedo until it first meets the water surface and returns
	 * that point, or null if the fall or the hull at the entry point is obstructed.
	 */
	@Nullable
	public static Vec3 releaseEntry(ServerLevel level, Entity plane,
			Vec3 origin, Vec3 velocity) {
		// A horizontal speed below 0.1 per tick, or no horizontal direction at all, gives null.
		Vec3 direction = horizontal(velocity).m_82541_();
		if (direction.m_82556_() < 0.9 || horizontal(velocity).m_82553_() < 0.1) {
			return null;
		}
		Vec3 at = origin;
		Vec3 motion = velocity;
		// Steps the fall for at most 45 ticks, using the water surface of the column under each
		// next position.
		for (int tick = 0; tick < 45; tick++) {
			Vec3 next = at.m_82549_(motion);
			// The segment, widened 1.15 sideways and 0.2 vertically, must lie in loaded chunks.
			if (!loaded(level, new AABB(at, next).m_82377_(1.15, 0.2, 1.15))) {
				return null;
			}
			double y = waterSurface(level, next.f_82479_, next.f_82481_);
			// The tick crosses the surface when it starts at or above it and ends at or below it.
			// fraction locates the crossing: falling from y 64.4 to 63.8 over a surface at 64.0
			// gives 0.4 / 0.6, two thirds of the way.
			if (Double.isFinite(y) && next.f_82480_ <= y && at.f_82480_ >= y) {
				double fraction = (at.f_82480_ - y) / Math.max(0.0001, at.f_82480_ - next.f_82480_);
				Vec3 entry = at.m_165921_(next, Mth.m_14008_(fraction, 0.0, 1.0));
				// The entry is accepted only if a full hull sweep of the same drop is clear and
				// the hull fits in water 0.6 below the entry.
				return ballisticClear(level, plane, origin, velocity, y, direction)
						&& waterHull(level, plane, entry.m_82520_(0.0, -0.6, 0.0), direction) ? entry : null;
			}
			// Any block collision along the segment, widened by 0.3, ends the search with null.
			if (level.m_186434_(plane, new AABB(at, next).m_82400_(0.3)).iterator().hasNext()) {
				return null;
			}
			at = next;
			// Gravity is applied after moving, the same order as checkBallistic and fallTime.
			motion = motion.m_82520_(0.0, -TorpedoEntity.AIR_GRAVITY, 0.0);
		}
		return null;
	}

	/**
	 * Boolean form of the water check, for callers that do not need the reason.
	 */
	public static boolean waterCorridor(ServerLevel level, Entity plane, Vec3 entry,
			Vec3 target, double waterY, Vec3 direction) {
		return checkWaterCorridor(level, plane, entry, target, waterY, direction) == Failure.NONE;
	}

	/**
	 * Walks the torpedo hull from entry to target, 0.6 below the surface, with samples at most 0.7
	 * blocks apart. A run shorter than the arming distance plus 2, or longer than the maximum
	 * range less 1, fails as RANGE.
	 */
	private static Failure checkWaterCorridor(ServerLevel level, Entity plane, Vec3 entry,
			Vec3 target, double waterY, Vec3 direction) {
		double distance = horizontalDistance(entry, target);
		if (distance < TorpedoEntity.armingDistance() + 2.0
				|| distance > TorpedoEntity.maximumRange() - 1.0) {
			return Failure.RANGE;
		}
		int steps = Math.max(1, Mth.m_14165_(distance / 0.7));
		for (int step = 0; step <= steps; step++) {
			Vec3 at = entry.m_165921_(target, (double) step / steps);
			Vec3 submerged = new Vec3(at.f_82479_,
					waterY - 0.6, at.f_82481_);
			Failure check = checkWaterHull(level, plane, submerged, direction);
			// A blocked sample within the last 3 blocks counts as TARGET_BLOCKED, a later stage.
			// With distance 35 there are 50 steps: step 46 leaves 2.8 blocks and is target
			// blocked, while step 45 leaves 3.5 and is water blocked.
			if (check == Failure.WATER_BLOCKED
					&& distance * (1.0 - (double) step / steps) <= 3.0) {
				return Failure.TARGET_BLOCKED;
			}
			if (check != Failure.NONE) {
				return check;
			}
		}
		return Failure.NONE;
	}

	private static boolean waterHull(ServerLevel level, Entity plane, Vec3 point, Vec3 direction) {
		return checkWaterHull(level, plane, point, direction) == Failure.NONE;
	}

	/**
	 * Tests whether the torpedo hull, centred on point and turned to direction, sits fully in
	 * water. The box is the exact bounds of the turned hull, so for direction (0,0,1) hx is
	 * HALF_WIDTH and hz is HALF_LENGTH.
	 */
	private static Failure checkWaterHull(ServerLevel level, Entity plane, Vec3 point, Vec3 direction) {
		double hx = Math.abs(direction.f_82479_) * TorpedoEntity.HALF_LENGTH
				+ Math.abs(direction.f_82481_) * TorpedoEntity.HALF_WIDTH;
		double hz = Math.abs(direction.f_82481_) * TorpedoEntity.HALF_LENGTH
				+ Math.abs(direction.f_82479_) * TorpedoEntity.HALF_WIDTH;
		double halfHeight = TorpedoEntity.HALF_HEIGHT;
		AABB box = new AABB(point.f_82479_ - hx, point.f_82480_ - halfHeight, point.f_82481_ - hz,
				point.f_82479_ + hx, point.f_82480_ + halfHeight, point.f_82481_ + hz);
		if (!loaded(level, box)) {
			return Failure.WATER_UNLOADED;
		}
		// Upper bounds are nudged down by 1e-6 so a box ending exactly on a block edge does not
		// pull in the next block.
		for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_),
				Mth.m_14107_(box.f_82290_), Mth.m_14107_(box.f_82291_ - 1.0e-6),
				Mth.m_14107_(box.f_82292_ - 1.0e-6), Mth.m_14107_(box.f_82293_ - 1.0e-6))) {
			FluidState fluid = level.m_6425_(pos);
			// every block the hull touches must be water filled up to the hull's top
			if (!fluid.m_205070_(FluidTags.f_13131_)
					|| pos.m_123342_() + fluid.m_76155_(level, pos)
							< Math.min(box.f_82292_, pos.m_123342_() + 1.0) - 1.0e-6) {
				return Failure.WATER_BLOCKED;
			}
		}
		// Water alone is not enough: any block collision shape inside the box also blocks.
		return level.m_186434_(plane, box).iterator().hasNext() ? Failure.WATER_BLOCKED : Failure.NONE;
	}

	/**
	 * Boolean form of the flight check.
	 */
	public static boolean flightCorridor(ServerLevel level, Entity plane, Vec3 start, Vec3 end, Vec3 direction) {
		return checkFlightCorridor(level, plane, start, end, direction) == Failure.NONE;
	}

	/**
	 * Sweeps the aircraft's box from start to end with samples at most 2 blocks apart. The box
	 * reaches 2.96 to each side of the path and 2.22 along it, plus 0.2, and from 0.2 below to
	 * 2.35 above. Any liquid in it counts as blocked, including water just under the path. A
	 * 120-block approach climbing 25 is 122.6 long: 62 steps, 63 samples.
	 */
	private static Failure checkFlightCorridor(ServerLevel level, Entity plane, Vec3 start, Vec3 end, Vec3 direction) {
		int steps = Math.max(1, Mth.m_14165_(start.m_82554_(end) / 2.0));
		for (int step = 0; step <= steps; step++) {
			Vec3 at = start.m_165921_(end, (double) step / steps);
			double hx = Math.abs(direction.f_82481_) * 2.96
					+ Math.abs(direction.f_82479_) * 2.22;
			double hz = Math.abs(direction.f_82479_) * 2.96
					+ Math.abs(direction.f_82481_) * 2.22;
			AABB hull = new AABB(at.f_82479_ - hx - 0.2, at.f_82480_ - 0.2, at.f_82481_ - hz - 0.2,
					at.f_82479_ + hx + 0.2, at.f_82480_ + 2.35,
					at.f_82481_ + hz + 0.2);
			if (!loaded(level, hull)) {
				return Failure.FLIGHT_UNLOADED;
			}
			if (level.m_46855_(hull)
					|| level.m_186434_(plane, hull).iterator().hasNext()) {
				return Failure.FLIGHT_BLOCKED;
			}
		}
		return Failure.NONE;
	}

	private static boolean ballisticClear(ServerLevel level, Entity plane, Vec3 origin,
			Vec3 velocity, double waterY, Vec3 direction) {
		return checkBallistic(level, plane, origin, velocity, waterY, direction) == Failure.NONE;
	}

	/**
	 * Sweeps the torpedo hull along its drop for at most 50 ticks. Reaching waterY clear returns
	 * NONE; a block collision, or still falling after 50 ticks, returns DROP_BLOCKED.
	 */
	private static Failure checkBallistic(ServerLevel level, Entity plane, Vec3 origin,
			Vec3 velocity, double waterY, Vec3 direction) {
		Vec3 at = origin;
		Vec3 motion = velocity;
		double hx = Math.abs(direction.f_82479_) * TorpedoEntity.HALF_LENGTH
				+ Math.abs(direction.f_82481_) * TorpedoEntity.HALF_WIDTH;
		double hz = Math.abs(direction.f_82481_) * TorpedoEntity.HALF_LENGTH
				+ Math.abs(direction.f_82479_) * TorpedoEntity.HALF_WIDTH;
		for (int tick = 0; tick < 50; tick++) {
			Vec3 next = at.m_82549_(motion);
			// The last step is cut at the surface plane so the sweep never checks below the water.
			if (next.f_82480_ <= waterY) {
				next = at.m_165921_(next, Mth.m_14008_((at.f_82480_ - waterY)
						/ Math.max(0.0001, at.f_82480_ - next.f_82480_), 0.0, 1.0));
			}
			double horizontalSpeed = Math.sqrt(motion.f_82479_ * motion.f_82479_
					+ motion.f_82481_ * motion.f_82481_);
			// The hull is treated as pitched along its motion, so its vertical half-extent grows
			// from HALF_HEIGHT toward HALF_LENGTH as the fall steepens. On the first tick, motion
			// of 0.6 forward and 0.15 down gives a sine of about 0.24 and a cosine of about 0.97.
			double pitchSin = Math.abs(motion.f_82480_) / Math.max(0.0001, motion.m_82553_());
			double pitchCos = horizontalSpeed / Math.max(0.0001, motion.m_82553_());
			double halfHeight = pitchSin * TorpedoEntity.HALF_LENGTH
					+ pitchCos * TorpedoEntity.HALF_HEIGHT;
			AABB swept = new AABB(at, next).m_82377_(hx, halfHeight, hz);
			if (!loaded(level, swept)) {
				return Failure.DROP_UNLOADED;
			}
			if (level.m_186434_(plane, swept).iterator().hasNext()) {
				return Failure.DROP_BLOCKED;
			}
			// The tolerance accepts the clipped position lying exactly on the surface.
			if (next.f_82480_ <= waterY + 0.0001) {
				return Failure.NONE;
			}
			at = next;
			motion = motion.m_82520_(0.0, -TorpedoEntity.AIR_GRAVITY, 0.0);
		}
		return Failure.DROP_BLOCKED;
	}

	/**
	 * Returns a column's water surface as a block y plus the fluid height inside that block, or
	 * NaN when the column is unloaded or no water is found. It scans down from 2 above each of
	 * three heightmaps in turn, covering 31 blocks per heightmap within build limits, and returns
	 * the first water block met.
	 */
	public static double waterSurface(ServerLevel level, double x, double z) {
		BlockPos column = BlockPos.m_274561_(x, level.m_141937_(), z);
		if (!level.m_46805_(column)) {
			return Double.NaN;
		}
		int xPos = column.m_123341_();
		int zPos = column.m_123343_();
		int world = level.m_6924_(Heightmap.Types.WORLD_SURFACE, xPos, zPos);
		int motion = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, xPos, zPos);
		int ocean = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, xPos, zPos);
		int[] tops = {world, motion, ocean};
		for (int base : tops) {
			// A heightmap at or below the bottom of the world means an empty column and is
			// skipped; later heightmaps can reach water lying deeper under the surface.
			if (base <= level.m_141937_()) {
				continue;
			}
			for (int y = Math.min(level.m_151558_() - 1, base + 2);
					y >= Math.max(level.m_141937_(), base - 28); y--) {
				BlockPos water = new BlockPos(xPos, y, zPos);
				FluidState fluid = level.m_6425_(water);
				if (fluid.m_205070_(FluidTags.f_13131_)) {
					return y + fluid.m_76155_(level, water);
				}
			}
		}
		return Double.NaN;
	}

	/**
	 * Returns the ticks a torpedo released at INITIAL_VERTICAL_SPEED takes to fall height blocks,
	 * using checkBallistic's per-tick update. The last partial tick is interpolated linearly, so a
	 * height of 0.1 gives 0.1 / 0.15 = 0.67 ticks. After 60 ticks it returns 60 even if still
	 * falling.
	 */
	public static double fallTime(double height) {
		double y = height;
		double vy = INITIAL_VERTICAL_SPEED;
		double time = 0.0;
		for (int i = 0; i < 60; i++) {
			if (y + vy <= 0.0) {
				return time + y / -vy;
			}
			y += vy;
			vy -= TorpedoEntity.AIR_GRAVITY;
			time += 1.0;
		}
		return time;
	}

	/**
	 * True only if the box is inside the world border and every chunk its horizontal span touches
	 * is present. Chunk indices come from flooring and shifting by 4, so x from -3.5 to 20.2
	 * covers chunks -1 to 1.
	 */
	public static boolean loaded(ServerLevel level, AABB box) {
		if (!level.m_6857_().m_61935_(box)) {
			return false;
		}
		for (int x = Mth.m_14107_(box.f_82288_) >> 4; x <= Mth.m_14107_(box.f_82291_) >> 4; x++) {
			for (int z = Mth.m_14107_(box.f_82290_) >> 4; z <= Mth.m_14107_(box.f_82293_) >> 4; z++) {
				if (!level.m_7232_(x, z)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns a unit horizontal vector for a yaw in degrees: 0 faces +Z and 90 faces -X. yawOf is
	 * its inverse.
	 */
	public static Vec3 direction(float yaw) {
		double r = Math.toRadians(yaw);
		return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
	}

	public static Vec3 horizontal(Vec3 vector) {
		return new Vec3(vector.f_82479_, 0.0, vector.f_82481_);
	}

	public static double horizontalDistance(Vec3 a, Vec3 b) {
		return horizontal(a.m_82546_(b)).m_82553_();
	}

	public static float yawOf(Vec3 vector) {
		return (float) Math.toDegrees(Math.atan2(-vector.f_82479_, vector.f_82481_));
	}

	/**
	 * Not instantiable; all planning methods are static.
	 */
	private TorpedoAttackPlanner() {
	}
}
