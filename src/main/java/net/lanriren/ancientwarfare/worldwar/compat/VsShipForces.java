package net.lanriren.ancientwarfare.worldwar.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;
import org.valkyrienskies.mod.common.util.GameToPhysicsAdapter;

/**
 * The valkyrienskies-dependent force calls.  The ship is looked up by block
 * position on each call.
 *
 * <p>Off-ship positions return a neutral value (mass 1, inertia 1, zero
 * velocity).
 */
final class VsShipForces {

    private VsShipForces() {
    }

    private static LoadedServerShip shipAt(Level level, BlockPos pos) {
        // Only a server level with a non-null position can resolve a ship. Anything else returns
        // null, so every accessor falls back to its neutral value.
        if (level instanceof ServerLevel server && pos != null) {
            return VSGameUtilsKt.getLoadedShipManagingPos(server, pos);
        }
        return null;
    }

    private static GameToPhysicsAdapter adapter(ServerLevel level) {
        // The adapter is looked up, or created, per dimension on every call.
        return ValkyrienSkiesMod.getOrCreateGTPA(VSGameUtilsKt.getDimensionId(level));
    }

    static long shipIdAt(Level level, BlockPos pos) {
        LoadedServerShip ship = shipAt(level, pos);
        // -1 marks "no ship".
        return ship == null ? -1L : ship.getId();
    }

    static double massAt(Level level, BlockPos pos) {
        LoadedServerShip ship = shipAt(level, pos);
        // The mass is floored at 1, so a caller dividing by it never divides by zero or by a tiny
        // mass.
        return ship == null ? 1.0 : Math.max(1.0, ship.getInertiaData().getShipMass());
    }

    /** Mean of the inertia tensor diagonal, at least 1. */
    static double inertiaAt(Level level, BlockPos pos) {
        LoadedServerShip ship = shipAt(level, pos);
        if (ship == null) {
            return 1.0;
        }
        Matrix3dc tensor = ship.getInertiaData().getMomentOfInertiaTensor();
        // Off-diagonal terms are ignored. For a diagonal of (3, 6, 9) the mean is 6.
        double mean = (tensor.m00() + tensor.m11() + tensor.m22()) / 3.0;
        return Math.max(1.0, mean);
    }

    /** Linear velocity of the ship managing the given position. */
    static void velocityAt(Level level, BlockPos pos, double[] out) {
        // out needs at least 3 slots; it is zeroed when the position is not on a ship.
        LoadedServerShip ship = shipAt(level, pos);
        if (ship == null) {
            out[0] = 0.0;
            out[1] = 0.0;
            out[2] = 0.0;
            return;
        }
        Vector3dc velocity = ship.getVelocity();
        out[0] = velocity.x();
        out[1] = velocity.y();
        out[2] = velocity.z();
    }

    /** Angular velocity of the ship managing the given position. */
    static void angularVelocityAt(Level level, BlockPos pos, double[] out) {
        LoadedServerShip ship = shipAt(level, pos);
        if (ship == null) {
            out[0] = 0.0;
            out[1] = 0.0;
            out[2] = 0.0;
            return;
        }
        Vector3dc spin = ship.getAngularVelocity();
        out[0] = spin.x();
        out[1] = spin.y();
        out[2] = spin.z();
    }

    /** Rotates a ship-local direction into world space. Pass-through off-ship. */
    static void directionToWorld(Level level, BlockPos pos, double x, double y, double z, double[] out) {
        LoadedServerShip ship = shipAt(level, pos);
        if (ship == null) {
            out[0] = x;
            out[1] = y;
            out[2] = z;
            return;
        }
        Vector3d rotated = ship.getTransform().getShipToWorldRotation()
            .transform(new Vector3d(x, y, z), new Vector3d());
        out[0] = rotated.x();
        out[1] = rotated.y();
        out[2] = rotated.z();
    }

    /**
     * Pushes the ship at the centre of the given block.  A no-op when the
     * block is not part of a ship or on the client.
     */
    static void applyEngineForce(Level level, BlockPos pos, double fx, double fy, double fz) {
        // The ServerLevel is bound here because the adapter needs it.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        LoadedServerShip ship = shipAt(level, pos);
        if (ship == null) {
            return;
        }
        // The force acts at the block centre. For example, block (2, 64, -3) gives (2.5, 64.5,
        // -2.5).
        Vector3d at = new Vector3d(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        adapter(server).applyModelForce(ship.getId(), new Vector3d(fx, fy, fz), at);
    }

    static void applyHullTorque(Level level, BlockPos pos, double tx, double ty, double tz) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        LoadedServerShip ship = shipAt(level, pos);
        if (ship == null) {
            return;
        }
        // The torque is given in world axes and has no application point.
        adapter(server).applyWorldTorque(ship.getId(), new Vector3d(tx, ty, tz));
    }
}
