/*
 * Drives a wheeled gun vehicle. A rider's packets through acceptDriveInput, or an NPC route
 * through driveByNpc and faceByNpc, set forwardInput and turnInput, and updateVehicleMotion turns
 * them each update into an eased speed, a collision-checked yaw change and a move. Inputs are
 * cleared once neither source has refreshed them within 5 ticks of world time. Steering and wheel
 * angles are synched data; m_8119_ keeps previous and render copies so the getRender methods can
 * interpolate between updates. Turret pivot, muzzle, seat and dismount points are built from body
 * yaw plus turret yaw, in sixteenths of a block.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;

public class ArmoredCarEntity extends AAMachineGunEntity implements EnclosedVehicle {
    public static final float MIN_ELEVATION = -15f;
    public static final float MAX_ELEVATION = 30f;
    public static final float VEHICLE_HEALTH = 480f;

    @Override
    protected float armorReduction() {
        return 0.75f;
    }

    private static final EntityDataAccessor<Float> WHEEL_ROTATION =
            SynchedEntityData.m_135353_(ArmoredCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> STEERING =
            SynchedEntityData.m_135353_(ArmoredCarEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Half of a 27/16 by 50/16 footprint (0.84375 by 1.5625); both m_142242_ and navigationBox
     * rotate this rectangle by yaw.
     */
    private static final double HALF_WIDTH = 27d / 32d;
    private static final double HALF_LENGTH = 50d / 32d;

    private float forwardInput;
    private float turnInput;
    /**
     * World time of the last NPC drive command, or MIN_VALUE when there is none;
     * updateVehicleMotion keeps NPC controls active for 5 ticks after it.
     */
    private long npcDriveTick = Long.MIN_VALUE;
    /**
     * World time of the last accepted player packet, with MIN_VALUE meaning none; it gates player
     * control the same way.
     */
    private long lastDriveInput = Long.MIN_VALUE;
    /**
     * Signed speed along the facing in blocks per tick, positive forward; eased toward the input
     * each update rather than set.
     */
    private double speed;
    private float previousWheelRotation;
    private float previousSteering;
    private float renderWheelRotation;
    private float renderSteering;
    private boolean renderWheelsInitialized;
    /**
     * Target pose stored by m_6453_ and consumed step by step where f_46443_ is set.
     */
    private int interpolationSteps;
    private double targetX;
    private double targetY;
    private double targetZ;
    private float targetYaw;
    private final ArmoredVehicleNavigation npcNavigation = new ArmoredVehicleNavigation(this);

    public ArmoredCarEntity(EntityType<? extends ArmoredCarEntity> type, Level level) {
        super(type, level);
        m_20242_(false);
        m_274367_(1f);
        setHealth(VEHICLE_HEALTH);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(WHEEL_ROTATION, 0f);
        f_19804_.m_135372_(STEERING, 0f);
    }

    public void acceptDriveInput(ServerPlayer player, int forward, int turn, int turretTurn, int pitch,
                                 boolean fire) {
        // Packets are ignored unless the sender is the current m_6688_ entity, sender and car pass
        // m_6084_, m_5833_ is false and f_36096_ is the same object as f_36095_;
        // updateVehicleMotion repeats this test for controlsActive.
        if (player != m_6688_() || !player.m_6084_()
                || player.m_5833_() || player.f_36096_ != player.f_36095_ || !m_6084_()) {
            return;
        }
        super.acceptInput(player, turretTurn, pitch, fire);
        // Any integer beyond ±1 counts as full input.
        forwardInput = Mth.m_14036_(forward, -1f, 1f);
        turnInput = Mth.m_14036_(turn, -1f, 1f);
        lastDriveInput = m_9236_().m_46467_();
    }

    public void driveByNpc(Vec3 destination) {
        if (m_9236_().f_46443_ || destination == null || !m_6084_()) return;
        ArmoredVehicleNavigation.Input input = npcNavigation.drive(destination);
        forwardInput = Mth.m_14036_(input.forward(), -1f, 1f);
        turnInput = Mth.m_14036_(input.turn(), -1f, 1f);
        // Stamping the tick keeps controlsActive true and stops updateVehicleMotion re-reading the
        // HQ order on the next tick.
        npcDriveTick = m_9236_().m_46467_();
    }

    public void stopNpcDriving() {
        turnInput = 0f;
        forwardInput = 0f;
        speed = 0d;
        // The tick is stamped even when stopping, so the zero input stays asserted for 5 ticks
        // instead of clearInput resetting the route.
        npcDriveTick = m_9236_().m_46467_();
    }

    public String getNpcDriveStatus() {
        return npcNavigation.status();
    }

    public void resetNpcRoute() {
        npcNavigation.reset();
    }

    /**
     * An error of 3 degrees or less counts as facing, and the car stops. Turn input saturates once
     * the error reaches 18 degrees. A car that cannot turn in place must roll: backward, steering
     * the other way, when the error exceeds 100 degrees, otherwise forward.
     */
    public boolean faceByNpc(float yaw) {
        float error = Mth.m_14177_(yaw - m_146908_());
        if (Math.abs(error) <= 3f) {
            stopNpcDriving();
            return true;
        }
        // Example: error 50 gives forward 1, turn clamp(50/18)=1; error 150 gives forward -1, turn
        // -1; error 9 gives forward 1, turn 0.5.
        forwardInput = canTurnInPlace() ? 0f : (Math.abs(error) > 100f ? -1f : 1f);
        turnInput = Mth.m_14036_(error / 18f, -1f, 1f) * (forwardInput < 0f ? -1f : 1f);
        npcDriveTick = m_9236_().m_46467_();
        return false;
    }

    public boolean isNpcStationary() {
        return Math.abs(speed) < 0.01d && forwardInput == 0f && turnInput == 0f;
    }

    /**
     * Axis-aligned box enclosing the footprint rotated to yaw: at 0 it is ±0.84375 in x and
     * ±1.5625 in z, at 90 the two swap, at 45 both are about ±1.70.
     */
    public AABB navigationBox(Vec3 at, float yaw) {
        double radians = Math.toRadians(yaw);
        double halfX = Math.abs(Math.cos(radians)) * navigationHalfWidth()
                + Math.abs(Math.sin(radians)) * navigationHalfLength();
        double halfZ = Math.abs(Math.sin(radians)) * navigationHalfWidth()
                + Math.abs(Math.cos(radians)) * navigationHalfLength();
        return new AABB(at.f_82479_ - halfX, at.f_82480_, at.f_82481_ - halfZ, at.f_82479_ + halfX,
                at.f_82480_ + m_20206_(), at.f_82481_ + halfZ);
    }

    public double navigationHalfWidth() {
        return HALF_WIDTH;
    }

    public double navigationHalfLength() {
        return HALF_LENGTH;
    }

    @Override
    public void clearInput() {
        super.clearInput();
        turnInput = 0f;
        forwardInput = 0f;
        // Resetting the timestamps means controlsActive stays false until a fresh packet or NPC
        // command arrives; the NPC route is dropped as well.
        lastDriveInput = Long.MIN_VALUE;
        speed = 0d;
        npcDriveTick = Long.MIN_VALUE;
        npcNavigation.reset();
    }

    @Override
    public void m_8119_() {
        if (m_9236_().f_46443_) {
            // On the f_46443_ side, previous becomes the last render value, so interpolation spans
            // one update; before the first update it copies the synched value so wheels don't
            // sweep from zero.
            previousWheelRotation = renderWheelsInitialized ? renderWheelRotation : getWheelRotation();
            previousSteering = renderWheelsInitialized ? renderSteering : getSteeringAngle();
            renderWheelRotation = getWheelRotation();
            renderSteering = getSteeringAngle();
            renderWheelsInitialized = true;
        } else {
            previousWheelRotation = getWheelRotation();
            previousSteering = getSteeringAngle();
        }
        super.m_8119_();
    }

    @Override
    protected void updateVehicleMotion() {
        if (m_9236_().f_46443_) {
            // Phase 1/steps eases toward the target: with 3 steps it covers 1/3, then 1/2, then
            // the rest, landing exactly on it.
            if (interpolationSteps > 0) {
                double phase = 1d / interpolationSteps;
                m_146922_(m_146908_() + Mth.m_14177_(targetYaw - m_146908_()) * (float) phase);
                m_6034_(Mth.m_14139_(phase, m_20185_(), targetX), Mth.m_14139_(phase, m_20186_(), targetY),
                        Mth.m_14139_(phase, m_20189_(), targetZ));
                interpolationSteps--;
            }
            m_20256_(Vec3.f_82478_);
            return;
        }

        long now = m_9236_().m_46467_();
        // HQ orders are re-applied only when no NPC drive command came this tick or the previous
        // one.
        if (npcDriveTick == Long.MIN_VALUE || now - npcDriveTick > 1L) {
            LivingEntity rider = m_6688_();
            if (rider instanceof ArmySoldierEntity soldier && HeadquartersOrders.hasOrder(soldier)
                    && !soldier.isGuiInteractionPaused()) {
                CompoundTag order = soldier.getPersistentData();
                int kind = order.m_128451_("aw_addon_hq_order");
                // Order kinds 1 and 2 with integer x, y, z drive to the centre of that block
                // column, hence the +0.5.
                if ((kind == 1 || kind == 2)
                        && order.m_128441_("x") && order.m_128441_("y") && order.m_128441_("z")) {
                    driveByNpc(new Vec3(order.m_128451_("x") + 0.5d, order.m_128451_("y"),
                            order.m_128451_("z") + 0.5d));
                }
            }
        }

        // && binds tighter than ||, so this is either a recent NPC command or a valid player rider
        // with a packet at most 5 ticks old.
        boolean controlsActive = npcDriveTick != Long.MIN_VALUE && now - npcDriveTick <= 5L
                || m_6688_() instanceof ServerPlayer player && player.m_6084_()
                && !player.m_5833_() && player.f_36096_ == player.f_36095_
                && lastDriveInput != Long.MIN_VALUE
                && m_9236_().m_46467_() - lastDriveInput <= 5L;
        if (!controlsActive) clearInput();

        // Full forward aims at 0.24 and full reverse at -0.12 blocks per tick.
        double desired = forwardInput > 0f ? forwardInput * getForwardSpeed()
                : (forwardInput < 0f ? forwardInput * getReverseSpeed() : 0d);
        // Each tick speed moves at most +0.012 or -0.018, by sign rather than direction: 0 to 0.24
        // takes 20 ticks, 0.24 to 0 about 14, 0 to -0.12 about 7.
        speed += Mth.m_14008_(desired - speed, -0.018d, 0.012d);
        if (Math.abs(speed) < 0.002d && forwardInput == 0f) speed = 0d;
        // Steering eases 40% toward turnInput × 25 degrees per tick, e.g. 0 → 10 → 16 → 19.6.
        f_19804_.m_135381_(STEERING, Mth.m_14179_(0.4f, getSteeringAngle(), turnInput * 25f));

        float startYaw = m_146908_();
        if (Math.abs(speed) > 0.002d || (canTurnInPlace() && turnInput != 0f)) {
            // Turn rate scales with speed up to 0.08: at 0.04 a full input gives 1.2 degrees per
            // tick. Backing up flips it so the car swings like a reversing wheeled vehicle.
            float yawChange = turnInput * getTurnSpeed()
                    * (canTurnInPlace() ? 1f : (float) Math.min(1d, Math.abs(speed) / 0.08d))
                    * (speed < -0.002d ? -1 : 1);
            m_146922_(Mth.m_14177_(startYaw + yawChange));
            // The rotated box is checked with m_45756_ first; when it fails, the old yaw is
            // restored before the box is set.
            if (!m_9236_().m_45756_(this, m_142242_())) m_146922_(startYaw);
            m_20011_(m_142242_());
        }

        double yaw = Math.toRadians(m_146908_());
        // Gravity of 0.08 per tick, capped at -0.8.
        double verticalSpeed = Math.max(-0.8d, m_20184_().f_82480_ - 0.08d);
        double oldX = m_20185_();
        double oldZ = m_20189_();
        m_20334_(-Math.sin(yaw) * speed, verticalSpeed, Math.cos(yaw) * speed);
        m_6478_(MoverType.SELF, m_20184_());
        // Hitting something sideways (f_19862_) kills speed so the car doesn't keep pushing.
        if (f_19862_) speed = 0d;
        m_20334_(0d, m_20096_() ? 0d : verticalSpeed * 0.98d, 0d);

        // Movement is projected onto the facing, so sideways pushes don't spin the wheels. At 0.24
        // per tick the wheels turn about 0.24 / 0.35625 × 57.3 ≈ 38.6 degrees.
        double distance = (m_20185_() - oldX) * -Math.sin(yaw) + (m_20189_() - oldZ) * Math.cos(yaw);
        // Rolled distance over the wheel radius, converted to degrees.
        f_19804_.m_135381_(WHEEL_ROTATION,
                getWheelRotation() + (float) (distance / 0.35625d * 57.2957763671875d));
        // Empty here; an override receives each update's projected distance and wrapped yaw
        // change.
        onDrivenDistance(distance, Mth.m_14177_(m_146908_() - startYaw));
        f_19812_ = true;
    }

    protected double getForwardSpeed() {
        return 0.24d;
    }

    protected double getReverseSpeed() {
        return 0.12d;
    }

    protected float getTurnSpeed() {
        return 2.4f;
    }

    /**
     * False makes faceByNpc roll instead of pivoting and scales turning by speed.
     */
    protected boolean canTurnInPlace() {
        return false;
    }

    protected void onDrivenDistance(double distance, float yawChange) {
    }

    /**
     * Same rotated footprint as navigationBox at the current pose, but with a fixed height of
     * 2.15.
     */
    protected AABB m_142242_() {
        double yaw = Math.toRadians(m_146908_());
        double halfX = Math.abs(Math.cos(yaw)) * HALF_WIDTH + Math.abs(Math.sin(yaw)) * HALF_LENGTH;
        double halfZ = Math.abs(Math.sin(yaw)) * HALF_WIDTH + Math.abs(Math.cos(yaw)) * HALF_LENGTH;
        return new AABB(m_20185_() - halfX, m_20186_(), m_20189_() - halfZ,
                m_20185_() + halfX, m_20186_() + 2.15d, m_20189_() + halfZ);
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        targetX = x;
        targetY = y;
        targetZ = z;
        targetYaw = yaw;
        // At least one step, so the 1/steps phase never divides by zero; the teleport flag is not
        // used.
        interpolationSteps = Math.max(1, steps);
    }

    @Override
    public boolean m_6109_() {
        return false;
    }

    @Override
    protected float getMinimumElevation() {
        return MIN_ELEVATION;
    }

    @Override
    protected float getMaximumElevation() {
        return MAX_ELEVATION;
    }

    @Override
    protected float getMaximumHealth() {
        return VEHICLE_HEALTH;
    }

    @Override
    protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.armored_car");
    }

    @Override
    protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.ARMORED_CAR.get());
    }

    @Override
    protected Vec3 getGunPivotPosition() {
        // Pivot lies 2/16 behind centre along the body, then 5.8/16 along the turret direction,
        // 1.8225 up.
        double body = Math.toRadians(m_146908_());
        double total = Math.toRadians(m_146908_() + getTurretYaw());
        return m_20182_().m_82520_(2d * Math.sin(body) / 16d - 5.8d * Math.sin(total) / 16d, 1.8225d,
                -2d * Math.cos(body) / 16d + 5.8d * Math.cos(total) / 16d);
    }

    @Override
    public Vec3 getMuzzlePosition() {
        double body = Math.toRadians(m_146908_());
        double total = Math.toRadians(m_146908_() + getTurretYaw());
        double pitch = Math.toRadians(getElevation());
        // The 16.3/16 barrel rotates with elevation around a point 5.8/16 forward and 29/16 up; at
        // elevation 0 forward is 22.1/16 ≈ 1.38. The result is nudged 0.06 along the firing
        // direction.
        double forward = (5.8d + 16.3d * Math.cos(pitch) - 0.07d * Math.sin(pitch)) / 16d;
        double height = (29d + 0.07d * Math.cos(pitch) + 16.3d * Math.sin(pitch)) / 16d + MODEL_Y_OFFSET;
        return m_20182_().m_82520_(2d * Math.sin(body) / 16d - forward * Math.sin(total), height,
                -2d * Math.cos(body) / 16d + forward * Math.cos(total))
                .m_82549_(getFiringDirection().m_82490_(0.06d));
    }

    @Override
    public Vec3 getSeatPosition() {
        double body = Math.toRadians(m_146908_());
        return m_20182_().m_82520_(2d * Math.sin(body) / 16d, 0.20687499999999992d,
                -2d * Math.cos(body) / 16d);
    }

    @Override
    protected void m_19956_(Entity rider, Entity.MoveFunction moveFunction) {
        super.m_19956_(rider, moveFunction);
        if (rider instanceof LivingEntity living) {
            // The rider is turned to face the turret, not the hull.
            living.m_5618_(m_146908_() + getTurretYaw());
        }
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        double yaw = Math.toRadians(m_146908_());
        // Tries 1.5 blocks to each side, perpendicular to the facing (-sin, cos), taking the first
        // spot where m_45756_ accepts the passenger's box; otherwise 2.3 above the car.
        for (double side : new double[]{1.5d, -1.5d}) {
            Vec3 candidate = m_20182_().m_82520_(Math.cos(yaw) * side, 0.1d, Math.sin(yaw) * side);
            if (m_9236_().m_45756_(passenger, passenger.m_20191_()
                    .m_82383_(candidate.m_82546_(passenger.m_20182_())))) return candidate;
        }
        return m_20182_().m_82520_(0d, 2.3d, 0d);
    }

    @Override
    public void loadGunData(CompoundTag tag) {
        super.loadGunData(tag);
        // Loaded data drops speed, velocity and pending interpolation so the car doesn't resume
        // old motion or snap toward a stale target.
        speed = 0d;
        m_20256_(Vec3.f_82478_);
        interpolationSteps = 0;
        renderWheelsInitialized = false;
    }

    @Override
    public float getBodyYaw(float partialTick) {
        return super.getBodyYaw(partialTick);
    }

    @Override
    public float getViewYaw(float partialTick) {
        return getBodyYaw(partialTick);
    }

    @Override
    public float getViewPitch(float partialTick) {
        // Pitch is interpolated from f_19860_ to m_146909_ by partialTick.
        return Mth.m_14179_(partialTick, f_19860_, m_146909_());
    }

    public float getWheelRotation() {
        return f_19804_.m_135370_(WHEEL_ROTATION);
    }

    public float getPreviousWheelRotation() {
        return previousWheelRotation;
    }

    public float getRenderWheelRotation(float partialTick) {
        // Until the first update on the f_46443_ side, there is no render pair yet, so the synched
        // value is returned directly.
        if (m_9236_().f_46443_ && !renderWheelsInitialized) {
            return getWheelRotation();
        }
        return Mth.m_14179_(partialTick, previousWheelRotation,
                m_9236_().f_46443_ ? renderWheelRotation : getWheelRotation());
    }

    public float getSteeringAngle() {
        return f_19804_.m_135370_(STEERING);
    }

    public float getPreviousSteeringAngle() {
        return previousSteering;
    }

    public float getRenderSteeringAngle(float partialTick) {
        if (m_9236_().f_46443_ && !renderWheelsInitialized) {
            return getSteeringAngle();
        }
        return Mth.m_14179_(partialTick, previousSteering,
                m_9236_().f_46443_ ? renderSteering : getSteeringAngle());
    }
}
