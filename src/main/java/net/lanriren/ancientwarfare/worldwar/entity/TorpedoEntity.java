/*
 * Simulates a torpedo that falls through air under gravity, drops below the water surface and then
 * runs level along a fixed horizontal direction until it reaches a block, a ship hull reported by
 * WorldWarVsCompat, or an entity. On the server each tick picks advanceInAir or advanceInWater,
 * and both move the body through sweepImpact, which finds the nearest hit and hands it to impact.
 * An armed torpedo there breaks blocks and damages entities through FlakDamage. Speed, range,
 * arming and blast values are read from WorldWarConfig on every call. The synced water flag, run
 * direction, water distance, age and detonated flag are saved to NBT and sent as spawn data so the
 * client can extrapolate the same path.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.network.NetworkHooks;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

/**
 * The collision box is set only inside relocate, from hullExtents, so it reflects the velocity,
 * run direction and water flag as they were at the last relocate call.
 */
public final class TorpedoEntity extends Projectile implements IEntityAdditionalSpawnData {
    public static final double WATER_SPEED = 0.60D;
    public static final double MAX_RANGE = 128D;
    public static final double ARMING_DISTANCE = 8D;
    public static final float DAMAGE = 120F;
    public static final double BLAST_RADIUS = 6D;
    public static final double AIR_GRAVITY = 0.08D;
    private static final int MAX_LIFETIME = 600;

    public static final double HALF_LENGTH = 1.05D;
    public static final double HALF_WIDTH = 0.282D;
    public static final double HALF_HEIGHT = 0.282D;

    private static final EntityDataAccessor<Boolean> WATER_RUNNING =
            SynchedEntityData.m_135353_(TorpedoEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Holds the owner and the gun passed to configureRelease; it is handed to FlakDamage both for
     * the blast and for filtering which entities can be hit.
     */
    private final FlakDamage.Context attribution = new FlakDamage.Context();
    /**
     * Unit vector with no vertical part; underwater motion is always this vector scaled by the
     * configured speed.
     */
    private Vec3 runDirection = new Vec3(0D, 0D, 1D);
    /**
     * Distance covered since entering water, including the partial step up to an impact point;
     * compared against the arming distance and the maximum range.
     */
    private double waterDistance;
    /**
     * Set once the blast has run, so impact cannot fire it twice; a detonated torpedo is ended on
     * the next tick.
     */
    private boolean detonated;

    public TorpedoEntity(EntityType<? extends TorpedoEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /**
     * Velocity is applied before relocate because the hull extents use the current velocity for
     * pitch and runDirection for heading. Setting them after relocate would leave the collision
     * box sized for the old motion.
     */
    public void configureRelease(@Nullable Entity shooter, @Nullable Entity source, Vec3 position, Vec3 velocity) {
        m_5602_(shooter);
        attribution.setGun(source);
        // A purely vertical launch has no horizontal heading, so the source's m_146908_ value is
        // used instead, or 0 with no source, which gives +Z.
        runDirection = horizontal(velocity, source == null ? 0F : source.m_146908_());
        m_20256_(velocity);
        relocate(position);
        rotateToVelocity();
    }

    @Override
    public void m_5602_(@Nullable Entity owner) {
        super.m_5602_(owner);
        // Called from the super constructor before the field is initialised
        if (attribution != null) {
            attribution.setOwner(owner);
        }
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(WATER_RUNNING, false);
    }

    public boolean isWaterRunning() {
        return f_19804_.m_135370_(WATER_RUNNING);
    }

    public static double waterSpeed() {
        return WorldWarConfig.torpedoSpeed();
    }

    public static double maximumRange() {
        return WorldWarConfig.torpedoRange();
    }

    public static double armingDistance() {
        return WorldWarConfig.torpedoArmingDistance();
    }

    public static float blastDamage() {
        return WorldWarConfig.torpedoDamage();
    }

    public static double blastRadius() {
        return WorldWarConfig.torpedoBlastRadius();
    }

    /**
     * With an arming distance of 8, a torpedo that strikes after 5 blocks of water run reaches
     * impact unarmed and is ended without a blast.
     */
    public boolean isArmed() {
        return isWaterRunning() && waterDistance >= armingDistance();
    }

    public double getWaterDistance() {
        return waterDistance;
    }

    public Vec3 getRunDirection() {
        return runDirection;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) {
            return;
        }

        Vec3 velocity = m_20184_();
        // For a range of 128 and a speed of 0.30 this gives ceil(426.7)+200 = 627 ticks. Shorter
        // runs still get at least 600. The 0.01 floor keeps a zero or negative configured speed
        // from dividing by zero.
        int lifetime = Math.max(MAX_LIFETIME,
                (int) Math.ceil(maximumRange() / Math.max(0.01D, waterSpeed())) + 200);
        // Guards against runaway state: a speed above 16 per tick (squared length over 256), a NaN
        // or infinite velocity, or a fall more than 8 below m_141937_ all end the torpedo before
        // any movement.
        if (detonated || f_19797_ > lifetime
                || !Double.isFinite(velocity.m_82556_()) || velocity.m_82556_() > 256D
                || m_20186_() < m_9236_().m_141937_() - 8) {
            m_146870_();
            return;
        }

        // When f_46443_ is set, the torpedo only extrapolates its position, applies air gravity
        // and spawns trail particles. No collision, water entry or impact is checked on this path.
        if (m_9236_().f_46443_) {
            relocate(m_20182_().m_82549_(velocity));
            if (!isWaterRunning()) {
                m_20256_(velocity.m_82520_(0D, -AIR_GRAVITY, 0D));
            }
            rotateToVelocity();
            if (isWaterRunning()) {
                Vec3 tail = m_20182_().m_82546_(runDirection.m_82490_(1.1D));
                m_9236_().m_7106_(ParticleTypes.f_123795_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 0D, 0.01D, 0D);
                // The second particle is spawned only on even ticks, and 0.6 above the tail,
                // halving its rate.
                if ((f_19797_ & 1) == 0) {
                    m_9236_().m_7106_(ParticleTypes.f_123769_, tail.f_82479_, tail.f_82480_ + 0.6D, tail.f_82481_,
                            0D, 0D, 0D);
                }
            }
            return;
        }

        // Refreshed each tick so the attribution keeps the current owner returned by m_19749_.
        attribution.setOwner(m_19749_());
        if (isWaterRunning()) {
            advanceInWater();
        } else {
            advanceInAir(velocity);
        }
        if (!m_213877_()) {
            rotateToVelocity();
        }
    }

    private void advanceInAir(Vec3 velocity) {
        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(velocity);
        // The box swept between start and end must lie inside the world border and in loaded
        // chunks; otherwise the torpedo is ended rather than moved into unloaded terrain.
        if (!loaded(hull(start).m_82367_(hull(end)))) {
            m_146870_();
            return;
        }
        // The clip stops at the first collider or any fluid. Only a water fluid counts as entry;
        // if the clip misses but the start block is already water, entry happens at the start
        // point.
        BlockHitResult fluid = m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        Vec3 waterEntry = null;
        if (fluid.m_6662_() == HitResult.Type.BLOCK) {
            FluidState state = m_9236_().m_6425_(fluid.m_82425_());
            if (state.m_205070_(FluidTags.f_13131_)) {
                waterEntry = fluid.m_82450_();
            }
        } else if (m_9236_().m_6425_(BlockPos.m_274446_(start)).m_205070_(FluidTags.f_13131_)) {
            waterEntry = start;
        }

        // Collision is swept only up to the water entry point, so anything beyond the surface is
        // left for the underwater run.
        Vec3 clearEnd = waterEntry == null ? end : waterEntry;
        if (sweepImpact(start, clearEnd)) {
            return;
        }

        if (waterEntry != null) {
            // The point is nudged 0.001 down so an entry exactly on the top face of a water block
            // reads that block and not the air above it.
            BlockPos waterPos = BlockPos.m_274446_(waterEntry.m_82520_(0D, -0.001D, 0D));
            FluidState water = m_9236_().m_6425_(waterPos);
            if (!water.m_205070_(FluidTags.f_13131_)) {
                m_146870_();
                return;
            }
            // Drop below the surface and switch to a level run along the stored direction
            double surface = waterPos.m_123342_() + water.m_76155_(m_9236_(), waterPos);
            // The centre sits 0.60 below the surface; with a level half-height of 0.282 the top of
            // the hull stays 0.318 under the water line.
            Vec3 submerged = new Vec3(waterEntry.f_82479_, surface - 0.60D, waterEntry.f_82481_);
            if (!validWaterHull(submerged)) {
                m_146870_();
                return;
            }
            f_19804_.m_135381_(WATER_RUNNING, true);
            waterDistance = 0D;
            relocate(submerged);
            m_20256_(runDirection.m_82490_(waterSpeed()));
            f_19812_ = true;
            if (m_9236_() instanceof ServerLevel server) {
                server.m_8767_(ParticleTypes.f_123769_, m_20185_(), surface, m_20189_(),
                        18, 0.35D, 0.05D, 0.35D, 0.08D);
            }
            return;
        }

        // A clip that stopped on a fluid other than water ends the torpedo instead of letting it
        // pass through.
        if (fluid.m_6662_() == HitResult.Type.BLOCK
                && !m_9236_().m_6425_(fluid.m_82425_()).m_76178_()) {
            m_146870_();
            return;
        }

        // Air motion is the old velocity plus gravity, so each tick the downward speed grows by
        // 0.08.
        relocate(end);
        m_20256_(velocity.m_82520_(0D, -AIR_GRAVITY, 0D));
    }

    private void advanceInWater() {
        // Sub-step so a fast torpedo cannot skip past thin obstacles
        int steps = Math.max(1, (int) Math.ceil(waterSpeed() / 0.12D));
        // For a speed of 0.30, ceil(2.5) gives 3 sub-steps of 0.10 each, so no single move exceeds
        // 0.12.
        Vec3 step = runDirection.m_82490_(waterSpeed() / steps);
        for (int i = 0; i < steps; i++) {
            Vec3 start = m_20182_();
            Vec3 end = start.m_82549_(step);
            if (!loaded(hull(start).m_82367_(hull(end)))) {
                m_146870_();
                return;
            }
            if (sweepImpact(start, end)) {
                return;
            }
            if (!validWaterHull(end)) {
                m_146870_();
                return;
            }
            relocate(end);
            // Range is checked after each sub-step, so the run stops within one sub-step of the
            // maximum.
            waterDistance += step.m_82553_();
            if (waterDistance >= maximumRange()) {
                m_146870_();
                return;
            }
        }
        m_20256_(runDirection.m_82490_(waterSpeed()));
    }

    private boolean sweepImpact(Vec3 start, Vec3 end) {
        Vec3 extents = hullExtents();
        // The union of the start and end hulls, grown by 0.001, covers every block and entity the
        // moving body could touch during this move.
        AABB area = hull(start).m_82367_(hull(end)).m_82400_(1.0E-3D);
        Vec3 blockPoint = null;
        for (VoxelShape shape : m_9236_().m_186434_(this, area)) {
            for (AABB block : shape.m_83299_()) {
                // Growing each block box by the torpedo's half extents turns a box-against-box
                // sweep into a ray test of the centre point from start to end.
                AABB inflated = block.m_82377_(extents.f_82479_, extents.f_82480_, extents.f_82481_);
                // A centre already inside an inflated box counts as a hit at the start, since the
                // ray clip would not report it.
                Optional<Vec3> hit = inflated.m_82390_(start)
                        ? Optional.of(start)
                        : inflated.m_82371_(start, end);
                if (hit.isPresent() && (blockPoint == null
                        || start.m_82557_(hit.get()) < start.m_82557_(blockPoint))) {
                    blockPoint = hit.get();
                }
            }
        }
        // A ship hull hit replaces the block hit only when it is nearer to start.
        Optional<Vec3> shipPoint = WorldWarVsCompat.shipHullImpact(this, start, end, extents);
        if (shipPoint.isPresent() && (blockPoint == null
                || start.m_82557_(shipPoint.get()) < start.m_82557_(blockPoint))) {
            blockPoint = shipPoint.get();
        }
        // Entities are only tested up to the nearest block or hull point, so an entity behind a
        // wall is not hit.
        Vec3 limit = blockPoint == null ? end : blockPoint;

        Entity entityHit = null;
        Vec3 entityPoint = null;
        // Underwater the search is raised and boat hulls lowered so boats above the torpedo are hit
        AABB entitySearch = isWaterRunning() ? area.m_82363_(0D, 0.90D, 0D) : area;
        for (Entity candidate : m_9236_().m_6249_(this, entitySearch, this::m_5603_)) {
            AABB targetHull = isWaterRunning() && candidate instanceof Boat
                    ? candidate.m_20191_().m_82363_(0D, -0.90D, 0D)
                    : candidate.m_20191_();
            AABB inflated = targetHull.m_82377_(extents.f_82479_, extents.f_82480_, extents.f_82481_);
            Optional<Vec3> hit = inflated.m_82390_(start)
                    ? Optional.of(start)
                    : inflated.m_82371_(start, limit);
            if (hit.isPresent() && (entityPoint == null
                    || start.m_82557_(hit.get()) < start.m_82557_(entityPoint))) {
                // The impact event runs only for a candidate nearer than the current best.
                // SKIP_ENTITY passes over it. STOP_AT_CURRENT_NO_DAMAGE places the torpedo at the
                // hit and ends it without a blast.
                var response = ForgeEventFactory.onProjectileImpactResult(this,
                        new EntityHitResult(candidate, hit.get()));
                // A listener may already have ended the torpedo, in which case the sweep stops and
                // reports a hit.
                if (m_213877_()) {
                    return true;
                }
                if (response == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY) {
                    continue;
                }
                if (response == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE) {
                    relocate(hit.get());
                    m_146870_();
                    return true;
                }
                entityHit = candidate;
                entityPoint = hit.get();
            }
        }

        // Because entity rays stop at the block point, an entity hit is never farther than the
        // block hit and takes precedence.
        if (entityHit != null) {
            if (isWaterRunning()) {
                // The partial distance is added before impact so the arming check includes it;
                // hitting 3 blocks into a sub-step after 6 blocks of run counts as 9.
                waterDistance += start.m_82554_(entityPoint);
            }
            impact(entityPoint);
            return true;
        }
        if (blockPoint != null) {
            if (isWaterRunning()) {
                waterDistance += start.m_82554_(blockPoint);
            }
            impact(blockPoint);
            return true;
        }
        return false;
    }

    // True when the whole level hull sits in water that reaches its top and nothing solid is inside
    private boolean validWaterHull(Vec3 point) {
        Vec3 extents = hullExtents(true);
        AABB box = new AABB(point.m_82546_(extents), point.m_82549_(extents));
        if (!loaded(box)) {
            return false;
        }
        for (BlockPos pos : BlockPos.m_121976_(
                Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14107_(box.f_82291_ - 1.0E-6D), Mth.m_14107_(box.f_82292_ - 1.0E-6D),
                Mth.m_14107_(box.f_82293_ - 1.0E-6D))) {
            FluidState state = m_9236_().m_6425_(pos);
            // Each block needs water whose top reaches the box top, or the full block when the box
            // extends above it. A block at y=10 with fluid height 0.9 fails for a box top of
            // 10.95.
            if (!state.m_205070_(FluidTags.f_13131_)
                    || pos.m_123342_() + state.m_76155_(m_9236_(), pos)
                    < Math.min(box.f_82292_, pos.m_123342_() + 1.0D) - 1.0E-6D) {
                return false;
            }
        }
        // Even with enough water, any collision shape inside the box makes the position invalid.
        return !m_9236_().m_186434_(this, box).iterator().hasNext();
    }

    // Inside the world border and every touched chunk is loaded
    private boolean loaded(AABB box) {
        if (!m_9236_().m_6857_().m_61935_(box)) {
            return false;
        }
        // Chunk coordinates are block coordinates shifted right by 4; a box from x=14.5 to x=17.2
        // checks chunks 0 and 1. Only the box's lowest y is used for each probe.
        for (int x = Mth.m_14107_(box.f_82288_) >> 4; x <= Mth.m_14107_(box.f_82291_) >> 4; x++) {
            for (int z = Mth.m_14107_(box.f_82290_) >> 4; z <= Mth.m_14107_(box.f_82293_) >> 4; z++) {
                if (!m_9236_().m_46805_(new BlockPos(x << 4, Mth.m_14107_(box.f_82289_), z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void impact(Vec3 point) {
        relocate(point);
        // Detonation needs a server level, the armed state and no earlier blast. Every other
        // impact only moves the torpedo to the point and ends it.
        if (isArmed() && !detonated && m_9236_() instanceof ServerLevel server) {
            detonated = true;
            FlakDamage.destroyBlocks(this, point, WorldWarConfig.torpedoBreakRadius(),
                    WorldWarConfig.explosionBlockDrops(), WorldWarConfig.maxBrokenBlocks());
            FlakDamage.damageSphere(this, attribution, blastRadius(), blastDamage(), false);
            server.m_8767_(ParticleTypes.f_123812_,
                    m_20185_(), m_20186_(), m_20189_(), 1, 0D, 0D, 0D, 0D);
            server.m_8767_(ParticleTypes.f_123769_,
                    m_20185_(), m_20186_() + 0.60D, m_20189_(), 75, 2.0D, 0.20D, 2.0D, 0.30D);
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 4F, 0.75F);
        }
        m_146870_();
    }

    private Vec3 hullExtents() {
        return hullExtents(isWaterRunning());
    }

    // Half extents of the torpedo body rotated to its pitch and run direction
    private Vec3 hullExtents(boolean levelInWater) {
        Vec3 motion = m_20184_();
        // Level water running, or a near-zero velocity, uses a pitch of 0; otherwise the pitch
        // comes from the velocity's vertical part against its horizontal length.
        double pitch = !levelInWater && motion.m_82556_() > 1.0E-8D
                ? Math.atan2(motion.f_82480_, motion.m_165924_())
                : 0D;
        // At pitch 0 the horizontal half length is 1.05 and the vertical half extent 0.282; at 90
        // degrees they swap to 0.282 and 1.05.
        double horizontalLength = Math.abs(Math.cos(pitch)) * HALF_LENGTH
                + Math.abs(Math.sin(pitch)) * HALF_WIDTH;
        double vertical = Math.abs(Math.sin(pitch)) * HALF_LENGTH
                + Math.abs(Math.cos(pitch)) * HALF_WIDTH;
        // The horizontal length is split between X and Z by the run direction. Running along +Z
        // gives extents of 0.282, 0.282 and 1.05.
        return new Vec3(Math.abs(runDirection.f_82479_) * horizontalLength
                + Math.abs(runDirection.f_82481_) * HALF_HEIGHT,
                vertical,
                Math.abs(runDirection.f_82481_) * horizontalLength
                        + Math.abs(runDirection.f_82479_) * HALF_HEIGHT);
    }

    private AABB hull(Vec3 at) {
        Vec3 extents = hullExtents();
        return new AABB(at.m_82546_(extents), at.m_82549_(extents));
    }

    /**
     * Both the position and the box go through here, so the box always matches the current
     * extents.
     */
    private void relocate(Vec3 at) {
        m_146884_(at);
        m_20011_(hull(at));
    }

    private void rotateToVelocity() {
        Vec3 velocity = m_20184_();
        // A velocity along +Z gives a yaw of 0, and along +X a yaw of -90; the pitch is negated so
        // upward motion gives a negative value.
        m_146922_((float) Math.toDegrees(Math.atan2(-velocity.f_82479_, velocity.f_82481_)));
        m_146926_((float) -Math.toDegrees(Math.atan2(velocity.f_82480_, velocity.m_165924_())));
    }

    private static Vec3 horizontal(Vec3 velocity, float yaw) {
        Vec3 horizontal = new Vec3(velocity.f_82479_, 0D, velocity.f_82481_);
        // Vectors with a squared length of 1.0E-8 or less fall back to the yaw-based heading, the
        // inverse of the yaw formula in rotateToVelocity.
        return horizontal.m_82556_() > 1.0E-8D ? horizontal.m_82541_() :
                new Vec3(-Math.sin(Math.toRadians(yaw)), 0D, Math.cos(Math.toRadians(yaw)));
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // Used as the entity filter in sweepImpact, so only targets FlakDamage accepts are ever
        // tested for hits.
        return FlakDamage.canAffect(target, this, attribution);
    }

    @Override
    public boolean m_271807_() {
        return false;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        attribution.save(tag);
        // Only the X and Z of the run direction are stored; loading rebuilds the vector through
        // horizontal.
        tag.m_128379_("TorpedoWater", isWaterRunning());
        tag.m_128379_("TorpedoDetonated", detonated);
        tag.m_128347_("TorpedoDistance", waterDistance);
        tag.m_128347_("TorpedoDirectionX", runDirection.f_82479_);
        tag.m_128347_("TorpedoDirectionZ", runDirection.f_82481_);
        tag.m_128405_("TorpedoAge", f_19797_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        attribution.load(tag);
        f_19804_.m_135381_(WATER_RUNNING, tag.m_128471_("TorpedoWater"));
        detonated = tag.m_128471_("TorpedoDetonated");
        waterDistance = Math.max(0D, tag.m_128459_("TorpedoDistance"));
        // Normalising again on load repairs a stored direction that is not unit length, and an
        // all-zero one falls back to the saved yaw.
        runDirection = horizontal(new Vec3(tag.m_128459_("TorpedoDirectionX"), 0D,
                tag.m_128459_("TorpedoDirectionZ")), m_146908_());
        f_19797_ = Math.max(0, tag.m_128451_("TorpedoAge"));
        m_20242_(true);
        // Underwater velocity is rebuilt from the current configured speed rather than restored as
        // saved.
        if (isWaterRunning()) {
            m_20256_(runDirection.m_82490_(waterSpeed()));
        }
        // Rebuilds the collision box for the restored direction and water flag.
        relocate(m_20182_());
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        // Refreshed here so the client receives the current owner.
        attribution.setOwner(m_19749_());
        attribution.writeSpawn(buffer);
        Vec3 motion = m_20184_();
        buffer.writeDouble(motion.f_82479_);
        buffer.writeDouble(motion.f_82480_);
        buffer.writeDouble(motion.f_82481_);
        buffer.writeDouble(runDirection.f_82479_);
        buffer.writeDouble(runDirection.f_82481_);
        buffer.writeDouble(waterDistance);
        buffer.writeBoolean(isWaterRunning());
        buffer.m_130130_(f_19797_);
        buffer.writeBoolean(detonated);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        attribution.readSpawn(buffer);
        m_5602_(attribution.owner(m_9236_()));
        // Reads must follow the exact order of writeSpawnData: velocity, direction X and Z,
        // distance, water flag, age, then detonated.
        m_20334_(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        runDirection = horizontal(new Vec3(buffer.readDouble(), 0D, buffer.readDouble()), m_146908_());
        waterDistance = buffer.readDouble();
        f_19804_.m_135381_(WATER_RUNNING, buffer.readBoolean());
        f_19797_ = buffer.m_130242_();
        detonated = buffer.readBoolean();
        relocate(m_20182_());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public AABB m_6921_() {
        // The render culling box is the collision box grown by 1 on every side.
        return m_20191_().m_82400_(1D);
    }

    @Override
    public boolean m_6783_(double distance) {
        // The argument is compared with 320 squared, so it is treated as a squared distance and
        // the check passes under 320 blocks.
        return distance < 320D * 320D;
    }
}
