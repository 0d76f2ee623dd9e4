package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersShipMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Guarded entry points to the Valkyrien Skies bridge classes. Every entry first checks that the optional mod is present and
 * falls back to a world-space result when the bridge call fails. */
public final class WorldWarVsCompat {

    private static final Logger LOG = LoggerFactory.getLogger("aw_addon");
    /**
     * Evaluated once when this class initialises, so the mod list must already be populated by
     * then. Every entry below tests this flag before reaching any Vs* class, so those classes are
     * never reached when the mod is absent.
     */
    private static final boolean VS_LOADED = ModList.get().isLoaded("valkyrienskies");
    /** Per-layer one-shot latches, so a missing API layer warns once instead of every tick. */
    private static boolean anchorFailureReported;
    /**
     * These latches are plain static booleans. Once set they stay set for the life of the class,
     * so later failures of that layer are silent.
     */
    private static boolean helmPhysicsFailureReported;
    private static boolean forceFailureReported;
    private static boolean mapFailureReported;
    private static boolean aircraftDeckFailureReported;
    private static boolean projectileFailureReported;

    private WorldWarVsCompat() {
    }

    /** Whether Valkyrien Skies is present. */
    public static boolean shipPhysicsLoaded() {
        return VS_LOADED;
    }

    public static List<ShipBlastBlock> shipBlastBlocks(ServerLevel level, Vec3 center, double radius) {
        if (!VS_LOADED) return List.of();
        // Catching Throwable rather than Exception also covers Errors such as NoClassDefFoundError
        // or other LinkageErrors, which are not Exceptions. An incompatible mod version must
        // degrade to the fallback instead of crashing the tick.
        try {
            return VsExplosionBlocks.collect(level, center, radius);
        } catch (Throwable failure) {
            reportProjectileFailure(failure);
            return List.of();
        }
    }

    public static Vec3 impactNormal(ServerLevel level, BlockHitResult hit) {
        if (VS_LOADED) {
            try {
                return VsProjectileCollision.impactNormal(level, hit);
            } catch (Throwable failure) {
                reportProjectileFailure(failure);
            }
        }
        // World-space fallback built from the hit result alone, used both without the mod and
        // after a bridge failure.
        return Vec3.m_82528_(hit.m_82434_().m_122436_());
    }

    public static Optional<Vec3> shipHullImpact(Entity source, Vec3 start, Vec3 end, Vec3 extents) {
        if (!VS_LOADED) return Optional.empty();
        try {
            return VsProjectileCollision.hullImpact(source, start, end, extents);
        } catch (Throwable failure) {
            reportProjectileFailure(failure);
            return Optional.empty();
        }
    }

    private static void reportProjectileFailure(Throwable failure) {
        if (projectileFailureReported) return;
        projectileFailureReported = true;
        LOG.error("Physical-ship ammunition collision/blast bridge failed; check Valkyrien Skies compatibility", failure);
    }

    /** The ship deck surface near a point, searched between {@code maxDown} below and {@code maxUp} above it. */
    public static Optional<AircraftDeckPoint> findAircraftDeck(ServerLevel level, double x, double y, double z, double maxDown, double maxUp) {
        if (!VS_LOADED) return Optional.empty();
        try {
            return VsAircraftDeck.find(level, x, y, z, maxDown, maxUp);
        } catch (Throwable failure) {
            reportAircraftDeckFailure(failure);
            return Optional.empty();
        }
    }

    /** The topmost ship deck surface at a horizontal position. */
    public static Optional<AircraftDeckPoint> topAircraftDeck(ServerLevel level, double x, double z) {
        if (!VS_LOADED) return Optional.empty();
        try {
            return VsAircraftDeck.top(level, x, z);
        } catch (Throwable failure) {
            reportAircraftDeckFailure(failure);
            return Optional.empty();
        }
    }

    /** Re-resolves a stored deck anchor against its ship. */
    public static Optional<AircraftDeckPoint> resolveAircraftDeck(ServerLevel level, AircraftDeckPoint anchor) {
        if (!VS_LOADED) return Optional.empty();
        try {
            return VsAircraftDeck.resolve(level, anchor);
        } catch (Throwable failure) {
            reportAircraftDeckFailure(failure);
            return Optional.empty();
        }
    }

    /** Whether a deck volume of the given size at the anchor is clear; yaw is supplied in world space. Fails closed. */
    public static boolean isAircraftDeckClear(ServerLevel level, AircraftDeckPoint anchor, double width, double height, double length, float worldYaw) {
        // Fails closed, the opposite of sameBroadside. An unverified deck is never reported as
        // clear, so no runway is offered when the ship cannot be checked.
        if (!VS_LOADED) return false;
        try {
            return VsAircraftDeck.clear(level, anchor, width, height, length, worldYaw);
        } catch (Throwable failure) {
            reportAircraftDeckFailure(failure);
            return false;
        }
    }

    /** Converts a deck yaw between ship-local and world space through the deck's ship. */
    public static float aircraftDeckYawToWorld(ServerLevel level, AircraftDeckPoint anchor, float localYaw) {
        // Without the mod the yaw passes through unchanged, so local and world yaw are treated as
        // equal.
        if (!VS_LOADED) return localYaw;
        try {
            return VsAircraftDeck.yawToWorld(level, anchor, localYaw);
        } catch (Throwable failure) {
            reportAircraftDeckFailure(failure);
            return localYaw;
        }
    }

    public static float aircraftDeckYawToLocal(ServerLevel level, AircraftDeckPoint anchor, float worldYaw) {
        // Identity fallback, matching aircraftDeckYawToWorld, so a round trip returns the input.
        if (!VS_LOADED) return worldYaw;
        try {
            return VsAircraftDeck.yawToLocal(level, anchor, worldYaw);
        } catch (Throwable failure) {
            reportAircraftDeckFailure(failure);
            return worldYaw;
        }
    }

    /** Current world-space velocity of the ship owning the supplied deck anchor. */
    public static Vec3 aircraftDeckVelocity(ServerLevel level, AircraftDeckPoint anchor) {
        // The same constant is returned without the mod and on failure, so callers cannot tell the
        // two apart.
        if (!VS_LOADED) return Vec3.f_82478_;
        try {
            return VsAircraftDeck.velocity(level, anchor);
        } catch (Throwable failure) {
            reportAircraftDeckFailure(failure);
            return Vec3.f_82478_;
        }
    }

    /** Detaches an aircraft from its deck ship so it moves in world space. */
    public static void detachAircraftFromDeck(Entity entity) {
        if (!VS_LOADED) return;
        try {
            VsAircraftDeck.detach(entity);
        } catch (Throwable failure) {
            reportAircraftDeckFailure(failure);
        }
    }

    private static void reportAircraftDeckFailure(Throwable failure) {
        if (aircraftDeckFailureReported) return;
        aircraftDeckFailureReported = true;
        LOG.warn("Unable to resolve an aircraft deck; refusing unverified ship runways", failure);
    }

    /** Updates the buoyancy force of the block at {@code pos}. */
    public static void tickShipBuoyancy(Level level, BlockPos pos) {
        if (!VS_LOADED) return;
        try {
            VsBuoyancyPhysics.update(level, pos);
        } catch (Throwable failure) {
            reportForceFailure("buoyancy", failure);
        }
    }

    public static void removeShipBuoyancy(Level level, BlockPos pos) {
        if (!VS_LOADED) return;
        try {
            VsBuoyancyPhysics.remove(level, pos);
        } catch (Throwable failure) {
            reportForceFailure("buoyancy", failure);
        }
    }

    /** Updates the gyro force of the block at {@code pos}. */
    public static void tickShipGyro(Level level, BlockPos pos) {
        if (!VS_LOADED) return;
        try {
            VsGyroPhysics.update(level, pos);
        } catch (Throwable failure) {
            reportForceFailure("gyro", failure);
        }
    }

    public static void removeShipGyro(Level level, BlockPos pos) {
        if (!VS_LOADED) return;
        try {
            VsGyroPhysics.remove(level, pos);
        } catch (Throwable failure) {
            reportForceFailure("gyro", failure);
        }
    }

    /** Samples the physical ships in the square the headquarters map shows. */
    public static List<HeadquartersShipMap.Ship> headquartersShips(ServerLevel level, double x, double z, int span) {
        if (!VS_LOADED) return List.of();
        try {
            return VsHeadquartersMap.snapshot(level, x, z, span);
        } catch (Throwable failure) {
            // Map sampling uses its own latch, so a map failure does not hide force or anchor
            // warnings.
            if (!mapFailureReported) {
                mapFailureReported = true;
                LOG.warn("Unable to sample physical ships for the headquarters map", failure);
            }
            return List.of();
        }
    }

    /** Anchors a server-side entity to the Valkyrien Skies ship below it, if any. */
    public static void keepOnShip(Entity entity) {
        // Only server-side entities pass this check, so the bridge is never reached from a
        // client-side level.
        if (!VS_LOADED || entity == null || entity.m_9236_().m_5776_()) return;
        try {
            VsShipAnchor.anchorToShipBelow(entity);
        } catch (Throwable failure) {
            if (!anchorFailureReported) {
                anchorFailureReported = true;
                LOG.warn("Valkyrien Skies ship anchoring is unavailable; emplacements will stay in world space instead of following ships", failure);
            }
        }
    }

    /** Assembles the blocks around {@code corePos}, up to {@code maxBlocks}, into a Valkyrien Skies ship. */
    public static ShipAssemblyResult assembleShip(ServerLevel level, BlockPos corePos, int maxBlocks) {
        if (!VS_LOADED) {
            return ShipAssemblyResult.failed("Valkyrien Skies is not installed");
        }
        try {
            return VsShipAssembly.assemble(level, corePos, maxBlocks);
        } catch (Throwable failure) {
            // Not latched: assembly is logged on every failure together with the core position.
            LOG.warn("Ship assembly failed at {}", corePos, failure);
            // getMessage() may be null, in which case the text reads "Assembly failed: null".
            return ShipAssemblyResult.failed("Assembly failed: " + failure.getMessage());
        }
    }

    public static ShipAssemblyResult disassembleShip(ServerLevel level, BlockPos corePos) {
        if (!VS_LOADED) {
            return ShipAssemblyResult.failed("Valkyrien Skies is not installed");
        }
        try {
            return VsShipAssembly.disassemble(level, corePos);
        } catch (Throwable failure) {
            LOG.warn("Ship disassembly failed at {}", corePos, failure);
            // Same null-message case as assembly applies here.
            return ShipAssemblyResult.failed("Disassembly failed: " + failure.getMessage());
        }
    }

    /** Feeds throttle and rudder to the ship steered from {@code helmPos}. */
    public static void driveShip(ServerLevel level, BlockPos helmPos, float throttle, float rudder) {
        if (!VS_LOADED) return;
        try {
            VsHelmDrive.drive(level, helmPos, throttle, rudder);
        } catch (Throwable failure) {
            // A failed drive call only stops the ship from moving. Per the message, the console
            // keeps working.
            if (!helmPhysicsFailureReported) {
                helmPhysicsFailureReported = true;
                LOG.warn("Valkyrien Skies helm control is unavailable; the console still works", failure);
            }
        }
    }

    /** World position of a block that may sit on a ship, or {@code fallback} when it cannot be resolved. */
    public static Vec3 shipAwareBlockPosition(Level level, BlockPos pos, Vec3 fallback) {
        if (!VS_LOADED) return fallback;
        try {
            // Failures here are swallowed without logging, and the caller's fallback is returned.
            return VsShipAnchor.shipAwareBlockPosition(level, pos, fallback);
        } catch (Throwable failure) {
            return fallback;
        }
    }

    /** The live ship heading, for controls that surface and feed that direction. */
    public static double shipBearing(ServerLevel level, BlockPos helmPos) {
        // 0 is returned both when there is no ship and when the bridge fails, so a 0 bearing is
        // ambiguous.
        if (!VS_LOADED) return 0;
        try {
            return VsHelmDrive.shipBearing(level, helmPos);
        } catch (Throwable failure) {
            return 0;
        }
    }

    public static float hullRotation(Level level, BlockPos pos) {
        // Unlike the entity overload, this also rejects a null level before the client-side check.
        if (!VS_LOADED || level == null || level.m_5776_()) return 0f;
        try {
            return VsShipAnchor.hullRotation(level, pos);
        } catch (Throwable failure) {
            return 0f;
        }
    }

    /** Hull yaw of the ship a live entity rides. */
    public static float hullRotation(Entity entity) {
        if (!VS_LOADED || entity == null || entity.m_9236_().m_5776_()) return 0f;
        try {
            return VsShipAnchor.hullRotation(entity);
        } catch (Throwable failure) {
            return 0f;
        }
    }

    /** VS ship the entity currently rides, or -1 off-ship/unavailable. */
    public static long shipIdOf(Entity entity) {
        // -1 is the off-ship value, returned for no mod, null, a client-side level or a bridge
        // failure alike.
        if (!VS_LOADED || entity == null || entity.m_9236_().m_5776_()) return -1L;
        try {
            return VsShipAnchor.shipIdBelow(entity);
        } catch (Throwable failure) {
            return -1L;
        }
    }

    /** Ship id associated with a crew member, or -1 when none/unavailable. */
    public static long shipIdForCrewMember(Entity entity) {
        if (!VS_LOADED || entity == null || entity.m_9236_().m_5776_()) return -1L;
        try {
            return VsShipAnchor.shipIdForCrewMember(entity);
        } catch (Throwable failure) {
            return -1L;
        }
    }

    /** Whether the target lies on the gun's broadside. Unknown geometry fails open. */
    public static boolean sameBroadside(Entity gun, Vec3 target) {
        // Fails open: with no mod, missing inputs, a client-side level or a bridge failure, the
        // target counts as on the broadside, so firing is not blocked by unknown geometry.
        if (!VS_LOADED || gun == null || target == null || gun.m_9236_().m_5776_()) return true;
        try {
            return VsShipAnchor.sameBroadside(gun, target);
        } catch (Throwable failure) {
            return true;
        }
    }

    /** VS ship occupying a block position, or -1 in world space/unavailable. */
    public static long shipIdAt(Level level, BlockPos pos) {
        // Uses the same -1 off-ship value as shipIdOf, so ids from both can be compared.
        if (!VS_LOADED) return -1L;
        try {
            return VsShipForces.shipIdAt(level, pos);
        } catch (Throwable failure) {
            return -1L;
        }
    }

    /** Ship mass at a block position; 1 when unavailable, so callers cannot divide by zero. */
    public static double shipMassAt(Level level, BlockPos pos) {
        // Callers that divide by mass get the undivided value. For example, a force of 50 divided
        // by the fallback 1 stays 50.
        if (!VS_LOADED) return 1.0D;
        try {
            return VsShipForces.massAt(level, pos);
        } catch (Throwable failure) {
            return 1.0D;
        }
    }

    /** Ship inertia at a block position; 1 when unavailable. */
    public static double shipInertiaAt(Level level, BlockPos pos) {
        // Same fallback of 1 as mass, for the same divide-safe reason.
        if (!VS_LOADED) return 1.0D;
        try {
            return VsShipForces.inertiaAt(level, pos);
        } catch (Throwable failure) {
            return 1.0D;
        }
    }

    /** Physics velocity at the supplied block, written into the caller's {@code [x,y,z]} array. Callers receive zeros when
     * no ship velocity is available. */
    public static void shipVelocityAt(Level level, BlockPos pos, double[] out) {
        // Zeroing happens before the mod check, so the caller's array never keeps stale values on
        // the off-ship path. A null array throws here, outside the try.
        Arrays.fill(out, 0.0D);
        if (!VS_LOADED) return;
        try {
            VsShipForces.velocityAt(level, pos, out);
        } catch (Throwable ignored) {
            // Leave the zero result in place.
        }
    }

    /** Angular velocity of the ship at this block, written into {@code out}; zeros when unavailable. */
    public static void shipAngularVelocityAt(Level level, BlockPos pos, double[] out) {
        // Same contract as linear velocity: zeros first, then the bridge may overwrite them.
        Arrays.fill(out, 0.0D);
        if (!VS_LOADED) return;
        try {
            VsShipForces.angularVelocityAt(level, pos, out);
        } catch (Throwable ignored) {
            // Leave the zero result in place.
        }
    }

    /** Converts a block-local direction into world space. Without a ship the input direction is returned unchanged. */
    public static void shipDirectionToWorld(Level level, BlockPos pos, double x, double y, double z, double[] out) {
        // Identity is written before the mod check, so without a ship the output equals the input
        // direction. The array needs at least three slots, and a shorter one throws here, outside
        // the try.
        out[0] = x;
        out[1] = y;
        out[2] = z;
        if (!VS_LOADED) return;
        try {
            VsShipForces.directionToWorld(level, pos, x, y, z, out);
        } catch (Throwable ignored) {
            // The identity result is the safe world-space fallback.
        }
    }

    /** Applies an engine force at that block. */
    public static void applyEngineForce(Level level, BlockPos pos, double fx, double fy, double fz) {
        if (!VS_LOADED) return;
        try {
            VsShipForces.applyEngineForce(level, pos, fx, fy, fz);
        } catch (Throwable failure) {
            reportForceFailure("engine", failure);
        }
    }

    /** Applies a turning torque to the ship at that block. */
    public static void applyHullTorque(Level level, BlockPos pos, double tx, double ty, double tz) {
        if (!VS_LOADED) return;
        try {
            VsShipForces.applyHullTorque(level, pos, tx, ty, tz);
        } catch (Throwable failure) {
            // Torque failures are reported under the "gyro" label, sharing the force latch.
            reportForceFailure("gyro", failure);
        }
    }

    /** Whether a ship hull lies on the gun's aim ray within {@code distance}. */
    public static boolean hullInTheWay(net.minecraft.world.entity.Entity gun, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 direction, double distance) {
        // A non-positive distance returns false without calling the bridge. The comparison against
        // a float literal widens it to double.
        if (!VS_LOADED || gun == null || from == null || direction == null || distance <= 0f) return false;
        try {
            return VsShipAnchor.hullInTheWay(gun, from, direction, distance);
        } catch (Throwable failure) {
            return false;
        }
    }

    /**
     * One latch serves buoyancy, gyro, engine and torque failures alike. The first failure of any
     * kind silences every later kind, so the logged name is only the first one seen.
     */
    private static void reportForceFailure(String what, Throwable failure) {
        if (forceFailureReported) return;
        forceFailureReported = true;
        LOG.warn("Valkyrien Skies rejected a ship {} force; hull machinery will do nothing", what, failure);
    }

    /** The steered hull's breadth; 3 when unavailable. */
    public static double hullBeam(ServerLevel level, BlockPos helmPos) {
        // 3 is the default breadth for no mod or a failed lookup. It is not a measured value.
        if (!VS_LOADED) return 3;
        try {
            return VsShipAnchor.hullBeam(level, helmPos);
        } catch (Throwable failure) {
            return 3;
        }
    }

    /** Frees a player stranded inside a ship hull. */
    public static boolean rescueStrandedPlayer(ServerPlayer player) {
        // Returns false both when there is nothing to rescue and when the bridge fails. Failures
        // are not logged.
        if (!VS_LOADED || player == null) return false;
        try {
            return VsPlayerRescue.rescue(player);
        } catch (Throwable failure) {
            return false;
        }
    }
}
