/*
 * Rotates an aim vector by a random angle, up to a given limit, and keeps its speed.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Uniform spherical-cap deviation about an aim vector. */
final class GunshotSpread {
    static Vec3 apply(final Vec3 velocity, final double maxAngleDegrees, final RandomSource random) {
        final double speed = velocity.m_82553_();
        // The velocity is returned unchanged for a non-positive or non-finite angle or a
        // non-finite or near-zero speed.
        if (maxAngleDegrees <= 0.0D || !Double.isFinite(maxAngleDegrees)
                || !Double.isFinite(speed) || speed < 1.0E-8D) {
            return velocity;
        }
        final Vec3 forward = velocity.m_82490_(1.0D / speed);
        // The reference axis is picked so that it is never nearly parallel to forward, which keeps
        // the cross products well defined.
        final Vec3 reference = Math.abs(forward.f_82480_) < 0.9D ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        final Vec3 side = forward.m_82537_(reference).m_82541_();
        final Vec3 up = side.m_82537_(forward).m_82541_();

        // Uniform sampling over the cap's solid angle.
        final double maxAngle = Math.toRadians(Math.min(maxAngleDegrees, 90.0D));
        // Taking the cosine uniformly between cos(maxAngle) and 1 spreads directions evenly over
        // the cap's area; for 10 degrees that range is about 0.985 to 1.
        final double cosine = 1.0D - random.m_188500_() * (1.0D - Math.cos(maxAngle));
        final double sine = Math.sqrt(Math.max(0.0D, 1.0D - cosine * cosine));
        final double azimuth = random.m_188500_() * Math.PI * 2.0D;
        return forward.m_82490_(cosine)
                .m_82549_(side.m_82490_(sine * Math.cos(azimuth)))
                .m_82549_(up.m_82490_(sine * Math.sin(azimuth)))
                .m_82541_().m_82490_(speed);
    }

    private GunshotSpread() {
    }
}
