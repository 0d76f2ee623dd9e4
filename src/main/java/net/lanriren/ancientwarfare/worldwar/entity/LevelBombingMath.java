package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.world.phys.Vec3;

/** Pure ballistic helpers. */
public final class LevelBombingMath
{
    /**
     * validSegment needs at least two of these, so segments shorter than 16 blocks are rejected.
     */
    public static final double SPACING = 8D;
    /** Downward acceleration per tick. */
    public static final double GRAVITY = 0.08D;
    /** Initial vertical speed per tick, negative is down. */
    public static final double INITIAL_Y_SPEED = -0.15D;

    private LevelBombingMath() {}

    /**
     * Ticks until a falling body has descended the given height, or NaN if it does not within 400 ticks.
     *
     * @param descent release height minus target height; negative descent is treated as zero
     */
    public static double fallTicks(final double descent, final double initialYSpeed)
    {
        if(!Double.isFinite(descent) || !Double.isFinite(initialYSpeed))
        {
            return Double.NaN;
        }
        double fall = Math.max(0D, descent);
        double velocity = initialYSpeed;
        // Steps whole ticks: the remaining height drops by the speed, then the speed gains GRAVITY
        // downward, and the last partial tick is interpolated. Example: descent 1 at -0.15 leaves
        // 0.31 at speed -0.39 after 3 ticks, which gives about 3.79.
        for(int tick = 0; tick < 400; tick++)
        {
            if(fall + velocity <= 0D)
            {
                // The 1.0E-5 floor avoids dividing by zero or by an upward speed.
                return tick + (fall / Math.max(1.0E-5D, -velocity));
            }
            fall += velocity;
            velocity -= GRAVITY;
        }
        return Double.NaN;
    }

    /** Impact point when a bomb released at {@code release} reaches {@code groundY}. */
    public static Vec3 impactAtHeight(final Vec3 release, final Vec3 velocity, final double groundY)
    {
        final double ticks = fallTicks(release.f_82480_ - groundY, velocity.f_82480_);
        // Returns null when the fall takes 400 ticks or more. Horizontal speed is held constant
        // the whole way down.
        return Double.isFinite(ticks) ? new Vec3(release.f_82479_ + (velocity.f_82479_ * ticks), groundY, release.f_82481_ + (velocity.f_82481_ * ticks)) : null;
    }

    /**
     * Uses X and Z only. The result is in blocks only when direction has unit length.
     */
    public static double along(final Vec3 point, final Vec3 start, final Vec3 direction)
    {
        return ((point.f_82479_ - start.f_82479_) * direction.f_82479_) + ((point.f_82481_ - start.f_82481_) * direction.f_82481_);
    }

    public static double cross(final Vec3 point, final Vec3 start, final Vec3 direction)
    {
        return ((point.f_82479_ - start.f_82479_) * direction.f_82481_) - ((point.f_82481_ - start.f_82481_) * direction.f_82479_);
    }

    public static boolean validSegment(final Vec3 start, final Vec3 end)
    {
        // Only horizontal length counts, and it must be between 16 and 2048 blocks; Y is ignored.
        return start != null && end != null && Double.isFinite(start.m_82556_()) && Double.isFinite(end.m_82556_())
                && (Math.hypot(end.f_82479_ - start.f_82479_, end.f_82481_ - start.f_82481_) >= SPACING * 2D) && (Math.hypot(end.f_82479_ - start.f_82479_, end.f_82481_ - start.f_82481_) <= 2048D);
    }
}
