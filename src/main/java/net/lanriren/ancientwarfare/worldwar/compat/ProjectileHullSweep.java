/*
 * Tests whether a box moving in a straight line, with fixed world-aligned half extents, touches an
 * oriented obstacle box during the move, using the separating-axis test over time. Each of the
 * fifteen candidate axes narrows a shared entry/exit time interval, and the move misses as soon as
 * any axis leaves that interval empty. The result is the entry time as a fraction of the move, or
 * empty when any input is non-finite or malformed.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.OptionalDouble;

import net.minecraft.world.phys.Vec3;

/** Separating-axis continuous collision test of a swept axis-aligned box against an oriented obstacle box. */
public final class ProjectileHullSweep {
    private static final Vec3[] WORLD_AXES = {
        new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)
    };
    private static final double EPSILON = 1.0E-9;

    private ProjectileHullSweep() {}

    /** Returns the first normalized contact time on {@code [0, 1]}, or empty if not proven to hit. */
    public static OptionalDouble entry(
            Vec3 start, Vec3 end, Vec3 worldHalfExtents,
            Vec3 obstacleCenter, Vec3[] obstacleHalfAxes) {
        // Every input must be finite, the moving box's half extents must be non-negative, and the
        // obstacle must have exactly three half-axis vectors.
        if (!finite(start) || !finite(end) || !finite(worldHalfExtents) || !finite(obstacleCenter)
                || worldHalfExtents.f_82479_ < 0 || worldHalfExtents.f_82480_ < 0 || worldHalfExtents.f_82481_ < 0
                || obstacleHalfAxes == null || obstacleHalfAxes.length != 3) return OptionalDouble.empty();
        for (Vec3 axis : obstacleHalfAxes) if (!finite(axis)) return OptionalDouble.empty();
        // Positions are taken relative to the obstacle centre, so each axis test compares a
        // projected distance against the combined projected radius of both boxes.
        Vec3 offset = start.m_82546_(obstacleCenter);
        Vec3 motion = end.m_82546_(start);
        // Holds {entry, exit} as fractions of the move, starting as the whole move and only ever
        // narrowed by constrain.
        double[] interval = new double[]{0, 1};

        for (Vec3 axis : WORLD_AXES) {
            if (!constrain(axis, offset, motion, worldHalfExtents, obstacleHalfAxes, interval)) {
                return OptionalDouble.empty();
            }
        }
        for (int i = 0; i < 3; i++) {
            // The cross product of the other two half axes is the obstacle face normal for half
            // axis i.
            Vec3 axis = obstacleHalfAxes[(i + 1) % 3].m_82537_(obstacleHalfAxes[(i + 2) % 3]);
            if (!constrain(axis, offset, motion, worldHalfExtents, obstacleHalfAxes, interval)) {
                return OptionalDouble.empty();
            }
        }
        // Edge-edge axes: each obstacle edge direction crossed with each world axis.
        for (Vec3 obstacleAxis : obstacleHalfAxes) {
            for (Vec3 worldAxis : WORLD_AXES) {
                if (!constrain(obstacleAxis.m_82537_(worldAxis), offset, motion,
                        worldHalfExtents, obstacleHalfAxes, interval)) return OptionalDouble.empty();
            }
        }
        // The tolerance in constrain lets entry exceed exit by up to EPSILON, so entry is clamped
        // back onto [0, 1].
        return OptionalDouble.of(Math.max(0, Math.min(1, interval[0])));
    }

    private static boolean constrain(Vec3 unnormalizedAxis, Vec3 offset, Vec3 motion, Vec3 hull,
                                     Vec3[] ship, double[] interval) {
        double lengthSquared = unnormalizedAxis.m_82556_();
        // A near-zero axis comes from parallel edges and cannot separate the boxes, so it is
        // skipped without narrowing the interval.
        if (lengthSquared < 1.0E-24) return true;
        if (!Double.isFinite(lengthSquared)) return false;
        Vec3 axis = unnormalizedAxis.m_82490_(1.0 / Math.sqrt(lengthSquared));
        // Radius is the combined projected half-width: the world box's extents against the axis
        // components, plus each obstacle half axis projected onto it.
        double radius = hull.f_82479_ * Math.abs(axis.f_82479_) + hull.f_82480_ * Math.abs(axis.f_82480_)
                + hull.f_82481_ * Math.abs(axis.f_82481_);
        for (Vec3 halfAxis : ship) radius += Math.abs(halfAxis.m_82526_(axis));
        double distance = offset.m_82526_(axis);
        double velocity = motion.m_82526_(axis);
        if (!Double.isFinite(radius) || !Double.isFinite(distance) || !Double.isFinite(velocity)) return false;

        // Without motion along this axis the overlap cannot change, so the boxes must already
        // overlap here.
        if (Math.abs(velocity) < 1.0E-12) return Math.abs(distance) <= radius + EPSILON;
        // Solves |distance + t*velocity| = radius; for example radius 3, distance -10 and velocity
        // 20 give the window 0.35 to 0.65.
        double first = (-radius - distance) / velocity;
        double second = (radius - distance) / velocity;
        if (first > second) {
            double tmp = first;
            first = second;
            second = tmp;
        }
        interval[0] = Math.max(interval[0], first);
        interval[1] = Math.min(interval[1], second);
        return interval[0] <= interval[1] + EPSILON;
    }

    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
}
