/*
 * Flies a torpedo bomber, either under an NPC attack order or with a player pilot, and launches
 * torpedo entities instead of dropping bombs. Under an NPC order, tickNpcPilot runs an attack
 * state machine each tick. It plans a route with TorpedoAttackPlanner, holds in a circle behind
 * the water entry, then moves through APPROACH, RUN, EGRESS and REGROUP. A follower in the same
 * flight batch learns of each new group pass in syncFormationCycle by comparing the leader's
 * runSerial with its own leaderSerial, which grants it startPermission. Each phase writes
 * desiredAltitude and steering inputs, which flightVerticalVelocity and airSpeedTarget then read;
 * order changes reset everything through clearCycle or clearMission.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TorpedoPlaneEntity extends BomberEntity {
    private static final Logger LOG = LoggerFactory.getLogger("aw_addon");
    /**
     * The hold circle is centred HOLD_BACK plus the hold radius behind the entry point, measured
     * against the mission heading.
     */
    private static final double HOLD_BACK = 150.0;
    private static final double HOLD_RADIUS = 20.0;
    /**
     * Along-track window, relative to the release point, in which APPROACH may hand over to RUN:
     * along must be at least -165 and at most -80.
     */
    private static final double APPROACH_FAR = -165.0;
    private static final double APPROACH_NEAR = -80.0;
    /**
     * RUN attempts a release only while along lies between -2 and 5; beyond 5 the pass is aborted.
     */
    private static final double RELEASE_WINDOW_START = -2.0;
    private static final double RELEASE_WINDOW_END = 5.0;
    /**
     * Used as the atan2 denominator for the crab angle, so a cross-track offset of 25 gives a 45
     * degree correction.
     */
    private static final double CROSS_TRACK_AIM = 25.0;
    private enum AttackPhase {SEARCH, FORMING, APPROACH, RUN, EGRESS, REGROUP}

    /**
     * Mission point given by the headquarters; null means no torpedo mission, and every cycle
     * reset path starts from it.
     */
    private @Nullable Vec3 mission;
    /**
     * When non-null, resolveMission follows this entity's hull instead of the fixed point, and the
     * approach and run refine the route periodically.
     */
    private @Nullable UUID missionEntity;
    /**
     * NaN means no heading was ordered, so the current yaw is used instead; sameAttackMission
     * treats two NaN headings as the same mission.
     */
    private float missionHeading = Float.NaN;
    private @Nullable UUID flightBatch;
    /**
     * Position in the flight, at least zero; on a shared lane slot k starts 45 * k ticks after the
     * group start.
     */
    private int flightSlot;
    /**
     * Kept between 1 and 8 by setFlightGroup; a size above 1 lets followers keep the base
     * formation speed.
     */
    private int flightSize = 1;
    private Vec3 slotOffset = Vec3.f_82478_;
    private AttackPhase phase = AttackPhase.SEARCH;
    private @Nullable TorpedoAttackPlanner.Search search;
    private @Nullable TorpedoAttackPlanner.Route route;
    private @Nullable TorpedoPlaneEntity formationLeader;
    private @Nullable UUID assignedFlightLeaderId;
    private int phaseTicks;
    private int searchDelay;
    private int cooldown;
    /**
     * Incremented by a leader each time it starts a pass, so followers can spot a new pass by
     * comparing it with leaderSerial.
     */
    private int runSerial;
    /**
     * Last leader runSerial this follower acted on; Integer.MIN_VALUE makes any positive leader
     * serial count as new.
     */
    private int leaderSerial;
    /**
     * Game time when the current group pass began; Long.MIN_VALUE means no pass has started.
     */
    private long groupRunStart = Long.MIN_VALUE;
    /**
     * Set on a follower when the leader starts a pass, and cleared after a release or a cycle
     * reset; it lets the follower begin without its own isFormationBombingAllowed check.
     */
    private boolean startPermission;
    /**
     * NaN means no altitude override, so flightVerticalVelocity returns the suggested value;
     * tickNpcPilot resets it at the start of each tick.
     */
    private double desiredAltitude = Double.NaN;
    private String aircraftStatus = "";
    private String searchFailure = "";
    /**
     * Smoothed horizontal velocity of a tracked target, per tick, passed to the planner for lead.
     */
    private Vec3 trackedVelocity = Vec3.f_82478_;
    private @Nullable Vec3 trackedPosition;
    private long trackedAt;
    /**
     * Game time of the last launch; spawnTorpedo refuses a second launch in the same tick.
     */
    private long lastReleaseTick = Long.MIN_VALUE;

    public TorpedoPlaneEntity(final EntityType<? extends TorpedoPlaneEntity> type, final Level level) {
        super(type, level);
    }

    @Override
    protected float getMaximumHealth() {
        return 520f;
    }

    @Override
    public String getAircraftKind() {
        return "torpedo";
    }

    @Override
    public String getAircraftStatus() {
        return aircraftStatus;
    }

    @Override
    protected boolean usesDefaultBombingCycle() {
        return false;
    }

    @Override
    protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.torpedo_aircraft");
    }

    @Override
    protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.TORPEDO_PLANE.get());
    }

    @Override
    public boolean isAmmoValid(final ItemStack stack) {
        return stack.m_150930_(WorldWarContent.TORPEDO_ITEM.get());
    }

    @Override
    public void setAttackMission(
        final @Nullable Vec3 target,
        final @Nullable UUID targetEntity,
        final float heading
    ) {
        // A null target, or one whose m_82556_ is not finite, cancels the whole mission instead of
        // being stored.
        if(target == null || !Double.isFinite(target.m_82556_())) {
            clearMission();
            return;
        }
        // A mission counts as changed if it is new, if the point moved by more than 0.01 by
        // m_82557_, if the heading changed between set and unset, or if the Mth.m_14177_ of the
        // heading difference is above 0.1. Re-sending the same order therefore leaves a pass in
        // progress alone.
        final boolean changed = mission == null
            || mission.m_82557_(target) > 0.01
            || Float.isFinite(heading) != Float.isFinite(missionHeading)
            || Float.isFinite(heading)
            && (Math.abs(Mth.m_14177_(heading - missionHeading)) > 0.1f);
        mission = target;
        missionEntity = null;
        missionHeading = heading;
        if(changed) {
            clearCycle();
            cooldown = 0;
            searchDelay = 0;
            trackedPosition = null;
            aircraftStatus = "寻找投雷水面";
        }
    }

    @Override
    public void setFlightGroup(
        final @Nullable UUID batch,
        final int slotIndex,
        final int size,
        final Vec3 offset
    ) {
        super.setFlightGroup(batch, slotIndex, size, offset);
        // Moving to another batch drops any pass planned with the old flight, and the leader is
        // found again on a later sync.
        if(!Objects.equals(flightBatch, batch)) {
            clearCycle();
            formationLeader = null;
        }
        flightBatch = batch;
        flightSlot = Math.max(0, slotIndex);
        flightSize = Mth.m_14045_(size, 1, 8);
        slotOffset = offset == null ? Vec3.f_82478_ : offset;
    }

    @Override
    public void setFormationLeader(final @Nullable UUID leader) {
        // A new assigned leader invalidates the shared pass state, so the cycle starts over from
        // SEARCH.
        if(!Objects.equals(assignedFlightLeaderId, leader)) {
            clearCycle();
            formationLeader = null;
        }
        assignedFlightLeaderId = leader;
        super.setFormationLeader(leader);
    }

    @Override
    public void setNpcFlightOrder(
        final Vec3 destination,
        final boolean attack
    ) {
        // The mission is dropped before super sees a non-attack order, so the torpedo cycle cannot
        // outlive it.
        if(!attack || destination == null) clearMission();
        super.setNpcFlightOrder(destination, attack);
    }

    @Override
    protected void updateVehicleMotion() {
        super.updateVehicleMotion();
        // This runs only when the level's f_46443_ flag is false; a mission left behind after the
        // NPC order is gone is cleared here.
        if(!m_9236_().f_46443_
            && !hasNpcFlightOrder()
            && mission != null) {
            clearMission();
        }
    }

    public @Nullable Vec3 getAttackTarget() {
        // After a release the route is rebuilt with its own target point, so the route's target
        // takes precedence over the mission point.
        return route != null ? route.target() : mission;
    }

    public @Nullable Vec3 getPlannedWaterEntry() {
        return route == null ? null : route.waterEntry();
    }

    public @Nullable Vec3 getPlannedReleasePoint() {
        return route == null ? null : route.release();
    }

    @Override
    public void syncFormationCycle(final BomberEntity leader) {
        super.syncFormationCycle(leader);
        // Joins a torpedo leader only when it is another plane in the same non-null batch, is
        // alive, is not returning, and flies the same mission by sameAttackMission. Otherwise the
        // else branch detaches and resets.
        if(leader instanceof final TorpedoPlaneEntity torpedo
            && torpedo != this
            && flightBatch != null
            && Objects.equals(flightBatch, torpedo.flightBatch)
            && torpedo.m_6084_()
            && !torpedo.isReturning()
            && sameAttackMission(torpedo)) {
            // Switching leaders resets the cycle and sets leaderSerial to MIN_VALUE, so the
            // leader's current pass is accepted as new.
            if(formationLeader != torpedo) {
                clearCycle();
                leaderSerial = Integer.MIN_VALUE;
            }
            formationLeader = torpedo;
            // A new pass is taken up only while the leader is busy with it; a stale serial, or a
            // leader back at rest, grants nothing.
            if(torpedo.runSerial > 0
                && torpedo.groupRunStart != Long.MIN_VALUE
                && torpedo.runSerial
                != leaderSerial
                && torpedo.isBombingCycleBusy()) {
                leaderSerial = torpedo.runSerial;
                startPermission = true;
                groupRunStart = torpedo.groupRunStart;
                // A follower not yet committed to RUN or EGRESS drops its own route and replans
                // from SEARCH right away, so its route is planned with permission set; a plane
                // already in a run finishes it.
                if(torpedo.route != null
                    && phase != AttackPhase.RUN
                    && phase != AttackPhase.EGRESS) {
                    search = null;
                    route = null;
                    phase = AttackPhase.SEARCH;
                    searchDelay = 0;
                }
            }
        } else {
            // Leaving a leader mid-cycle resets the cycle so no permission or route carries over.
            if(formationLeader != null) clearCycle();
            formationLeader = null;
        }
    }

    @Override
    public boolean isBombingCycleBusy() {
        // A pending startPermission counts as busy, so a follower waiting to start reports busy to
        // planes that sync from it.
        return phase == AttackPhase.APPROACH
            || phase == AttackPhase.RUN
            || phase == AttackPhase.EGRESS
            || startPermission;
    }

    private boolean sameAttackMission(final TorpedoPlaneEntity leader) {
        // Both missions must exist and lie within 0.01 by m_82557_. Headings must match in being
        // set or not, and set headings must be within 0.1 after Mth.m_14177_.
        return mission != null
            && leader.mission != null
            && mission.m_82557_(leader.mission) <= 0.01
            && Float.isFinite(missionHeading)
            == Float.isFinite(leader.missionHeading)
            && (!Float.isFinite(missionHeading)
            || Math.abs(Mth.m_14177_(missionHeading - leader.missionHeading))
            <= 0.1f);
    }

    @Override
    public void requestBombRun() {}

    @Override
    protected void tickNpcPilot() {
        super.tickNpcPilot();
        final BomberEntity leader = stationLeader();
        // The leader is re-read from stationLeader each tick; a leader that is not another torpedo
        // plane leaves this plane leading itself.
        formationLeader = leader instanceof final TorpedoPlaneEntity torpedo && torpedo != this
            ? torpedo
            : null;
        // Reset every tick, so only the phase that runs below decides the altitude goal.
        desiredAltitude = Double.NaN;
        final FlightMode mode = getFlightMode();
        if(mode == FlightMode.GROUND
            || mode == FlightMode.TAKING_OFF
            || isReturning()) {
            aircraftStatus = "";
            return;
        }
        // Needs an attack order, a mission and a ServerLevel; an attack order without a mission
        // shows a waiting status.
        if(!isNpcAttackOrder() || mission == null || !(m_9236_() instanceof final ServerLevel server))
        {
            aircraftStatus = isNpcAttackOrder() && mission == null
                ? "等待司令部指定投雷点与方向"
                : "";
            return;
        }
        // While not attacking, a follower copies the leader's current altitude instead of choosing
        // its own.
        if(!isFlightLeader()
            && (phase == AttackPhase.SEARCH
            || phase == AttackPhase.FORMING
            || phase == AttackPhase.REGROUP)) {
            desiredAltitude = formationLeader.m_20186_();
        }
        if(cooldown > 0) cooldown--;
        if(searchDelay > 0) searchDelay--;
        phaseTicks++;
        // EGRESS runs before the target is resolved, so a plane pulling out is not affected by
        // losing the target.
        if(phase == AttackPhase.EGRESS) {
            tickEgress();
            return;
        }
        final Vec3 target = resolveMission(server);
        if(target == null) {
            // Losing the target in APPROACH, RUN, EGRESS or while holding permission aborts into
            // an egress; an idle plane just waits.
            if(isBombingCycleBusy()) {
                abortRun("目标不可用，重新集结");
                tickEgress();
                return;
            }
            aircraftStatus = "目标不可用，等待指令";
            if(isFlightLeader()) safeHold(holdCenter(), holdRadius());
            return;
        }
        // REGROUP moves back to SEARCH once cooldown reaches 0 and either the formation allows
        // bombing or this follower already holds permission.
        if(phase == AttackPhase.REGROUP) {
            aircraftStatus = "脱离完成，重新集结";
            if(isFlightLeader() || startPermission) {
                safeHold(holdCenter(), holdRadius());
            }
            if(cooldown == 0
                && (isFormationBombingAllowed() || startPermission)) {
                phase = AttackPhase.SEARCH;
                phaseTicks = 0;
                search = null;
                route = null;
            }
            return;
        }
        // With no torpedo left, all route and permission state is dropped, and a leader circles at
        // the hold point.
        if(!hasTorpedo()) {
            route = null;
            search = null;
            phase = AttackPhase.SEARCH;
            startPermission = false;
            aircraftStatus = "缺少鱼雷";
            if(isFlightLeader()) safeHold(holdCenter(), holdRadius());
            return;
        }
        if(phase == AttackPhase.APPROACH) {
            tickApproach(target);
            return;
        }
        if(phase == AttackPhase.RUN) {
            tickRun(server, target);
            return;
        }
        // A leader still far from the hold area flies there first. The limit is max(90, 2 *
        // radius): radius 20 gives 90, radius 60 gives 120.
        if(isFlightLeader()
            && TorpedoAttackPlanner.horizontalDistance(m_20182_(), holdCenter())
            > Math.max(90, holdRadius() * 2)) {
            aircraftStatus = "编队接近攻击区域";
            if(isFlightLeader()) {
                safeHold(holdCenter(), holdRadius());
            }
            return;
        }
        // Until a route exists, the plane holds, waits out searchDelay after a failed plan, and
        // then plans a manual route using its slot's lateral offset.
        if(route == null) {
            aircraftStatus = searchDelay > 0
                ? searchFailure
                : "等待指定投雷点";
            if(isFlightLeader() || startPermission) {
                safeHold(holdCenter(), holdRadius());
            }
            if(searchDelay > 0) return;
            if("torpedo".equals(getAircraftKind())) {
                // An unset mission heading falls back to the current yaw, so the route runs along
                // the direction the plane is flying.
                final float heading = Float.isFinite(missionHeading)
                    ? missionHeading : m_146908_();
                final TorpedoAttackPlanner.ManualPlan plan =
                    TorpedoAttackPlanner.planManualRoute(server, this, mission, heading, slotOffset.f_82479_);
                route = plan.route();
                if(route == null) {
                    searchFailure = plan.failureMessage();
                    aircraftStatus = searchFailure;
                    // A failed plan is retried after 80 ticks, and its failure text stays shown
                    // until then.
                    searchDelay = 80;
                    return;
                }
                searchFailure = "";
                phase = AttackPhase.FORMING;
                phaseTicks = 0;
                return;
            }
            if(search == null) {
                float heading = missionHeading;
                if(formationLeader != null
                    && formationLeader.route != null
                    && startPermission) {
                    heading = formationLeader.route.yaw();
                }
                search = new TorpedoAttackPlanner.Search(target, trackedVelocity, heading, m_20182_(), slotOffset.f_82479_);
            }
            // Spread the incremental search over ticks, offset per entity.
            if((f_19797_ + m_19879_()) % 3 != 0) return;
            search.advance(server, this);
            if(search.complete()) {
                route = search.result();
                searchFailure = search.failureMessage();
                search = null;
                if(route == null) {
                    aircraftStatus = searchFailure;
                    searchDelay = 80;
                } else {
                    phase = AttackPhase.FORMING;
                    phaseTicks = 0;
                }
            }
            return;
        }
        // A route exists, so the plane waits at the hold circle until it is lined up and allowed
        // to start.
        aircraftStatus = "航线就绪，等待编队";
        final boolean isLeader = isFlightLeader();
        if(isLeader || startPermission) {
            safeHold(holdCenter(), holdRadius());
        }
        // The pass starts only from a lined-up position: along at most -110, cross-track within
        // max(35, 1.5 * radius), and yaw within 60 degrees of the route. Otherwise the plane keeps
        // circling.
        if(route.along(m_20182_()) > -110.0
            || Math.abs(route.cross(m_20182_())) > Math.max(35.0, holdRadius() * 1.5)
            || Math.abs(Mth.m_14177_(route.yaw() - m_146908_())) > 60f) {
            aircraftStatus = "返回投雷航线起点";
            return;
        }
        // A leader needs isFormationBombingAllowed, while a follower needs the permission copied
        // from its leader; any remaining cooldown also blocks the start.
        final boolean permitted = startPermission || isLeader && isFormationBombingAllowed();
        if(!permitted || cooldown > 0) return;
        // On a shared lane, followers attack one after another: with groupRunStart at 1000, slot 2
        // may start at 1090.
        if(!isLeader && route.sharedLane()
            && flightSlot > 0
            && m_9236_().m_46467_() < groupRunStart + 45L * flightSlot) {
            aircraftStatus = "水道较窄，等待依次进攻";
            return;
        }
        // Only a leader starting on its own stamps the group time and increments runSerial, which
        // is what followers detect in syncFormationCycle.
        if(!startPermission) {
            groupRunStart = m_9236_().m_46467_();
            runSerial++;
        }
        phase = AttackPhase.APPROACH;
        phaseTicks = 0;
        // APPROACH is entered and its first tick runs at once, so no tick is lost.
        tickApproach(target);
    }

    private @Nullable Vec3 resolveMission(final ServerLevel server) {
        // A fixed point has no motion, so the velocity estimate is zeroed and the mission point is
        // returned unchanged.
        if(missionEntity == null) {
            trackedVelocity = Vec3.f_82478_;
            return mission;
        }
        final Entity entity = server.m_8791_(missionEntity);
        // A target that is gone, dead or no longer valid for HeadquartersOrders returns null,
        // which busy planes treat as a reason to abort.
        if(entity == null
            || !entity.m_6084_()
            || !HeadquartersOrders.validAircraftMissionTarget(this, entity)) {
            return null;
        }
        final Entity hull = entity.m_20201_();
        final Vec3 position = hull.m_20182_();
        final long now = server.m_46467_();
        // The observed velocity is the horizontal displacement divided by the ticks elapsed. The
        // first sample, or a repeat in the same tick, uses the hull's own m_20184_ instead.
        if(trackedPosition != null && now > trackedAt) {
            Vec3 observed = TorpedoAttackPlanner.horizontal(position.m_82546_(trackedPosition))
                .m_82490_(1d / (now - trackedAt));
            // Clamp the observed per-tick speed, then smooth it into the tracked estimate.
            if(observed.m_82556_() > 0.36) {
                observed = observed.m_82541_().m_82490_(12d / 20d);
            }
            // Exponential smoothing gives 75% to the old estimate and 25% to the new sample; an
            // old speed of 0.4 with a sample of 0 gives 0.3.
            trackedVelocity = trackedVelocity.m_82490_(0.75)
                .m_82549_(observed.m_82490_(0.25));
        } else {
            trackedVelocity = TorpedoAttackPlanner.horizontal(hull.m_20184_());
        }
        trackedPosition = position;
        trackedAt = now;
        return position;
    }

    private void tickApproach(final Vec3 target) {
        // A route lost during approach sends the plane back to SEARCH instead of steering at
        // nothing.
        if(route == null) {
            phase = AttackPhase.SEARCH;
            return;
        }
        // When following an entity, the route is refined every 30 approach ticks, and a failed
        // refine aborts the pass.
        if(missionEntity != null
            && phaseTicks
            % 30 == 0
            && m_9236_() instanceof final ServerLevel server) {
            final TorpedoAttackPlanner.Route adjusted =
                TorpedoAttackPlanner.refine(server, this, route, target, trackedVelocity, false);
            if(adjusted == null) {
                abortRun("目标航道变化，重新规划");
                return;
            }
            route = adjusted;
        }
        aircraftStatus = "转向并进入投雷航线";
        // The approach altitude is never less than 22 above the terrain sampled here and 16 ahead.
        desiredAltitude = Math.max(route.approach().f_82480_, safeTerrainAltitude(22.0));
        final double along = route.along(m_20182_());
        final double cross = route.cross(m_20182_());
        // The heading is offset toward the route line in proportion to the cross-track error, for
        // example cross 25 gives a 45 degree offset, with a limit of 70 degrees.
        final float crab = (float) Math.toDegrees(Math.atan2(cross, CROSS_TRACK_AIM));
        steerHeading(Mth.m_14177_(route.yaw()
            + Mth.m_14036_(crab, -70f, 70f)), 3f);
        final float headingError = Math.abs(Mth.m_14177_(route.yaw()
            - m_146908_()));
        // The checks run in order: a timeout after 850 ticks, then an overshoot past along -80,
        // then a hand-over to RUN once inside the window with cross under 12 and heading error
        // under 24 degrees.
        if(phaseTicks > 850) {
            abortRun("投雷航线尚未对正，重新接近");
        } else if(along > APPROACH_NEAR) {
            abortRun("已越过投雷航线，拉升重绕");
        } else if(!(along < APPROACH_FAR)
            && Math.abs(cross) < 12
            && headingError < 24f) {
            phase = AttackPhase.RUN;
            phaseTicks = 0;
        }
    }

    private void tickRun(
        final ServerLevel server,
        final Vec3 target
    ) {
        if(route == null) {
            phase = AttackPhase.SEARCH;
            return;
        }
        // During the run, refines happen every 20 ticks and only while more than 40 before the
        // release point, so the final alignment is not disturbed.
        if(missionEntity != null
            && phaseTicks
            % 20 == 0
            && route.along(m_20182_()) < -40d) {
            final TorpedoAttackPlanner.Route adjusted =
                TorpedoAttackPlanner.refine(server, this, route, target, trackedVelocity, true);
            if(adjusted == null) {
                abortRun("目标航道变化，重新规划");
                return;
            }
            route = adjusted;
        }
        aircraftStatus = "下降拉平，准备投雷";
        final double along = route.along(m_20182_());
        final double cross = route.cross(m_20182_());
        // The descent is spread over along -120 to -30: at along -75 progress is 0.5, so the goal
        // is halfway between the approach and release heights.
        final double progress = Mth.m_14008_((along + 120d) / 90d, 0d, 1d);
        desiredAltitude = Mth.m_14139_(
            progress,
            route.approach().f_82480_,
            route.release().f_82480_
        );
        // The aim point moves with along: at along -50 it sits 30 behind the release point, and
        // from along -12 onward it stays 8 past it, which keeps the nose on the route line.
        final Vec3 lookahead = route.release().m_82549_(route.direction().m_82490_(
            Math.min(8d, along + 20d)));
        steerTo(lookahead, 1.2f);
        // Drifting more than 18 off the line, passing along 5, or running longer than 450 ticks
        // abandons the pass.
        if(Math.abs(cross) > 18
            || along > RELEASE_WINDOW_END
            || phaseTicks > 450) {
            abortRun("偏离投雷航线，拉升重试");
            return;
        }
        // Every 10 ticks the flight corridor 12 ahead is checked, at a height no lower than the
        // release height.
        if(phaseTicks % 10 == 0) {
            final Vec3 ahead = m_20182_().m_82549_(route.direction().m_82490_(12d));
            final Vec3 checkAhead = new Vec3(
                ahead.f_82479_,
                Math.max(route.release().f_82480_, desiredAltitude - 2d),
                ahead.f_82481_
            );
            if(!TorpedoAttackPlanner.flightCorridor(
                server,
                this,
                m_20182_(),
                checkAhead,
                route.direction()
            )) {
                abortRun("进攻航线受阻，拉升脱离");
                return;
            }
        }
        // No release before the window opens at along -2; until then the plane only steers and
        // descends.
        if(along < RELEASE_WINDOW_START) return;
        final Vec3 origin = getBombReleasePosition();
        final Vec3 velocity = releaseVelocity();
        final Vec3 entry = TorpedoAttackPlanner.releaseEntry(
            server,
            this,
            origin,
            velocity
        );
        // A null releaseEntry means the torpedo would not enter water properly from here, so the
        // pass is aborted.
        if(entry == null) {
            abortRun("未达到安全投放条件，拉升重试");
            return;
        }
        // Inside the window the plane keeps correcting without aborting until height is within 1.8
        // of the release height, yaw within 5 degrees and cross within 2.5; along above 5 still
        // aborts on a later tick.
        if(Math.abs(m_20186_()
            - route.release().f_82480_)
            > 1.8
            || Math.abs(Mth.m_14177_(route.yaw()
            - m_146908_()))
            > 5f
            || Math.abs(cross) > 2.5) {
            aircraftStatus = "对准安全投雷条件";
            return;
        }
        final Vec3 heading = route.direction();
        final double alongTarget = TorpedoAttackPlanner.horizontalDistance(
            entry,
            route.target()
        );
        // The path from the entry to the target must be longer than the arming distance plus 2 and
        // must pass waterCorridor, or a torpedo would not arm or would run aground.
        if(alongTarget < TorpedoEntity.armingDistance() + 2d
            || !TorpedoAttackPlanner.waterCorridor(
            server,
            this,
            entry,
            entry.m_82549_(heading.m_82490_(alongTarget)),
            entry.f_82480_,
            heading
        )) {
            abortRun("指定投雷方向的水道不可用，请重新部署");
            return;
        }
        // A failed spawn leaves the run state alone, so the release is tried again on the next
        // tick.
        if(!spawnTorpedo(origin, velocity)) return;
        startPermission = false;
        // The route is rebuilt around the actual launch: the target sits alongTarget ahead of the
        // entry, the release is the current position, and the egress is 64 ahead and 25 up.
        route = new TorpedoAttackPlanner.Route(
            entry.m_82549_(heading.m_82490_(alongTarget)),
            entry,
            m_20182_(),
            route.approach(),
            m_20182_().m_82549_(heading.m_82490_(64d))
                      .m_82520_(0d, 25d, 0d),
            heading,
            entry.f_82480_,
            route.sharedLane()
        );
        phase = AttackPhase.EGRESS;
        phaseTicks = 0;
        // The 160-tick cooldown after a release is longer than the 100 ticks after an abort.
        cooldown = 160;
        aircraftStatus = "鱼雷已投放，拉升脱离";
    }

    private void tickEgress() {
        aircraftStatus = "拉升脱离，保持航向";
        if(route == null) {
            phase = AttackPhase.REGROUP;
            phaseTicks = 0;
            return;
        }
        // The climb goal is the lower of the egress height and terrain plus 28, so the plane does
        // not climb above the terrain goal.
        desiredAltitude = Math.min(route.egress().f_82480_, safeTerrainAltitude(28.0));
        steerHeading(route.yaw(), 2f);
        // Egress lasts at least 110 ticks and until the plane is within 3 of its altitude goal;
        // then it regroups with route and search cleared.
        if(phaseTicks >= 110
            && m_20186_() >= desiredAltitude - 3d) {
            phase = AttackPhase.REGROUP;
            phaseTicks = 0;
            route = null;
            search = null;
        }
    }

    private void abortRun(final String reason) {
        // The log names the pass by leaderSerial for a follower holding permission, and otherwise
        // by the plane's own runSerial.
        LOG.info(
            "[torpedo aircraft] {} pass {} aborted: {}; pending retry {}",
            m_20148_(),
            startPermission ? leaderSerial : runSerial,
            reason,
            startPermission
        );
        // startPermission is not cleared here, so a follower keeps its grant and may restart a
        // pass from REGROUP after the 100-tick cooldown.
        phase = AttackPhase.EGRESS;
        phaseTicks = 0;
        cooldown = 100;
        aircraftStatus = reason;
        // The target, entry and release are kept, but the egress is moved to 64 ahead on the
        // current yaw and 25 up, so the pull-out goes straight on instead of turning back.
        if(route != null) {
            final Vec3 direction = TorpedoAttackPlanner.direction(m_146908_());
            route = new TorpedoAttackPlanner.Route(
                route.target(),
                route.waterEntry(),
                route.release(),
                route.approach(),
                m_20182_().m_82549_(direction.m_82490_(64d)).m_82520_(0d, 25d, 0d),
                direction,
                route.waterY(),
                route.sharedLane()
            );
        }
    }

    private Vec3 holdCenter() {
        // Without a mission the hold centre is the plane's own position.
        if(mission == null) return m_20182_();
        final float heading = Float.isFinite(missionHeading)
            ? missionHeading : m_146908_();
        // Only a plane that may attack circles relative to its planned water entry; the others
        // circle behind the mission point.
        final Vec3 entry = route != null && (isFlightLeader() || startPermission)
            ? route.waterEntry()
            : mission;
        // The centre lies behind the entry against the heading by HOLD_BACK plus the radius; a
        // radius of 20 puts it 170 back.
        return entry.m_82546_(TorpedoAttackPlanner.direction(heading).m_82490_(HOLD_BACK + holdRadius()));
    }

    private double holdRadius() {
        // The leader's turn rate sets the radius, so every plane in the flight circles on the same
        // size of circle.
        final TorpedoPlaneEntity leader = isFlightLeader() ? this : formationLeader;
        // The radius is 0.6 divided by the turn rate in radians, times 1.25, and at least 20: 2
        // degrees per tick gives about 21.5, and 4 degrees gives 20.
        return Math.max(HOLD_RADIUS, 0.6
            / Math.toRadians(Math.max(0.2f, leader.turnRateDegrees()))
            * 1.25d);
    }

    private void safeHold(
        final Vec3 center,
        final double radius
    ) {
        Vec3 radial = TorpedoAttackPlanner.horizontal(m_20182_().m_82546_(center));
        // Near the centre the radial direction is undefined, so the current heading scaled to the
        // radius is used instead.
        if(radial.m_82556_() < 1d) {
            radial = TorpedoAttackPlanner.direction(m_146908_()).m_82490_(radius);
        }
        final Vec3 tangent = new Vec3(-radial.f_82481_, 0d, radial.f_82479_).m_82541_();
        // Aiming at the circle point plus 30 along the perpendicular makes the plane orbit rather
        // than fly straight at the circle.
        final Vec3 aim = center.m_82549_(radial.m_82541_().m_82490_(radius))
            .m_82549_(tangent.m_82490_(30d));
        steerTo(aim, 3f);
        desiredAltitude = safeTerrainAltitude(28d);
    }

    private boolean isFlightLeader() {
        // A dead leader hands leadership to this plane, so a flight keeps working after losing its
        // leader.
        return formationLeader == null
            || formationLeader == this
            || !formationLeader.m_6084_();
    }

    private double safeTerrainAltitude(final double above) {
        final Vec3 ahead = m_20182_().m_82549_(TorpedoAttackPlanner.direction(m_146908_()).m_82490_(16d));
        // Where the surface here is not loaded, the current height minus above is used, so the
        // result falls back to the current height unless the point ahead is higher.
        double ground = surfaceLoaded(m_20185_(), m_20189_())
            ? surfaceY(m_20185_(), m_20189_()) : m_20186_() - above;
        if(surfaceLoaded(ahead.f_82479_, ahead.f_82481_)) {
            ground = Math.max(ground, surfaceY(ahead.f_82479_, ahead.f_82481_));
        }
        return ground + above;
    }

    private void steerTo(
        final Vec3 point,
        final float deadZone
    ) {
        steerHeading(
            TorpedoAttackPlanner.yawOf(point.m_82546_(m_20182_())),
            deadZone
        );
    }

    private void steerHeading(
        final float heading,
        final float deadZone
    ) {
        // The turn direction is chosen only when the Mth.m_14177_ error is outside the dead zone.
        // An error of 30 gives a turn command of 10.5, limited to the turn rate, and a bank of 14
        // after its limit.
        final float error = Mth.m_14177_(heading - m_146908_());
        turnInput = Math.abs(error) > deadZone ? error > 0f ? 1 : -1 : 0;
        final float maxTurn = turnRateDegrees();
        turnCommandDegrees = Mth.m_14036_(error * 0.35f, -maxTurn, maxTurn);
        bankRequest = Mth.m_14036_(error * 0.6f, -14f, 14f);
        // Forward input is always full; speed is set through airSpeedTarget.
        forwardInput = 1;
    }

    @Override
    protected double flightVerticalVelocity(
        final FlightMode mode,
        final double suggested
    ) {
        // The altitude goal is used only in FLIGHT mode under an NPC attack order and while it is
        // set; otherwise the suggested vertical speed passes through.
        if(mode == FlightMode.FLIGHT
            && Double.isFinite(desiredAltitude)
            && isNpcAttackOrder()) {
            double goal = desiredAltitude;
            // Outside RUN the goal is at least 8 above the terrain; only the run may go lower to
            // reach release height.
            if(phase != AttackPhase.RUN) {
                goal = Math.max(goal, safeTerrainAltitude(8d));
            }
            // The climb rate is 0.1 times the height error, limited to between -0.24 and 0.34: 5
            // below the goal gives 0.5, limited to 0.34.
            return Mth.m_14008_((goal - m_20186_()) * 0.1, -0.24, 0.34);
        }
        return suggested;
    }

    @Override
    protected double airSpeedTarget(final FlightMode mode) {
        if(mode != FlightMode.FLIGHT
            || !isNpcAttackOrder()
            || mission == null) {
            return super.airSpeedTarget(mode);
        }
        if(phase == AttackPhase.RUN) return TorpedoAttackPlanner.RUN_SPEED;
        if(phase == AttackPhase.APPROACH) {
            if(route == null) return 0.58d;
            // The approach slows to 0.46 while more than 30 off the line, which tightens the turn
            // onto the route.
            return Math.abs(route.cross(m_20182_())) > 30d
                ? 0.46d
                : 0.64d;
        }
        if(phase == AttackPhase.EGRESS) return 0.64d;
        // Followers without permission use the base speed while not attacking, so they can keep
        // station on the leader.
        if(flightBatch != null
            && flightSize > 1
            && !isFlightLeader()
            && !startPermission
            && (phase == AttackPhase.SEARCH
            || phase == AttackPhase.FORMING
            || phase == AttackPhase.REGROUP)) {
            return super.airSpeedTarget(mode);
        }
        if(phase == AttackPhase.SEARCH
            || phase == AttackPhase.FORMING
            || phase == AttackPhase.REGROUP) {
            // Planes far from the hold point speed up: above 180 they fly at 0.8, above 70 at 0.7,
            // and otherwise at 0.6.
            final double toHold = TorpedoAttackPlanner.horizontalDistance(
                m_20182_(),
                holdCenter()
            );
            if(toHold > 180d) return 0.8d;
            if(toHold > 70d) return 0.7d;
        }
        return 0.6d;
    }

    @Override
    protected void handleFlightAction(final FlightMode mode) {
        // A player-flown launch needs a living, non-spectating ServerPlayer pilot whose f_36096_
        // equals its f_36095_; otherwise nothing happens.
        if(!(m_6688_() instanceof final ServerPlayer player)
            || !player.m_6084_()
            || player.m_5833_()
            || player.f_36096_ != player.f_36095_) return;
        if(mode != FlightMode.FLIGHT) {
            feedback(player, "必须平飞后才能投放鱼雷");
            return;
        }
        if(!hasTorpedo()) {
            feedback(player, "没有可用鱼雷");
            return;
        }
        if(!(m_9236_() instanceof final ServerLevel server)) return;
        final Vec3 origin = getBombReleasePosition();
        final Vec3 velocity = releaseVelocity();
        final Vec3 entry = TorpedoAttackPlanner.releaseEntry(
            server,
            this,
            origin,
            velocity
        );
        // A manual launch needs a water entry, a height above it between 2 and the configured
        // release height plus 4, and pitch within 8 degrees.
        if(entry == null
            || m_20186_() - entry.f_82480_ < 2d
            || m_20186_()
            - entry.f_82480_
            > WorldWarConfig.torpedoReleaseHeight()
            + 4d
            || Math.abs(m_146909_()) > 8f) {
            feedback(player, "请在开阔水面上方低空平飞投雷");
            return;
        }
        final Vec3 direction = TorpedoAttackPlanner.direction(m_146908_());
        // Only a fixed stretch of water is checked: max(arming + 6, 20), but under the maximum
        // range; an arming distance of 10 gives 20.
        final double safeRun = Math.min(
            TorpedoEntity.maximumRange() - 1d,
            Math.max(TorpedoEntity.armingDistance() + 6d, 20d)
        );
        if(!TorpedoAttackPlanner.waterCorridor(
            server,
            this,
            entry,
            entry.m_82549_(direction.m_82490_(safeRun)),
            entry.f_82480_,
            direction
        )) {
            feedback(player, "前方水道过浅、受阻或尚未加载");
            return;
        }
        spawnTorpedo(origin, velocity);
    }

    @Override
    protected void dropBomb() {}

    private Vec3 releaseVelocity() {
        // The launch speed is forward at the current speed, no lower than 0.1, plus a downward
        // 0.15.
        return TorpedoAttackPlanner.direction(m_146908_())
                                   .m_82490_(Math.max(0.1, speed))
                                   .m_82520_(0d, -0.15, 0d);
    }

    private boolean hasTorpedo() {
        // Scans every ammo slot for a valid, non-empty torpedo stack.
        for(int slot = 0; slot < AMMO_SLOTS; slot++) {
            if(isAmmoValid(m_8020_(slot))
                && !m_8020_(slot).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    private boolean spawnTorpedo(
        final Vec3 position,
        final Vec3 velocity
    ) {
        // At most one launch per game tick, so the NPC release path cannot fire twice in one tick.
        if(m_9236_().m_46467_() == lastReleaseTick) return false;
        int slot = -1;
        for(int i = 0; i < AMMO_SLOTS; i++) {
            if(isAmmoValid(m_8020_(i))
                && !m_8020_(i).m_41619_()) {
                slot = i;
                break;
            }
        }
        if(slot < 0) return false;
        final TorpedoEntity torpedo = WorldWarContent.TORPEDO_PROJECTILE
            .get()
            .m_20615_(m_9236_());
        if(torpedo == null) return false;
        torpedo.configureRelease(m_6688_(), this, position, velocity);
        // The tick, the m_7407_ call on the slot with count 1 and the shot record happen only
        // after the level accepts the entity, so a failed spawn costs no ammunition.
        if(!m_9236_().m_7967_(torpedo)) return false;
        lastReleaseTick = m_9236_().m_46467_();
        m_7407_(slot, 1);
        m_6596_();
        recordPayloadShot();
        LOG.info(
            "[torpedo aircraft] {} released torpedo {} flight {} pass {} remaining {}",
            m_20148_(),
            torpedo.m_20148_(),
            flightBatch,
            startPermission ? leaderSerial : runSerial,
            getAmmoRemaining()
        );
        return true;
    }

    private void feedback(
        final ServerPlayer player,
        final String text
    ) {
        player.m_5661_(Component.m_237113_(text), true);
    }

    private void clearCycle() {
        // Resets only the attack cycle; the mission, batch and leader assignment are left alone.
        phase = AttackPhase.SEARCH;
        search = null;
        route = null;
        phaseTicks = 0;
        startPermission = false;
        searchDelay = 0;
        cooldown = 0;
        leaderSerial = Integer.MIN_VALUE;
        desiredAltitude = Double.NaN;
        aircraftStatus = "";
        searchFailure = "";
        groupRunStart = Long.MIN_VALUE;
    }

    private void clearMission() {
        // Also clears target tracking, so a later entity mission starts with fresh velocity
        // samples.
        mission = null;
        missionEntity = null;
        missionHeading = Float.NaN;
        trackedPosition = null;
        trackedVelocity = Vec3.f_82478_;
        clearCycle();
    }

    @Override
    public void requestReturnToBase() {
        requestReturnToBase(null);
    }

    @Override
    public void requestReturnToBase(final @Nullable Vec3 target) {
        // The mission is cleared before super runs, so the return order is not overridden by the
        // attack cycle.
        clearMission();
        super.requestReturnToBase(target);
    }

    @Override
    public void stopNpcFlight() {
        clearMission();
        super.stopNpcFlight();
    }

    @Override
    public void prepareReserveDeployment() {
        // Reserve planes also leave their flight batch and leader, so a later group assignment
        // counts as a change.
        clearMission();
        flightBatch = null;
        formationLeader = null;
        assignedFlightLeaderId = null;
        super.prepareReserveDeployment();
    }

    @Override
    public void loadGunData(final CompoundTag tag) {
        super.loadGunData(tag);
        // After super loads its data, mission and flight membership are cleared, so a loaded plane
        // starts with no mission, batch or leader.
        clearMission();
        flightBatch = null;
        formationLeader = null;
        assignedFlightLeaderId = null;
    }
}
