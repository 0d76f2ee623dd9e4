/*
 * Turns the anti-aircraft gun base into a heavy, single-shot cannon whose horizontal aim is held
 * inside an arc around a fixed base yaw. The base yaw is taken on the server the first time the
 * entity is positioned, or restored from saved data. Once the compat layer reports a ship, the
 * base yaw is stored relative to the hull so the arc turns with the ship. Each tick,
 * refreshBaseYaw recomputes the world-space base and syncs it for clients, and applyTraverse,
 * getTraverseError and canAimAtWorldYaw all measure the gun's yaw against it. Ammo is large
 * artillery shells, one per round; pivot, muzzle and seat are model-pixel offsets rotated by body
 * plus turret yaw.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

public abstract class HeavyCannonBaseEntity extends AAMachineGunEntity implements EnclosedVehicle {
    public static final float MAX_ELEVATION = 45.0F;
    public static final float MAX_HEALTH = 600.0F;
    /**
     * Ticks between shots; at 20 ticks per second this is three seconds.
     */
    public static final int SHOT_INTERVAL_TICKS = 60;

    /**
     * Base yaw as stored: absolute until anchored, then relative to the ship hull, and in
     * whichever form it is written to the save tag.
     */
    private static final EntityDataAccessor<Float> BASE_YAW =
            SynchedEntityData.m_135353_(HeavyCannonBaseEntity.class, EntityDataSerializers.f_135029_);
    /**
     * World-space base yaw, synced so clients can read it without asking the hull compat layer.
     */
    private static final EntityDataAccessor<Float> BASE_YAW_WORLD =
            SynchedEntityData.m_135353_(HeavyCannonBaseEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Offsets in model pixels; modelToWorld divides them by 16 to get blocks, and negative Z
     * points forward.
     */
    private static final double TRUNNION_Y = 27.0D;
    private static final double TRUNNION_Z = -20.0D;
    private static final double MUZZLE_Y = 1.2D;
    private static final double MUZZLE_Z = -79.8D;
    private static final double CREW_Y = 6.0D;
    private static final double CREW_Z = 18.0D;

    /**
     * Set once, on first server positioning or on loading a tag with BaseYaw, so later moves never
     * reset the base.
     */
    private boolean baseYawCaptured;
    private boolean baseYawAnchored;
    private float cachedBaseYawWorld;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first refresh always runs.
     */
    private long baseYawRefreshTick = Long.MIN_VALUE;
    /**
     * Game time the traverse budget belongs to; traverseUsedThisTick counts degrees already turned
     * in that tick.
     */
    private long traverseBudgetTick = Long.MIN_VALUE;
    private float traverseUsedThisTick;

    protected HeavyCannonBaseEntity(EntityType<? extends HeavyCannonBaseEntity> type, Level level) {
        super(type, level);
        setHealth(MAX_HEALTH);
    }

    @Override
    protected float armorReduction() {
        return 1.0F;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(BASE_YAW, 0.0F);
        f_19804_.m_135372_(BASE_YAW_WORLD, 0.0F);
    }

    public float getBaseYaw() {
        return f_19804_.m_135370_(BASE_YAW);
    }

    public float getEffectiveBaseYaw() {
        // The server refreshes before reading its cache, while the client relies on the synced
        // world value.
        if (!m_9236_().f_46443_) {
            refreshBaseYaw();
        }
        return m_9236_().f_46443_ ? f_19804_.m_135370_(BASE_YAW_WORLD) : cachedBaseYawWorld;
    }

    @Override
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        super.m_7678_(x, y, z, yaw, pitch);
        // Only the first server-side positioning captures the yaw, wrapped into -180..180 (270
        // becomes -90).
        if (!m_9236_().f_46443_ && !baseYawCaptured) {
            baseYawCaptured = true;
            baseYawAnchored = false;
            f_19804_.m_135381_(BASE_YAW, Mth.m_14177_(yaw));
            cachedBaseYawWorld = Mth.m_14177_(yaw);
            f_19804_.m_135381_(BASE_YAW_WORLD, cachedBaseYawWorld);
        }
    }

    @Override
    public void m_8119_() {
        // Refreshing before the parent tick lets any aiming inside that tick use this tick's hull
        // rotation.
        if (!m_9236_().f_46443_) {
            refreshBaseYaw();
        }
        super.m_8119_();
    }

    private void refreshBaseYaw() {
        if (m_9236_().f_46443_ || !baseYawCaptured) {
            return;
        }
        long now = m_9236_().m_46467_();
        // Runs at most once per game tick, however many callers ask for the effective base yaw.
        if (baseYawRefreshTick == now) {
            return;
        }
        baseYawRefreshTick = now;
        float hull = 0.0F;
        if (!baseYawAnchored) {
            // Returning here leaves the cache at the captured absolute yaw; the refresh tick is
            // already stamped, so it tries again next tick.
            if (WorldWarVsCompat.shipIdOf(this) < 0) {
                return; // no hull yet: base stays absolute until the vehicle is on a ship
            }
            hull = WorldWarVsCompat.hullRotation(this);
            // Anchors from the stored absolute base, not the current body yaw. For example, base 90
            // and hull 30 store 60, and the world base is then still 60 + 30 = 90.
            f_19804_.m_135381_(BASE_YAW, Mth.m_14177_(getBaseYaw() - hull));
            baseYawAnchored = true;
        } else {
            hull = WorldWarVsCompat.hullRotation(this);
        }
        // World base is the relative base plus hull rotation, or the absolute base when no hull
        // has been seen.
        cachedBaseYawWorld = Mth.m_14177_(getBaseYaw() + hull);
        f_19804_.m_135381_(BASE_YAW_WORLD, cachedBaseYawWorld);
    }

    @Override
    protected void applyTraverse(float degrees) {
        // Only the server turns the gun, and a NaN or infinite request is dropped rather than
        // poisoning the yaw.
        if (m_9236_().f_46443_ || !Float.isFinite(degrees)) {
            return;
        }
        long now = m_9236_().m_46467_();
        // A new game tick starts a fresh budget.
        if (traverseBudgetTick != now) {
            traverseBudgetTick = now;
            traverseUsedThisTick = 0.0F;
        }
        // The configured speed is per second, split over 20 ticks: a speed of 40 gives 2 degrees
        // per tick, and if 1.5 was already used only 0.5 remains.
        float remaining = Math.max(0.0F, WorldWarConfig.heavyCannonTraverseSpeed() / 20.0F - traverseUsedThisTick);
        if (remaining <= 0.0F) {
            return;
        }
        float limit = WorldWarConfig.heavyCannonTraverse();
        // Gun's current yaw measured from the world base, wrapped into -180..180.
        float current = Mth.m_14177_(m_146908_() + getTurretYaw() - getEffectiveBaseYaw());
        float requested = current + degrees;
        // A limit of 180 or more is a full circle, so no clamp applies.
        if (limit < 180.0F) {
            requested = Mth.m_14036_(requested, -limit, limit);
        }
        // For example, limit 60, current 55 and a request of +20 ask for 75, clamped to 60, so a
        // 5-degree turn; with 2 degrees remaining the step is 2.
        float step = Mth.m_14036_(requested - current, -remaining, remaining);
        if (step == 0.0F) {
            return;
        }
        // Only the body yaw turns; the turret yaw offset stays as it is.
        m_146922_(Mth.m_14177_(m_146908_() + step));
        traverseUsedThisTick += Math.abs(step);
    }

    @Override
    protected void aimAtWorldYaw(float worldYaw) {
        // A yaw outside the arc leaves the gun where it is.
        if (canAimAtWorldYaw(worldYaw)) {
            applyTraverse(getTraverseError(worldYaw));
        }
    }

    @Override
    protected float getTraverseError(float worldYaw) {
        float base = getEffectiveBaseYaw();
        float current = Mth.m_14177_(m_146908_() + getTurretYaw() - base);
        float desired = Mth.m_14177_(worldYaw - base);
        float difference = desired - current;
        // With a limited arc the difference is not wrapped, so the gun turns the long way round
        // inside the arc instead of through the back; with limit 150, current -140 and desired 140
        // it turns +280 rather than -80.
        return WorldWarConfig.heavyCannonTraverse() < 180.0F ? difference : Mth.m_14177_(difference);
    }

    @Override
    protected boolean canAimAtWorldYaw(float worldYaw) {
        // True only when the yaw lies within the configured traverse of the world base, both
        // sides.
        return Float.isFinite(worldYaw)
                && Math.abs(Mth.m_14177_(worldYaw - getEffectiveBaseYaw())) <= WorldWarConfig.heavyCannonTraverse();
    }

    @Override
    public boolean canAttackTarget(LivingEntity target) {
        if (!super.canAttackTarget(target)) {
            return false;
        }
        // atan2(-dx, dz) gives the game's yaw convention: a target straight along +Z is 0, one
        // along -X is 90.
        float worldYaw = (float) Math.toDegrees(Math.atan2(
                -(target.m_20185_() - m_20185_()), target.m_20189_() - m_20189_()));
        return canAimAtWorldYaw(worldYaw);
    }

    @Override
    public float getViewYaw(float partialTick) {
        // Yaw is interpolated through the shortest way round so it does not spin across the wrap;
        // pitch is a plain linear blend.
        return Mth.m_14189_(partialTick, f_19859_, m_146908_());
    }

    @Override
    public float getViewPitch(float partialTick) {
        return Mth.m_14179_(partialTick, f_19860_, m_146909_());
    }

    @Override
    public void saveGunData(CompoundTag tag) {
        super.saveGunData(tag);
        tag.m_128350_("BaseYaw", getBaseYaw());
        // The flag records whether BaseYaw is hull-relative, so a reload knows how to read it.
        tag.m_128379_("BaseYawRelative", baseYawAnchored);
    }

    @Override
    public void loadGunData(CompoundTag tag) {
        super.loadGunData(tag);
        // Clearing the tick stamps makes the next refresh and traverse run as a new tick.
        baseYawRefreshTick = Long.MIN_VALUE;
        traverseBudgetTick = Long.MIN_VALUE;
        traverseUsedThisTick = 0.0F;
        // A tag without BaseYaw leaves the capture flag untouched, so the next first positioning
        // still captures.
        if (tag.m_128441_("BaseYaw")) {
            baseYawCaptured = true;
            if (tag.m_128471_("BaseYawRelative")) {
                baseYawAnchored = true;
                f_19804_.m_135381_(BASE_YAW, tag.m_128457_("BaseYaw"));
            } else {
                // Without the relative flag the stored yaw is absolute; it is re-anchored
                // to the hull once one exists.
                baseYawAnchored = false;
                f_19804_.m_135381_(BASE_YAW, tag.m_128457_("BaseYaw"));
            }
            // The hull is only consulted for a relative base; an absolute base is already a world
            // yaw.
            float hull = baseYawAnchored ? WorldWarVsCompat.hullRotation(this) : 0.0F;
            cachedBaseYawWorld = Mth.m_14177_(getBaseYaw() + hull);
            f_19804_.m_135381_(BASE_YAW_WORLD, cachedBaseYawWorld);
        }
    }

    @Override
    protected float getMaximumElevation() {
        return MAX_ELEVATION;
    }

    @Override
    protected float getMaximumHealth() {
        return MAX_HEALTH;
    }

    @Override
    protected int getShotIntervalTicks() {
        return SHOT_INTERVAL_TICKS;
    }

    @Override
    protected double getShotSpreadDegrees() {
        return WorldWarConfig.heavyCannonSpreadDegrees();
    }

    @Override
    protected boolean isAutomaticFire() {
        return false;
    }

    @Override
    protected boolean ignoresSmallArms() {
        return true;
    }

    @Override
    public boolean isBeltFed() {
        return false;
    }

    @Override
    public int m_6893_() {
        return 64;
    }

    @Override
    public boolean isAmmoValid(ItemStack stack) {
        return stack.m_150930_(WorldWarContent.LARGE_ARTILLERY_SHELL.get());
    }

    @Override
    public int getAmmoUnits(ItemStack stack) {
        // Each valid shell counts as one round, so a stack of 12 shells gives 12.
        return isAmmoValid(stack) ? stack.m_41613_() : 0;
    }

    @Override
    protected void consumeAmmoRound(int slot) {
        ItemStack shells = m_8020_(slot);
        shells.m_41774_(1);
        // An emptied stack is swapped for the empty stack constant in its slot.
        if (shells.m_41619_()) {
            m_6836_(slot, ItemStack.f_41583_);
        }
    }

    @Override
    protected Projectile createProjectile(LivingEntity player) {
        // If the shell cannot be created, null is returned without any setup.
        LargeShellEntity shell = WorldWarContent.LARGE_SHELL.get().m_20615_(m_9236_());
        if (shell != null) {
            shell.m_5602_(player);
            shell.setSourceGun(this);
            // Velocity is the firing direction scaled to shell speed; yaw and pitch are set to
            // match, with pitch negated because the game treats negative pitch as up.
            shell.m_20256_(getFiringDirection().m_82490_(LargeShellEntity.SPEED));
            shell.m_146922_(m_146908_() + getTurretYaw());
            shell.m_146926_(-getElevation());
        }
        return shell;
    }

    @Override
    protected float npcAimElevation(LivingEntity target) {
        // Horizontal distance comes from dx and dz; the height term uses the same pivot that
        // getGunPivotPosition gives.
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        // Height is measured from the trunnion pivot to the target's eyes.
        return (float) Math.toDegrees(ballisticElevation(Math.sqrt(dx * dx + dz * dz),
                target.m_20188_() - getGunPivotPosition().f_82480_,
                LargeShellEntity.SPEED, LargeShellEntity.GRAVITY_PER_TICK));
    }

    /** Number of barrels; rounds alternate through the barrels via the salvo counter. */
    protected int barrelCount() {
        // Default of one barrel; subclasses raise it, and the salvo size follows.
        return 1;
    }

    /** Lateral barrel offset in model pixels. */
    protected double barrelOffsetX(int index) {
        return 0.0D;
    }

    @Override
    protected int getSalvoSize() {
        return barrelCount();
    }

    protected int activeBarrel() {
        // Clamps the salvo index to the last barrel, so a single-barrel cannon always uses barrel
        // 0.
        return Math.min(getSalvoIndex(), Math.max(0, barrelCount() - 1));
    }

    @Override
    protected Vec3 getGunPivotPosition() {
        // Elevation pivots at the trunnion axle.
        return m_20182_().m_82549_(modelToWorld(0.0D, TRUNNION_Y, TRUNNION_Z));
    }

    @Override
    public Vec3 getMuzzlePosition() {
        // The muzzle offset is rotated about the trunnion by the current elevation.
        double angle = Math.toRadians(getElevation());
        // Rotates the muzzle's Y/Z offset about the trunnion; because forward is negative Z,
        // positive elevation raises it. At 45 degrees y is about 57.3 and z about -55.6 pixels.
        double y = MUZZLE_Y * Math.cos(angle) - MUZZLE_Z * Math.sin(angle);
        double z = MUZZLE_Y * Math.sin(angle) + MUZZLE_Z * Math.cos(angle);
        // A further 0.06 blocks along the firing direction puts the spawn point just past the
        // bore.
        return m_20182_().m_82549_(modelToWorld(barrelOffsetX(activeBarrel()), TRUNNION_Y + y, TRUNNION_Z + z))
                .m_82549_(getFiringDirection().m_82490_(0.06D));
    }

    @Override
    public Vec3 getSeatPosition() {
        return m_20182_().m_82549_(modelToWorld(0.0D, CREW_Y, CREW_Z));
    }

    private Vec3 modelToWorld(double modelX, double modelY, double modelZ) {
        // Body plus turret yaw, so pivot, muzzle and seat all swing with the turret. At yaw 0,
        // modelZ -16 gives one block along +Z and modelX 16 gives one block along -X.
        double yaw = Math.toRadians(m_146908_() + getTurretYaw());
        double ahead = -modelZ / 16.0D;
        double side = modelX / 16.0D;
        return new Vec3(
                -ahead * Math.sin(yaw) - side * Math.cos(yaw),
                modelY / 16.0D + MODEL_Y_OFFSET,
                ahead * Math.cos(yaw) - side * Math.sin(yaw));
    }
}
