/*
 * Fighter variant of BomberEntity that turns off the default bombing cycle and fires a belt-fed
 * forward gun at other aircraft. A player pilot fires one straight-ahead round on each flight
 * action in FLIGHT mode. Under an attack order, an NPC pilot chooses a target in tickNpcPilot,
 * passes the target's position to the base pilot as a flight order, then overrides turn and
 * vertical input to close in and fires when aligned. All reset paths clear the current target and
 * the status text; stopNpcFlight, prepareReserveDeployment and loadGunData also drop the mission
 * id and point, so the fighter does not resume a stale attack.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;

public final class FighterEntity extends BomberEntity {

    @Nullable
    private UUID missionTargetId;
    @Nullable
    private Vec3 missionPoint;
    @Nullable
    private Entity currentTarget;
    /**
     * Counts tickNpcPilot calls left before the next area scan; it is only counted down while no
     * valid target is held.
     */
    private int targetSearchCooldown;
    /**
     * Status text returned by getAircraftStatus; empty means no status to show.
     */
    private String aircraftStatus = "";

    public FighterEntity(EntityType<? extends FighterEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected float getMaximumHealth() {
        return 420.0F;
    }

    @Override
    public String getAircraftKind() {
        return "fighter";
    }

    @Override
    public String getAircraftStatus() {
        return this.aircraftStatus;
    }

    @Override
    protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.fighter");
    }

    @Override
    protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.FIGHTER.get());
    }

    @Override
    protected boolean usesDefaultBombingCycle() {
        return false;
    }

    @Override
    public boolean isBeltFed() {
        return true;
    }

    @Override
    public boolean isAmmoValid(ItemStack stack) {
        return stack.m_150930_(WorldWarContent.MACHINE_GUN_BELT.get());
    }

    @Override
    public int getAmmoUnits(ItemStack stack) {
        // A valid belt counts as BELT_CAPACITY minus its m_41773_ value; any other stack counts as
        // zero.
        return this.isAmmoValid(stack) ? BELT_CAPACITY - stack.m_41773_() : 0;
    }

    @Override
    public int m_6893_() {
        return 1;
    }

    /**
     * The heading is ignored. Only a null point clears the current target and status, and the
     * entity id is stored as given even then.
     */
    @Override
    public void setAttackMission(@Nullable Vec3 target, @Nullable UUID entityId, float heading) {
        this.missionPoint = target;
        this.missionTargetId = entityId;
        if (target == null) {
            this.currentTarget = null;
            this.aircraftStatus = "";
        }
    }

    @Override
    protected void handleFlightAction(BomberEntity.FlightMode mode) {
        if (mode != BomberEntity.FlightMode.FLIGHT) {
            return;
        }
        LivingEntity controller = this.m_6688_();
        if (controller instanceof ServerPlayer player && player.m_6084_() && !player.m_5833_()) {
            this.setTurretYaw(0.0F);
            this.setElevation(0.0F);
            this.fireOneRound(player);
        }
    }

    @Override
    protected void tickNpcPilot() {
        if (this.isNpcAttackOrder()
                && this.getFlightMode() != BomberEntity.FlightMode.GROUND
                && this.getFlightMode() != BomberEntity.FlightMode.TAKING_OFF
                && !this.isReturning()) {
            // The ordered mission target is resolved on every call and wins; a scanned target is
            // kept while valid. A full scan runs only without a valid target, at most once in 10.
            Entity named = this.resolveMissionTarget();
            // Example: if the named target resolves, it is used; if not, a still-valid scanned
            // target is kept; if neither holds, the target becomes null and the scan branch below
            // runs.
            this.currentTarget = named != null || !this.isValidMissionTarget(this.currentTarget) ? named : this.currentTarget;
            if (this.currentTarget == null || !this.isValidMissionTarget(this.currentTarget)) {
                // Example: starting from 10, the tenth call without a target brings the cooldown
                // to 0 and scans; a fresh counter of 0, set by every reset path, scans on the
                // first call.
                if (this.targetSearchCooldown > 0) {
                    --this.targetSearchCooldown;
                }
                if (this.targetSearchCooldown <= 0) {
                    this.currentTarget = this.findEnemyAircraft();
                    this.targetSearchCooldown = 10;
                }
            }
            if (this.currentTarget != null) {
                // The fighter keeps its own height in the flight order, so the base pilot steers
                // only horizontally; height is handled by the vertical override below.
                this.setNpcFlightOrder(new Vec3(this.currentTarget.m_20185_(),
                        this.m_20186_(), this.currentTarget.m_20189_()), true);
            }
        } else {
            this.currentTarget = null;
            this.aircraftStatus = "";
        }
        // The base pilot runs before the gunner block, so the turn and vertical commands written
        // below replace whatever it set on this call.
        super.tickNpcPilot();
        if (this.m_6688_() instanceof ArmySoldierEntity gunner
                && gunner.m_6084_()
                && this.isNpcAttackOrder()
                && this.getFlightMode() == BomberEntity.FlightMode.FLIGHT
                && !this.isReturning()) {
            this.setTurretYaw(0.0F);
            this.setElevation(0.0F);
            Entity target = this.currentTarget;
            if (!this.isValidMissionTarget(target)) {
                this.aircraftStatus = "搜索敌机";
                return;
            }
            double dx = target.m_20185_() - this.m_20185_();
            double dz = target.m_20189_() - this.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Uses Minecraft's yaw convention, where dx=0 and dz=10 gives 0° and dx=10 and dz=0
            // gives -90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float error = Mth.m_14177_(yaw - this.m_146908_());
            // The fighter turns onto the target itself and climbs or descends to its height,
            // in place of the base pilot's pursuit-point course and cruise height.
            float maxTurnRate = this.turnRateDegrees();
            // Proportional turn: an error of 20° asks for 7°, and a 90° error asks for 31.5°,
            // which is then clamped to the aircraft's turn rate.
            this.turnCommandDegrees = Mth.m_14036_(error * 0.35F, -maxTurnRate, maxTurnRate);
            double dy = target.m_20186_() - this.m_20186_();
            // A band of ±0.5 blocks gives zero vertical input near the target's height, which
            // keeps the fighter from bobbing above and below it.
            this.verticalInput = Math.abs(dy) > 0.5D ? (dy > 0.0D ? 1 : -1) : 0;
            // Fires only within 180 blocks of horizontal distance and with the nose within 8° of
            // the target; otherwise the fighter keeps closing in.
            if (distance <= 180.0D && Math.abs(error) <= 8.0F) {
                this.aircraftStatus = "机枪攻击";
                this.fireOneRound(gunner);
            } else {
                this.aircraftStatus = "接敌攻击";
            }
        } else if (this.isNpcAttackOrder() && getFlightMode() == FlightMode.FLIGHT && this.currentTarget == null) {
            this.aircraftStatus = "搜索敌机";
        }
    }

    @Nullable
    private Entity resolveMissionTarget() {
        if (this.missionTargetId == null || !(this.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        Entity target = level.m_8791_(this.missionTargetId);
        // Returns the m_20201_ entity of the target, the same entity that isValidMissionTarget
        // checked as an aircraft, so ordering a passenger sends the fighter after its vehicle.
        return this.isValidMissionTarget(target) ? target.m_20201_() : null;
    }

    @Nullable
    private Entity findEnemyAircraft() {
        // Searches 192 blocks horizontally and 96 vertically around the fighter's bounds and picks
        // the nearest valid aircraft by m_20280_; the result is null when none qualify.
        AABB box = this.m_20191_().m_82377_(192.0D, 96.0D, 192.0D);
        return this.m_9236_().m_6249_(this, box,
                entity -> entity instanceof BomberEntity && entity != this && entity.m_6084_()
                        && this.isValidMissionTarget(entity)).stream()
                .min(Comparator.comparingDouble(this::m_20280_))
                .orElse(null);
    }

    /**
     * Validity is judged on the target's m_20201_ entity, which must be another aircraft that
     * HeadquartersOrders accepts as a mission target for this fighter.
     */
    private boolean isValidMissionTarget(@Nullable Entity target) {
        if (target == null || !target.m_6084_() || target == this) {
            return false;
        }
        Entity root = target.m_20201_();
        return root instanceof BomberEntity aircraft
                && aircraft != this
                && HeadquartersOrders.validAircraftMissionTarget(this, aircraft);
    }

    @Override
    public void resetGroundState() {
        super.resetGroundState();
        this.currentTarget = null;
        this.targetSearchCooldown = 0;
        this.aircraftStatus = "";
    }

    @Override
    public void prepareReserveDeployment() {
        super.prepareReserveDeployment();
        this.currentTarget = null;
        this.missionTargetId = null;
        this.missionPoint = null;
        this.targetSearchCooldown = 0;
        this.aircraftStatus = "";
    }

    @Override
    public void stopNpcFlight() {
        super.stopNpcFlight();
        this.currentTarget = null;
        this.missionTargetId = null;
        this.missionPoint = null;
        this.targetSearchCooldown = 0;
        this.aircraftStatus = "";
    }

    /**
     * The status is set before the base call, so the base return handling sees the target already
     * cleared.
     */
    @Override
    public void requestReturnToBase() {
        this.currentTarget = null;
        this.aircraftStatus = "返航中";
        super.requestReturnToBase();
    }

    @Override
    public void loadGunData(CompoundTag tag) {
        super.loadGunData(tag);
        this.currentTarget = null;
        this.missionTargetId = null;
        this.missionPoint = null;
        this.targetSearchCooldown = 0;
        this.aircraftStatus = "";
    }
}
