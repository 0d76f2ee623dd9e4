/*
 * A projectile that, each tick, moves from its current position to the position plus its velocity,
 * then takes a fixed amount off the vertical velocity. On the server it first sweeps that segment
 * for an impact: the segment is clipped against blocks, a candidate is gathered per entity by
 * direct contact or, for airborne targets with the proximity fuse, by coming within a configured
 * radius, and the candidates are offered nearest first to Forge's projectile impact event before
 * the block hit is tried. Detonation breaks blocks, damages a sphere through the shared
 * attribution context, may spawn a cloud entity and plays the explosion effects. The attribution,
 * age and detonated flag are saved to NBT and sent in the spawn data. Protected hooks let
 * subclasses change the fuse, cloud, radii, damage, gravity, lifetime, smoke trail and effects.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.network.NetworkHooks;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

public class FlakShellEntity extends Projectile implements IEntityAdditionalSpawnData {
    public static final double SPEED = 3.0D;
    /**
     * Taken off the vertical velocity after each move, so a level shot drops 0, 0.025, 0.05 and so
     * on per tick, for 0.025 × 45 = 1.125 blocks after 10 ticks.
     */
    public static final double GRAVITY = 0.025D;
    /**
     * Age limit in ticks, read through getMaximumLifetime.
     */
    public static final int MAX_LIFETIME = 100;

    /**
     * Shared with the damage helpers and the cloud entity; its owner is refreshed from m_19749_
     * each tick, before detonation and before spawn data is written.
     */
    protected final FlakDamage.Context attribution = new FlakDamage.Context();
    /**
     * Set once by detonate so that later calls do nothing; it is also saved and synced so a
     * reloaded or client copy does not run again.
     */
    private boolean detonated;

    public FlakShellEntity(final EntityType<? extends FlakShellEntity> type, final Level level) {
        super(type, level);
        // This call is repeated in m_7378_ after saved data is loaded.
        m_20242_(true);
    }

    public void setSourceGun(@Nullable final Entity gun) {
        attribution.setGun(gun);
    }

    @Nullable
    public Entity getSourceGun() {
        // Resolved against the current level on each call, so it can return null.
        return attribution.gun(m_9236_());
    }

    @Override
    public void m_5602_(@Nullable final Entity owner) {
        super.m_5602_(owner);
        // If this override runs from the superclass constructor, field initializers have not yet
        // run and attribution is still null.
        if (attribution != null) attribution.setOwner(owner);
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * When false, the proximity radius is zero and the airborne proximity search is skipped,
     * leaving only direct contact.
     */
    protected boolean hasProximityFuse() {
        return true;
    }

    protected boolean producesCloud() {
        return true;
    }

    protected double getBlastRadius() {
        return WorldWarConfig.blastRadius();
    }

    protected float getBlastDamage() {
        return WorldWarConfig.blastDamage();
    }

    protected double getGravityPerTick() {
        return GRAVITY;
    }

    protected int getMaximumLifetime() {
        return MAX_LIFETIME;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) return;
        // Uses a strict comparison, so a shell whose age equals the lifetime still makes its last
        // move before the check at the end of the tick.
        if (detonated || f_19797_ > getMaximumLifetime()) {
            m_146870_();
            return;
        }
        attribution.setOwner(m_19749_());
        final Vec3 start = m_20182_();
        final Vec3 velocity = m_20184_();
        // A NaN or infinite squared length ends the shell instead of sweeping an unbounded
        // segment.
        if (!Double.isFinite(velocity.m_82556_())) {
            m_146870_();
            return;
        }
        final Vec3 end = start.m_82549_(velocity);
        // Only the server sweeps; the client just moves. A true result means the shell detonated
        // or was removed, so the move and the gravity step are skipped.
        if (!m_9236_().f_46443_ && sweepForImpact(start, end)) return;
        m_146884_(end);
        m_37283_();
        // Gravity is applied after moving, so each tick's segment uses the velocity from before
        // this tick's pull.
        m_20256_(velocity.m_82520_(0.0D, -getGravityPerTick(), 0.0D));
        // Client only, every second tick, and only for subclasses that turn trailsSmoke on.
        if (trailsSmoke() && m_9236_().f_46443_ && f_19797_ % 2 == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_(), m_20186_(), m_20189_(), 0.0D, 0.0D, 0.0D);
        }
        // Removes the shell at the end of its final tick, one tick before the strict check at the
        // top would.
        if (f_19797_ >= getMaximumLifetime()) m_146870_();
    }

    protected boolean trailsSmoke() {
        return false;
    }

    /** Visual size used when rendering the shell. */
    public float getRenderSize() {
        return 0.25F;
    }

    /**
     * Swept impact detection for one tick of movement. The segment is first clipped against
     * blocks; then every entity is collected whose box, inflated by the shell radius, the segment
     * enters, or (for airborne targets with the proximity fuse enabled) which comes within the
     * proximity radius, provided the contact point is visible and lies before any block hit.
     * The nearest candidate is offered to the impact event first; the block hit is handled only
     * when no entity hit was taken. Returns true when the shell detonated or was removed.
     */
    private boolean sweepForImpact(final Vec3 start, final Vec3 end) {
        final BlockHitResult block = m_9236_().m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        final boolean blocked = block.m_6662_() == HitResult.Type.BLOCK;
        // Entity contacts are searched only up to the block hit, so nothing behind a wall is
        // gathered.
        final Vec3 clearEnd = blocked ? block.m_82450_() : end;
        // A squared distance; every comparison below uses squared distances from start as well.
        final double blockDistance = start.m_82557_(clearEnd);
        final double proximity = hasProximityFuse() ? WorldWarConfig.proximityRadius() : 0.0D;
        final double shellRadius = m_20205_() * 0.5D;

        /*
         * Collect a candidate per entity instead of accepting the first one returned by the
         * broad phase. Every target must have a visible contact point; the earliest is used.
         */
        final List<CandidateHit> hits = new ArrayList<>();
        // Inflated by the larger of the proximity radius and the shell radius; for example, a
        // radius of 4 with a 0.25-wide shell gives 4 on each side.
        final AABB search = new AABB(start, clearEnd).m_82400_(Math.max(proximity, shellRadius));
        // Candidates are filtered by m_5603_, which delegates to FlakDamage.canAffect.
        for (final Entity target : m_9236_().m_6249_(this, search, this::m_5603_)) {
            final AABB targetBox = target.m_20191_();
            final AABB directBox = targetBox.m_82400_(shellRadius);
            Vec3 earliest = null;

            // If the shell already starts inside the inflated box, contact is taken at the start
            // point; otherwise the segment is clipped against the box.
            final Optional<Vec3> direct = directBox.m_82390_(start)
                    ? Optional.of(start) : directBox.m_82371_(start, clearEnd);
            if (direct.isPresent()) {
                final Vec3 point = direct.get();
                // The 1e-9 margin drops contacts lying on or behind the block hit.
                final boolean beforeWall = !blocked || start.m_82557_(point) < blockDistance - 1.0E-9D;
                if (beforeWall && FlakDamage.visible(this, point, target)) earliest = point;
            }

            // Proximity points also need a visible fragment line and must lie before any block hit.
            if (hasProximityFuse() && FlakDamage.isAirborne(target)) {
                final Vec3 point = findVisibleProximity(start, clearEnd, target, proximity);
                // The proximity point replaces the direct point only when it is strictly closer to
                // start.
                if (point != null && (!blocked || start.m_82557_(point) < blockDistance - 1.0E-9D)
                        && (earliest == null || start.m_82557_(point) < start.m_82557_(earliest))) {
                    earliest = point;
                }
            }

            if (earliest != null) hits.add(new CandidateHit(target, earliest));
        }
        // List.sort is stable, so candidates at equal distance keep the order in which the broad
        // phase returned them.
        hits.sort(Comparator.comparingDouble(candidate -> start.m_82557_(candidate.point)));

        // SKIP_ENTITY moves on to the next candidate, STOP_AT_CURRENT_NO_DAMAGE places and removes
        // the shell without detonating, and any other result detonates at the contact point.
        for (final CandidateHit hit : hits) {
            final EntityHitResult result = new EntityHitResult(hit.entity, hit.point);
            final ProjectileImpactEvent.ImpactResult impact = ForgeEventFactory.onProjectileImpactResult(this, result);
            // An event handler may already have removed the shell, so nothing more is done.
            if (m_213877_()) return true;
            if (impact == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY) continue;
            if (impact == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE) {
                m_146884_(hit.point);
                m_146870_();
                return true;
            }
            detonate(hit.point);
            return true;
        }
        // Reached only when no entity candidate was taken.
        if (blocked) {
            final ProjectileImpactEvent.ImpactResult impact = ForgeEventFactory.onProjectileImpactResult(this, block);
            if (m_213877_()) return true;
            if (impact == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE) {
                m_146884_(block.m_82450_());
                m_146870_();
                return true;
            }
            // For a block hit, SKIP_ENTITY returns false, so the tick then moves the shell on to
            // the full end point.
            if (impact == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY) return false;
            final Vec3 normal = WorldWarVsCompat.impactNormal((ServerLevel) m_9236_(), block);
            // Detonation is pushed 0.01 along the face normal so the blast point sits just outside
            // the struck block.
            detonate(block.m_82450_().m_82549_(normal.m_82490_(0.01D)));
            return true;
        }
        return false;
    }

    /**
     * Finds the interval of the segment during which the target's box lies within the given
     * radius. The entry point is used if it is visible; otherwise points across the interval are
     * sampled (at most 512) and the first visible one within the radius is returned.
     */
    @Nullable
    private Vec3 findVisibleProximity(final Vec3 start, final Vec3 end, final Entity target, final double radius) {
        final AABB box = target.m_20191_();
        final double enter = firstWithinRadius(start, end, box, radius);
        if (!Double.isFinite(enter)) return null;

        // A second pass from the opposite end gives the entry measured from end, and 1 minus it is
        // the exit; for example, entering at 0.2 with a reverse entry of 0.3 gives an exit at 0.7.
        final double reverseEntry = firstWithinRadius(end, start, box, radius);
        final double exit = Double.isFinite(reverseEntry) ? Math.max(enter, 1.0D - reverseEntry) : enter;
        final Vec3 first = start.m_165921_(end, enter);
        if (FlakDamage.visible(this, first, target)) return first;

        // Roughly one sample per eighth of a block across the interval: a 3-block segment with an
        // interval of 0.5 gives 1.5 / 0.125 = 12 samples, clamped to between 1 and 512.
        final int samples = Math.max(1, Math.min(512,
                (int) Math.ceil(start.m_82554_(end) * (exit - enter) / 0.125D)));
        for (int sample = 1; sample <= samples; sample++) {
            final double fraction = Mth.m_14139_((double) sample / samples, enter, exit);
            final Vec3 point = start.m_165921_(end, fraction);
            // The 1e-8 margin keeps sampled points lying on the radius boundary from being
            // rejected by rounding.
            if (FlakDamage.distanceSquared(box, point) <= radius * radius + 1.0E-8D
                    && FlakDamage.visible(this, point, target)) return point;
        }
        return null;
    }

    /**
     * Returns the first fraction in [0, 1] at which the segment's point lies within radius of the
     * box, or NaN if none does.
     */
    private static double firstWithinRadius(final Vec3 start, final Vec3 end, final AABB box, final double radius) {
        final Vec3 delta = end.m_82546_(start);
        final double[] origin = {start.f_82479_, start.f_82480_, start.f_82481_};
        final double[] direction = {delta.f_82479_, delta.f_82480_, delta.f_82481_};
        final double[] minimum = {box.f_82288_, box.f_82289_, box.f_82290_};
        final double[] maximum = {box.f_82291_, box.f_82292_, box.f_82293_};
        // The segment is cut wherever it crosses one of the box's six face planes, so within each
        // piece every axis stays below, inside or above the box range.
        final List<Double> cuts = new ArrayList<>(8);
        cuts.add(0.0D);
        cuts.add(1.0D);
        for (int axis = 0; axis < 3; axis++) {
            // An axis the segment does not move along crosses no plane on that axis.
            if (Math.abs(direction[axis]) < 1.0E-12D) continue;
            for (final double boundary : new double[] {minimum[axis], maximum[axis]}) {
                final double fraction = (boundary - origin[axis]) / direction[axis];
                // Only strictly interior crossings are added, because 0 and 1 are already present.
                if (fraction > 0.0D && fraction < 1.0D) cuts.add(fraction);
            }
        }
        cuts.sort(Double::compare);

        final double radiusSquared = radius * radius;
        for (int part = 0; part < cuts.size() - 1; part++) {
            final double low = cuts.get(part);
            final double high = cuts.get(part + 1);
            // If the piece's start is already within the radius, it is the earliest point and is
            // returned at once.
            if (FlakDamage.distanceSquared(box, start.m_165921_(end, low)) <= radiusSquared) return low;
            if (high - low < 1.0E-12D) continue;

            // Within one piece the set of clamped axes is fixed, so the squared distance is a
            // quadratic in the fraction; its minimum is solved directly.
            final double mid = (low + high) * 0.5D;
            double quadratic = 0.0D;
            double linear = 0.0D;
            for (int axis = 0; axis < 3; axis++) {
                // The midpoint of the piece decides whether each axis lies inside the box range or
                // beyond its minimum or its maximum.
                final double coordinate = origin[axis] + direction[axis] * mid;
                if (coordinate >= minimum[axis] && coordinate <= maximum[axis]) continue;
                final double boundary = coordinate < minimum[axis] ? minimum[axis] : maximum[axis];
                // For each axis outside the box range, the squared distance at low + t is (offset
                // + direction × t)², so the sum is minimized at t = −linear / quadratic; for
                // example, offset 2 and direction −4 give t = 8 / 16 = 0.5 before clamping to the
                // piece.
                final double offset = origin[axis] + direction[axis] * low - boundary;
                quadratic += direction[axis] * direction[axis];
                linear += offset * direction[axis];
            }
            // A near-zero quadratic term means the distance is flat across the piece, so its start
            // serves as the closest point.
            final double closest = quadratic < 1.0E-24D ? low
                    : low + Mth.m_14008_(-linear / quadratic, 0.0D, high - low);

            // Skip the piece when even its closest point stays outside the radius.
            if (FlakDamage.distanceSquared(box, start.m_165921_(end, closest)) > radiusSquared + 1.0E-9D) continue;

            // Bisect between the outside start of the piece and the closest point to find the
            // first fraction within the radius.
            double outside = low;
            double inside = closest;
            // Forty-eight halvings shrink the bracket by 2⁴⁸; inside always stays within the
            // radius, so the result lands on or just after the true entry.
            for (int iteration = 0; iteration < 48; iteration++) {
                final double fraction = (outside + inside) * 0.5D;
                if (FlakDamage.distanceSquared(box, start.m_165921_(end, fraction)) <= radiusSquared) {
                    inside = fraction;
                } else {
                    outside = fraction;
                }
            }
            return inside;
        }
        // Reached when no piece qualified, which can still happen when the end point falls inside
        // only by the margins used above.
        return FlakDamage.distanceSquared(box, end) <= radiusSquared ? 1.0D : Double.NaN;
    }

    @Override
    protected boolean m_5603_(final Entity target) {
        return FlakDamage.canAffect(target, this, attribution);
    }

    private void detonate(final Vec3 position) {
        // Returns without effect if the shell already detonated, was removed, or is not in a
        // server level.
        if (detonated || m_213877_() || !(m_9236_() instanceof ServerLevel level)) return;
        // The flag is set before any side effects, so a nested call made during them returns at
        // the guard.
        detonated = true;
        m_146884_(position);
        attribution.setOwner(m_19749_());
        // Blocks are broken first, then the subclass hook runs, then the damage sphere is applied;
        // a subclass hook therefore sees the world after block breaking and before entity damage.
        FlakDamage.destroyBlocks(this, position, getBlockBreakRadius(),
                WorldWarConfig.explosionBlockDrops(), WorldWarConfig.maxBrokenBlocks());
        afterDetonation(level, position);
        FlakDamage.damageSphere(this, attribution, getBlastRadius(), getBlastDamage(), false);
        if (producesCloud()) {
            final FlakCloudEntity cloud = WorldWarContent.FLAK_CLOUD.get().m_20615_(level);
            // Creation may yield null, in which case no cloud is added.
            if (cloud != null) {
                cloud.initialize(position, attribution);
                level.m_7967_(cloud);
            }
        }
        // Uses the entity's current position, which was set to the detonation point above.
        showExplosion(level);
        m_146870_();
    }

    protected void afterDetonation(final ServerLevel level, final Vec3 position) {
    }

    protected double getBlockBreakRadius() {
        return WorldWarConfig.flakBreakRadius();
    }

    protected void showExplosion(final ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_(), m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11913_, SoundSource.HOSTILE,
                2.8F, 0.85F + f_19796_.m_188501_() * 0.2F);
    }

    @Override
    protected void m_7380_(final CompoundTag tag) {
        super.m_7380_(tag);
        attribution.save(tag);
        // Age is saved under FlakAge; on load it is clamped to at least 0.
        tag.m_128405_("FlakAge", f_19797_);
        tag.m_128379_("FlakDetonated", detonated);
    }

    @Override
    protected void m_7378_(final CompoundTag tag) {
        super.m_7378_(tag);
        attribution.load(tag);
        f_19797_ = Math.max(0, tag.m_128451_("FlakAge"));
        detonated = tag.m_128471_("FlakDetonated");
        m_20242_(true);
    }

    @Override
    public void writeSpawnData(final FriendlyByteBuf buffer) {
        attribution.setOwner(m_19749_());
        // The fields are written in the same order that readSpawnData reads them, so any change
        // must be made on both sides.
        attribution.writeSpawn(buffer);
        final Vec3 motion = m_20184_();
        buffer.writeDouble(motion.f_82479_).writeDouble(motion.f_82480_).writeDouble(motion.f_82481_);
        buffer.m_130130_(f_19797_);
        buffer.writeBoolean(detonated);
    }

    @Override
    public void readSpawnData(final FriendlyByteBuf buffer) {
        attribution.readSpawn(buffer);
        // The owner is resolved from the attribution data just read, which also refreshes the
        // attribution through the m_5602_ override.
        m_5602_(attribution.owner(m_9236_()));
        m_20334_(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        f_19797_ = buffer.m_130242_();
        detonated = buffer.readBoolean();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_271807_() {
        return false;
    }

    @Override
    public AABB m_6921_() {
        // Inflated by one block on each side.
        return m_20191_().m_82400_(1.0D);
    }

    @Override
    public boolean m_6783_(final double distance) {
        // The argument is a squared distance, so this allows rendering within 320 blocks.
        return distance < 320.0D * 320.0D;
    }

    /**
     * A target paired with its earliest contact point on the segment.
     */
    private record CandidateHit(Entity entity, Vec3 point) {
    }
}
