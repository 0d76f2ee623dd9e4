/*
 * Keeps a Valkyrien Skies ship upright by applying a righting torque on each physics tick, using
 * parameters that the gyro blocks refresh from the game side. update and remove take a block
 * position and find the loaded ship that manages it. update registers the Controller attachment
 * type once, creates the ship's Controller if it has none, and records the block. Every record or
 * removal prunes old entries and publishes a new immutable Settings through a volatile field. The
 * physics callbacks read only that snapshot, never the gyro map, and do nothing when it is
 * disabled or more than two seconds old.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.VsCoreApi;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.api.ships.ShipPhysicsListener;
import org.valkyrienskies.core.api.world.PhysLevel;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;

/**
 * Server-side stabiliser attached to a ship's physics object.  It can be called more frequently than
 * Minecraft's 20 TPS tick without accumulating commands or becoming stale when gyroscopes unload.
 */
final class VsGyroPhysics {
	/**
	 * Set once registerAttachment has run; the method is synchronized, so concurrent first calls
	 * register only once.
	 */
	private static boolean registered;

	private VsGyroPhysics() {
	}

	private static synchronized void registerAttachment() {
		if (registered) {
			return;
		}
		VsCoreApi api = ValkyrienSkiesMod.getApi();
		api.registerAttachment(api.newAttachmentRegistrationBuilder(Controller.class)
				.key("aw_addon:ship_gyro")
				.useTransientSerializer()
				.build());
		registered = true;
	}

	/**
	 * Register or update a gyro block's contribution.  Precise block coordinates give each gyro its own
	 * expiry, independent of other gyros on the same ship.
	 */
	static void update(Level level, BlockPos pos) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		LoadedServerShip ship = VSGameUtilsKt.getLoadedShipManagingPos(serverLevel, pos);
		if (ship == null) {
			return;
		}
		// Registration has to happen before getOrPutAttachment can create a Controller of this
		// type.
		registerAttachment();
		Controller controller = ship.getOrPutAttachment(Controller.class, Controller::new);
		// Controller.update treats the first long as the block's map key and the second as the
		// current tick.
		controller.update(pos.m_121878_(), level.m_46467_());
	}

	static void remove(Level level, BlockPos pos) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		LoadedServerShip ship = VSGameUtilsKt.getLoadedShipManagingPos(serverLevel, pos);
		if (ship == null) {
			return;
		}
		// Removal never creates a Controller, so a ship that never had a gyro is left untouched.
		Controller controller = ship.getAttachment(Controller.class);
		if (controller != null) {
			controller.remove(pos.m_121878_(), level.m_46467_());
		}
	}

	public static final class Controller implements ShipPhysicsListener {
		/**
		 * Two seconds in nanoseconds: if publish has not run for that long, stabilise stops
		 * applying torque even though the last Settings is still stored.
		 */
		private static final long STALE_NANOS = 2_000_000_000L;

		/**
		 * Maps each gyro's block key to the last tick it reported.
		 */
		private final Map<Long, Long> gyros = new HashMap<>();
		private volatile Settings settings = Settings.DISABLED;

		private void update(long pos, long tick) {
			gyros.put(pos, tick);
			publish(tick);
		}

		private void remove(long pos, long tick) {
			gyros.remove(pos);
			publish(tick);
		}

		private void publish(long tick) {
			// Drops gyros last seen more than two ticks ago or stamped later than the current
			// tick; at tick 100 only entries stamped 98 to 100 survive.
			gyros.values().removeIf(lastSeen -> lastSeen < tick - 2 || lastSeen > tick);
			int count = gyros.size();
			if (count == 0) {
				settings = Settings.DISABLED;
				return;
			}
			// Several gyroscopes add authority with the square root of their count, capped.
			double authority = Math.min(4.0, Math.sqrt(count));
			// One gyro gives authority 1, so a righting setting of 0.1 gives 0.1 × 80 = 8; the
			// result never exceeds 16.
			double stiffness = Math.min(16.0, WorldWarConfig.gyroRighting() * 80.0 * authority);
			// Damping is never below critical damping for the chosen stiffness.
			double configuredDamping = -Math.log(Math.max(1.0E-4, 1.0 - WorldWarConfig.gyroDamping())) * 20.0;
			// With stiffness 8 the critical floor is 2 × √8 ≈ 5.66, so a weaker configured damping
			// is raised to that.
			double damping = Math.min(16.0, Math.max(configuredDamping * Math.sqrt(authority), 2.0 * Math.sqrt(stiffness)));
			double accelerationLimit = Math.min(4.0, WorldWarConfig.gyroRateLimit() * 20.0 * authority);
			// Cap the righting speed so recovery cannot spin the ship.
			double speedLimit = Math.min(0.6, 0.3 * Math.sqrt(authority));
			// The timestamp is what stabilise compares against STALE_NANOS.
			settings = new Settings(System.nanoTime(), stiffness, damping, accelerationLimit, speedLimit);
		}

		@Override
		public void physTick(PhysShip physShip, PhysLevel physLevel) {
			stabilise(physShip);
		}

		/**
		 * Same behaviour as the annotated overload; deltaTime is ignored.
		 */
		public void physTick(PhysShip physShip, PhysLevel physLevel, double deltaTime) {
			stabilise(physShip);
		}

		private void stabilise(PhysShip physShip) {
			// The volatile field is read once, so every value below comes from the same publish.
			Settings snapshot = settings;
			if (physShip.isStatic() || snapshot == Settings.DISABLED ||
					System.nanoTime() - snapshot.updatedNanos() > STALE_NANOS) {
				return;
			}
			Quaterniondc rotation = physShip.getTransform().getShipToWorldRotation();
			Vector3d ship = rotation.transform(new Vector3d(0, 1, 0));
			// This is the cross product of the ship's up vector with world up; it is the axis that
			// turns the ship back upright, and its length is the sine of the tilt.
			Vector3d axis = new Vector3d(-ship.z, 0, ship.x);
			double sine = axis.length();
			// The clamp keeps rounding error from pushing the cosine outside -1 to 1.
			double angle = Math.atan2(sine, Math.max(-1, Math.min(1, ship.y)));
			// Near zero sine means upright (no proportional push) or fully capsized, where any
			// horizontal axis works, so X is chosen.
			if (sine > 1.0E-8) {
				axis.div(sine);
			} else if (ship.y < 0) {
				axis.set(1, 0, 0);
			} else {
				axis.zero();
			}
			double damping = snapshot.damping();
			// At steady state stiffness × angle equals damping × rate, so capping the push at
			// damping × speedLimit limits the recovery rate to speedLimit rad/s.
			double proportional = Math.min(snapshot.stiffness() * angle, damping * snapshot.speedLimit());
			Vector3d correction = axis.mul(proportional);
			// Only dampen horizontal roll/pitch. Yaw stays under helm/rudder control.
			correction.x -= physShip.getAngularVelocity().x() * damping;
			correction.z -= physShip.getAngularVelocity().z() * damping;
			double correctionLength = correction.length();
			if (correctionLength < 1.0E-7) return;
			// Scales the whole vector down to the limit and keeps its direction.
			if (correctionLength > snapshot.accelerationLimit()) {
				correction.mul(snapshot.accelerationLimit() / correctionLength);
			}
			// The correction is an angular acceleration: it is taken into ship space, multiplied
			// by the ship's inertia to become torque, then rotated back to world space.
			Vector3d localAcceleration = rotation.transformInverse(correction, new Vector3d());
			Vector3d localTorque = physShip.getMomentOfInertia().transform(localAcceleration, new Vector3d());
			Vector3d worldTorque = rotation.transform(localTorque, new Vector3d());
			// A non-finite torque is dropped rather than passed to the physics engine.
			if (Double.isFinite(worldTorque.x) && Double.isFinite(worldTorque.y) && Double.isFinite(worldTorque.z)) {
				physShip.applyWorldTorque(worldTorque);
			}
		}
	}

	/**
	 * Immutable, so the game side can replace it whole while physics reads it.
	 */
	private record Settings(long updatedNanos, double stiffness, double damping, double accelerationLimit,
			double speedLimit) {
		/**
		 * Compared by identity in stabilise; its zero timestamp would also count as stale.
		 */
		private static final Settings DISABLED = new Settings(0, 0, 0, 0, 0);
	}
}
