/*
 * Heavy tank built on the armored-car vehicle, firing tank shells one per round with manual fire,
 * and turning in place. Its two track distances are synced values that onDrivenDistance advances
 * by distance driven plus or minus a turn arc. tick snapshots them before the parent tick runs so
 * the renderer can interpolate; on the client a separate render copy is kept and seeded on the
 * first tick. The bounding box is the rotated hull rectangle, and the gun pivot, muzzle and seat
 * are worked out from pixel offsets on hull and turret yaw.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

/** Tracked heavy tank with a turret-mounted cannon. */
public final class HeavyTankEntity extends ArmoredCarEntity {
    public static final float VEHICLE_HEALTH = 900.0F;
    /**
     * Cumulative distance each track has run, in blocks; it drives track animation on the client.
     */
    private static final EntityDataAccessor<Float> LEFT_TRACK =
            SynchedEntityData.m_135353_(HeavyTankEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RIGHT_TRACK =
            SynchedEntityData.m_135353_(HeavyTankEntity.class, EntityDataSerializers.f_135029_);
    private float previousLeftTrack;
    private float previousRightTrack;
    private float renderLeftTrack;
    private float renderRightTrack;
    /**
     * False until the client's first tick after spawn or load, so interpolation never starts from
     * stale zeros.
     */
    private boolean tracksInitialized;

    @Override
    protected float armorReduction() {
        return 1.0F;
    }

    public HeavyTankEntity(EntityType<? extends HeavyTankEntity> type, Level level) {
        super(type, level);
        setHealth(VEHICLE_HEALTH);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(LEFT_TRACK, 0.0F);
        f_19804_.m_135372_(RIGHT_TRACK, 0.0F);
    }

    @Override
    public void m_8119_() {
        if (m_9236_().f_46443_) {
            // On the first client tick previous equals current, so the tracks do not jump from
            // zero.
            previousLeftTrack = tracksInitialized ? renderLeftTrack : f_19804_.m_135370_(LEFT_TRACK);
            previousRightTrack = tracksInitialized ? renderRightTrack : f_19804_.m_135370_(RIGHT_TRACK);
            renderLeftTrack = f_19804_.m_135370_(LEFT_TRACK);
            renderRightTrack = f_19804_.m_135370_(RIGHT_TRACK);
            tracksInitialized = true;
        } else {
            // The server has no render copy, so previous is just the synced value before the
            // parent tick runs.
            previousLeftTrack = f_19804_.m_135370_(LEFT_TRACK);
            previousRightTrack = f_19804_.m_135370_(RIGHT_TRACK);
        }
        super.m_8119_();
    }

    @Override
    protected double getForwardSpeed() {
        return 0.18D;
    }

    @Override
    protected double getReverseSpeed() {
        // Reverse runs at half forward speed.
        return 0.09D;
    }

    @Override
    protected float getTurnSpeed() {
        return 1.6F;
    }

    @Override
    protected boolean canTurnInPlace() {
        return true;
    }

    @Override
    public double navigationHalfWidth() {
        // Half width 1.4321875 blocks and half length 68/32 = 2.125 blocks, the same figures the
        // bounding box uses.
        return 1.4321875D;
    }

    @Override
    public double navigationHalfLength() {
        return 68.0D / 32.0D;
    }

    @Override
    protected float getMaximumHealth() {
        return VEHICLE_HEALTH;
    }

    @Override
    protected boolean isAutomaticFire() {
        return false;
    }

    @Override
    protected double getShotSpreadDegrees() {
        return WorldWarConfig.tankSpreadDegrees();
    }

    @Override
    protected boolean ignoresSmallArms() {
        return true;
    }

    @Override
    protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.heavy_tank");
    }

    @Override
    protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.HEAVY_TANK.get());
    }

    @Override
    public int m_6893_() {
        return 64;
    }

    @Override
    public boolean isBeltFed() {
        return false;
    }

    @Override
    public boolean isAmmoValid(ItemStack stack) {
        return stack.m_150930_(WorldWarContent.ARTILLERY_SHELL.get());
    }

    @Override
    public int getAmmoUnits(ItemStack stack) {
        return isAmmoValid(stack) ? stack.m_41613_() : 0;
    }

    @Override
    protected void consumeAmmoRound(int slot) {
        ItemStack shells = m_8020_(slot);
        shells.m_41774_(1);
        if (shells.m_41619_()) {
            m_6836_(slot, ItemStack.f_41583_);
        }
    }

    @Override
    protected float npcAimElevation(LivingEntity target) {
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        // Aim uses the same speed as the launch velocity set in createProjectile, so the computed
        // elevation matches the shot.
        return (float) Math.toDegrees(ballisticElevation(Math.sqrt(dx * dx + dz * dz),
                target.m_20188_() - getGunPivotPosition().f_82480_,
                FlakShellEntity.SPEED, FlakShellEntity.GRAVITY));
    }

    @Override
    protected Projectile createProjectile(LivingEntity player) {
        TankShellEntity shell = WorldWarContent.TANK_SHELL.get().m_20615_(m_9236_());
        if (shell != null) {
            shell.m_5602_(player);
            shell.setSourceGun(this);
            shell.m_20256_(getFiringDirection().m_82490_(FlakShellEntity.SPEED));
            shell.m_146922_(m_146908_() + getTurretYaw());
            shell.m_146926_(-getElevation());
        }
        return shell;
    }

    @Override
    protected AABB m_142242_() {
        double yaw = Math.toRadians(m_146908_());
        double halfWidth = 1.4321875D;
        double halfLength = 68.0D / 32.0D;
        // Axis-aligned extents of the rotated rectangle: yaw 0 gives x 1.432 and z 2.125, yaw 90
        // swaps them. Height is 83.2/32 = 2.6 blocks.
        double x = Math.abs(Math.cos(yaw)) * halfWidth + Math.abs(Math.sin(yaw)) * halfLength;
        double z = Math.abs(Math.sin(yaw)) * halfWidth + Math.abs(Math.cos(yaw)) * halfLength;
        return new AABB(
                m_20185_() - x,
                m_20186_(),
                m_20189_() - z,
                m_20185_() + x,
                m_20186_() + 83.2D / 32.0D,
                m_20189_() + z);
    }

    @Override
    protected void onDrivenDistance(double distance, float yawChange) {
        // The turn arc is the yaw change in radians times a 38/32-block half spacing: a 10-degree
        // turn in place adds about 0.207 to the left track and takes it from the right.
        double turnDistance = Math.toRadians(yawChange) * (38.0D / 32.0D);
        f_19804_.m_135381_(LEFT_TRACK,
                f_19804_.m_135370_(LEFT_TRACK) + (float) (distance + turnDistance));
        f_19804_.m_135381_(RIGHT_TRACK,
                f_19804_.m_135370_(RIGHT_TRACK) + (float) (distance - turnDistance));
    }

    public float getRenderLeftTrackDistance(float partialTick) {
        // Before the first client tick there is nothing to blend from, so the raw synced value is
        // used.
        if (m_9236_().f_46443_ && !tracksInitialized) {
            return f_19804_.m_135370_(LEFT_TRACK);
        }
        // Blends from the last snapshot to the current value by the partial tick.
        return Mth.m_14179_(partialTick, previousLeftTrack,
                m_9236_().f_46443_ ? renderLeftTrack : f_19804_.m_135370_(LEFT_TRACK));
    }

    public float getRenderRightTrackDistance(float partialTick) {
        if (m_9236_().f_46443_ && !tracksInitialized) {
            return f_19804_.m_135370_(RIGHT_TRACK);
        }
        return Mth.m_14179_(partialTick, previousRightTrack,
                m_9236_().f_46443_ ? renderRightTrack : f_19804_.m_135370_(RIGHT_TRACK));
    }

    @Override
    protected Vec3 getGunPivotPosition() {
        // Turret ring sits 2px ahead of the hull origin; the gun pivot is 11.7px ahead of the ring.
        double h = Math.toRadians(m_146908_());
        double t = Math.toRadians(m_146908_() + getTurretYaw());
        // The turret ring is offset along hull yaw and the gun pivot along turret yaw; height is a
        // fixed 1.9725 blocks.
        return m_20182_().m_82520_(
                -2.0 * Math.sin(h) / 16.0 - 11.7 * Math.sin(t) / 16.0,
                1.9725D,
                2.0 * Math.cos(h) / 16.0 + 11.7 * Math.cos(t) / 16.0);
    }

    @Override
    public Vec3 getMuzzlePosition() {
        // The 49.1px tube pivots 11.7px ahead of the turret ring; its reach and height
        // follow the elevation.
        double h = Math.toRadians(m_146908_());
        double t = Math.toRadians(m_146908_() + getTurretYaw());
        double p = Math.toRadians(getElevation());
        // Horizontal reach shrinks as elevation rises: at 0 degrees forward is 60.8/16 = 3.8
        // blocks and the tube tip is 31.4/16 blocks up, plus the model offset.
        double forward = (11.7 + 49.1 * Math.cos(p)) / 16.0;
        return m_20182_().m_82520_(
                -2.0 * Math.sin(h) / 16.0 - forward * Math.sin(t),
                (31.4 + 49.1 * Math.sin(p)) / 16.0 + MODEL_Y_OFFSET,
                2.0 * Math.cos(h) / 16.0 + forward * Math.cos(t))
                .m_82549_(getFiringDirection().m_82490_(0.06D));
    }

    @Override
    public Vec3 getSeatPosition() {
        // The offset turns with hull yaw only; 0.017453292 converts degrees to radians, so at yaw
        // 0 the seat is 0.5 left and 1.30 forward.
        return m_20182_().m_82549_(new Vec3(
                -8.0D / 16.0D,
                -0.12156250000000002D,
                1.2978125D)
                .m_82524_(-m_146908_() * 0.017453292F));
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        double yaw = Math.toRadians(m_146908_());
        // Tries 2 blocks to one side of the hull, then the other, and takes the first spot where
        // the passenger's moved box has no collision.
        for (double side : new double[]{2.0D, -2.0D}) {
            Vec3 candidate = m_20182_().m_82520_(Math.cos(yaw) * side, 0.1D, Math.sin(yaw) * side);
            if (m_9236_().m_45756_(passenger, passenger.m_20191_()
                    .m_82383_(candidate.m_82546_(passenger.m_20182_())))) {
                return candidate;
            }
        }
        // If both sides are blocked, the passenger is set 2.8 blocks above the tank.
        return m_20182_().m_82520_(0.0D, 2.8D, 0.0D);
    }

    @Override
    public void loadGunData(CompoundTag tag) {
        super.loadGunData(tag);
        // Makes the client reseed its render copies on its next tick after a load.
        tracksInitialized = false;
    }
}
