/*
 * Turns helm input into forces on the ship that manages the helm block, taking the bow from the
 * block's facing. Each call first records the throttle and bow in ShipControlState, even for zero
 * input, then returns early if both inputs are zero. Otherwise it pushes through the dimension's
 * GameToPhysicsAdapter: without engines aboard, a force sized to reach the target velocity in one
 * tick; with rudder, a yaw torque sized to reach the target turn rate in one tick. The two static
 * fields hold the last logged input, shared by every helm, so a line is logged only when input
 * changes.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlock;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;
import org.valkyrienskies.mod.common.util.GameToPhysicsAdapter;

/**
 * Steers a VS2 ship from a {@link ShipHelmBlock}; the block's facing gives the bow direction.
 *
 * <p>Without engines aboard, throttle pushes the ship toward a target speed along the bow. The rudder
 * pushes toward a target yaw rate.
 */
final class VsHelmDrive {
	private static final Logger LOG = LoggerFactory.getLogger("aw_addon");
	private static final double TICKS_PER_SECOND = 20.0;
	private static float loggedThrottle;
	private static float loggedRudder;

	private VsHelmDrive() {
	}

	static void drive(ServerLevel level, BlockPos helmPos, float throttle, float rudder) {
		LoadedServerShip managed = VSGameUtilsKt.getLoadedShipManagingPos(level, helmPos);
		Vector3d bow = helmForward(level, helmPos);
		// This write happens before the zero-input return, so a released helm is recorded too.
		if (managed != null) ShipControlState.writeHelm(managed.getId(), level.m_46467_(), throttle, bow.x, bow.z);
		if (throttle == 0.0F && rudder == 0.0F) {
			// Resetting means the next non-zero input always logs.
			loggedThrottle = 0;
			loggedRudder = 0;
			return;
		}
		LoadedServerShip ship = VSGameUtilsKt.getLoadedShipManagingPos(level, helmPos);
		if (ship == null) {
			// Logs only when input changes, so a helm with no ship does not log every tick.
			if (loggedThrottle != throttle || loggedRudder != rudder) {
				loggedThrottle = throttle;
				loggedRudder = rudder;
				LOG.info("[ship helm] input {} / {} but no ship manages {}", throttle, rudder, helmPos);
			}
			return;
		}
		GameToPhysicsAdapter adapter = ValkyrienSkiesMod.getOrCreateGTPA(VSGameUtilsKt.getDimensionId(level));
		long shipId = ship.getId();
		// Rounded only for logging, to steps of 0.1 and 0.05; a throttle of 0.73 logs as 0.7.
		float logThrottle = Math.round(throttle * 10f) / 10f;
		float logRudder = Math.round(rudder * 20f) / 20f;
		if (logThrottle != loggedThrottle || logRudder != loggedRudder) {
			loggedThrottle = logThrottle;
			loggedRudder = logRudder;
			LOG.info("[ship helm] driving ship {} at throttle {} rudder {}", shipId, logThrottle, logRudder);
		}

		Vector3d forward = ship.getTransform().getShipToWorldRotation()
				.transform(bow, new Vector3d());

		boolean enginesAboard = ShipControlState.hasEngines(shipId, level.m_46467_());
		// With engines aboard, throttle adds no force here.
		if (throttle != 0.0F && !enginesAboard) {
			// Negative throttle uses the reverse speed and keeps its sign: -0.5 with a reverse
			// speed of 4 targets -2, moving stern first.
			double target = throttle > 0.0F
					? throttle * WorldWarConfig.helmForwardSpeed()
					: throttle * WorldWarConfig.helmReverseSpeed();
			Vector3d targetVelocity = forward.mul(target, new Vector3d());
			Vector3d current = new Vector3d(ship.getVelocity());
			Vector3d delta = targetVelocity.sub(current, new Vector3d());
			double mass = Math.max(1.0, ship.getInertiaData().getShipMass());
			// Mass × velocity gap × 20 is the force that closes the whole gap, sideways and
			// vertical parts included, in one 1/20 s tick; the mass floor of 1 stops a zero mass
			// from cancelling the force.
			adapter.applyInvariantForce(shipId, delta.mul(mass * TICKS_PER_SECOND));
		}

		if (rudder != 0.0F) {
			// Rudder input is opposite in sign to VS yaw.
			double targetYawRate = -rudder * WorldWarConfig.helmTurnRate();
			double yawRate = ship.getAngularVelocity().y();
			double deltaRate = targetYawRate - yawRate;
			// m11 is the inertia about the Y axis, the only axis this torque acts on.
			double inertia = ship.getInertiaData().getMomentOfInertiaTensor().m11();
			adapter.applyInvariantTorque(shipId, new Vector3d(0, deltaRate * inertia * TICKS_PER_SECOND, 0));
		}
	}

	/** Horizontal direction the helm's bow points: opposite to the block's facing. */
	private static Vector3d helmForward(ServerLevel level, BlockPos helmPos) {
		BlockState state = level.m_8055_(helmPos);
		if (!(state.m_60734_() instanceof ShipHelmBlock)) {
			// Any block other than a helm falls back to a bow of -Z.
			return new Vector3d(0, 0, -1);
		}
		Direction facing = state.m_61143_(ShipHelmBlock.FACING);
		// The facing's X and Z steps are negated, so a facing with X step 1 gives a bow of (-1, 0,
		// 0).
		return new Vector3d(-facing.m_122429_(), 0, -facing.m_122431_());
	}

	/** Bow azimuth in degrees (0 = +Z). */
	static double shipBearing(ServerLevel level, BlockPos helmPos) {
		LoadedServerShip ship = VSGameUtilsKt.getLoadedShipManagingPos(level, helmPos);
		if (ship == null) {
			// With no managing ship the bearing is 0.
			return 0.0;
		}
		Vector3d forward = ship.getTransform().getShipToWorldRotation()
				.transform(helmForward(level, helmPos), new Vector3d());
		// A bow along +Z gives 0 and one along -X gives 90.
		return Math.toDegrees(Math.atan2(-forward.x(), forward.z()));
	}
}
