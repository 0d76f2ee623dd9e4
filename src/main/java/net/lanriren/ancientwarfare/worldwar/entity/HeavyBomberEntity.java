/*
 * Flies a heavy bomber along a ground strip set by setBombingStrip, which fixes its start, end,
 * horizontal length and unit heading. tickNpcPilot scans terrain under the route over several
 * ticks to pick a cruise altitude, then moves through FORMING, APPROACH, RUN and EGRESS, dropping
 * bombs at fixed spacing by predicting where each would land. A wingman whose leader shares the
 * same strip and batch copies the leader's run serial to start its own pass, on a lane offset
 * sideways by the difference in slot X offsets. A synced bay value eases open or shut each tick
 * and gates both the automatic run and a manual release mode that a player pilot toggles.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HeavyBomberEntity extends BomberEntity {
    private static final Logger LOG = LoggerFactory.getLogger("aw_addon");
    /**
     * Bay opening progress from 0 to 1, synced to clients; the tick method moves it at most 1/24
     * per tick, so a full opening takes 24 ticks.
     */
    private static final EntityDataAccessor<Float> BAY =
            SynchedEntityData.m_135353_(HeavyBomberEntity.class, EntityDataSerializers.f_135029_);

    /**
     * FORMING lines up or waits for a leader, APPROACH flies level toward the lane start with the
     * bay opening, RUN drops bombs, and EGRESS flies straight for 180 ticks before returning to
     * FORMING.
     */
    private enum Phase {
        FORMING,
        APPROACH,
        RUN,
        EGRESS
    }

    private Vec3 start;
    private Vec3 end;
    private Vec3 direction = Vec3.f_82478_;
    private Vec3 slotOffset = Vec3.f_82478_;
    private Phase phase = Phase.FORMING;
    private double length;
    /**
     * NaN until scanRoute completes; a NaN desiredAltitude means flightVerticalVelocity keeps the
     * suggested value.
     */
    private double altitude = Double.NaN;
    private double desiredAltitude = Double.NaN;
    /**
     * Along-lane distance at which the next predicted impact should fall.
     */
    private double nextDrop;
    /**
     * Sideways offset of this aircraft's lane from the strip, fixed while forming.
     */
    private double lane;
    /**
     * Route sample to resume from, so a scan can span several ticks.
     */
    private int scanIndex;
    /**
     * Counts passes; a leader increments it and followers copy the leader's value.
     */
    private int runSerial;
    private int followedSerial;
    private int phaseTicks;
    private int bombsThisRun;
    /**
     * Bumped on each new or cleared strip so followers see that the leader's mission changed.
     */
    private int missionSerial;
    /**
     * Starts at -1 so it never matches a leader's missionSerial, which starts at 0.
     */
    private int followedMissionSerial = -1;
    private int pendingSerial;
    private UUID formationBatch;
    private UUID followedLeaderId;
    private double scanTop = Double.NEGATIVE_INFINITY;
    private boolean scanFailed;
    private boolean manualBombing;
    private boolean bayRequested;
    private boolean lateRunEntry;
    /**
     * Game time of the last release; Long.MIN_VALUE means none yet. It limits drops to one per
     * game tick and paces manual drops.
     */
    private long lastRelease = Long.MIN_VALUE;
    /**
     * Bay value from before the latest tick, used for interpolation.
     */
    private float previousBay;
    private String status = "";

    public HeavyBomberEntity(EntityType<? extends HeavyBomberEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(BAY, 0.0F);
    }

    @Override
    public String getAircraftKind() {
        return "heavy_bomber";
    }

    @Override
    public String getAircraftStatus() {
        return status;
    }

    @Override
    protected boolean usesDefaultBombingCycle() {
        return false;
    }

    @Override
    public double airframeHalfWidth() {
        return 15.3;
    }

    @Override
    public double airframeHalfLength() {
        return 11.3;
    }

    @Override
    public double airframeHeight() {
        return 8.2;
    }

    @Override
    protected float getMaximumHealth() {
        return 1400F;
    }

    @Override
    protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.heavy_bomber");
    }

    @Override
    protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.HEAVY_BOMBER.get());
    }

    @Override
    public Vec3 getSeatPosition() {
        return m_20182_().m_82520_(0D, 3.25D, 0D);
    }

    @Override
    public Vec3 getBombReleasePosition() {
        // Releases 0.78 blocks behind the centre along the current yaw and 1.6 up; releaseLead
        // uses the same 1.6 offset.
        return m_20182_().m_82549_(directionFor(m_146908_()).m_82490_(-0.78D)).m_82520_(0D, 1.6D, 0D);
    }

    @Nullable
    public Vec3 getBombingStart() {
        return start;
    }

    @Nullable
    public Vec3 getBombingEnd() {
        return end;
    }

    public float getBayProgress(float partialTick) {
        return Mth.m_14179_(partialTick, previousBay, f_19804_.m_135370_(BAY));
    }

    @Override
    public void setFlightGroup(UUID batch, int index, int size, Vec3 offset) {
        // A new batch, or a slot offset moved by more than 0.1 blocks (squared distance 0.01),
        // restarts the pass, drops leader tracking and forces a rescan, because the lane is
        // derived from the slot offset.
        if (!Objects.equals(formationBatch, batch) || slotOffset.m_82557_(offset) > 0.01D) {
            resetPass();
            resetFollowing();
            resetRouteScan();
        }
        super.setFlightGroup(batch, index, size, offset);
        formationBatch = batch;
        slotOffset = offset;
    }

    @Override
    public void setAttackMission(@Nullable Vec3 target, @Nullable UUID entity, float heading) {
        // Only a null target has an effect here; passes come from the strip set through
        // setBombingStrip.
        if (target == null) {
            clearMission();
        }
    }

    public void setBombingStrip(@Nullable Vec3 from, @Nullable Vec3 to) {
        if (!LevelBombingMath.validSegment(from, to)) {
            clearMission();
            return;
        }
        // An unchanged strip, within 0.1 blocks at both ends, returns early, so repeated calls
        // don't restart a pass under way.
        if (start != null && start.m_82557_(from) < 0.01D && end.m_82557_(to) < 0.01D) {
            return;
        }
        start = from;
        end = to;
        // Length and direction are horizontal only. Example: from (0,64,0) to (30,70,40) gives
        // length 50 and direction (0.6,0,0.8).
        length = Math.hypot(to.f_82479_ - from.f_82479_, to.f_82481_ - from.f_82481_);
        direction = new Vec3((to.f_82479_ - from.f_82479_) / length, 0D, (to.f_82481_ - from.f_82481_) / length);
        missionSerial++;
        resetPass();
        resetFollowing();
        resetRouteScan();
        manualBombing = false;
        LOG.info("[heavy bomber] {} strip {} -> {} length {}", m_20148_(), from, to, Math.round(length));
    }

    @Override
    public void requestBombRun() {
    }

    @Override
    public boolean isBombingCycleBusy() {
        return phase == Phase.APPROACH || phase == Phase.RUN || phase == Phase.EGRESS;
    }

    private HeavyBomberEntity leader() {
        // Counts as leader only while alive, not returning and under an NPC attack order;
        // otherwise this aircraft flies its own passes.
        return stationLeader() instanceof HeavyBomberEntity bomber && bomber.m_6084_()
                && !bomber.isReturning() && bomber.isNpcAttackOrder() ? bomber : null;
    }

    private boolean sameStrip(HeavyBomberEntity leader) {
        return start != null && end != null && leader.start != null && leader.end != null
                && start.m_82557_(leader.start) < 0.01D && end.m_82557_(leader.end) < 0.01D;
    }

    private void receiveLeaderPass(@Nullable HeavyBomberEntity leader) {
        // pendingSerial stays nonzero only when the leader shares strip and batch, is in APPROACH
        // or RUN, and carries a run serial this aircraft hasn't followed yet.
        if (leader == null || !sameStrip(leader) || !Objects.equals(formationBatch, leader.formationBatch)) {
            pendingSerial = 0;
            return;
        }
        // A different leader, or a new leader mission, resets the followed serial so the leader's
        // renewed counting is picked up.
        if (!leader.m_20148_().equals(followedLeaderId) || leader.missionSerial != followedMissionSerial) {
            followedLeaderId = leader.m_20148_();
            followedMissionSerial = leader.missionSerial;
            followedSerial = 0;
            pendingSerial = 0;
        }
        pendingSerial = leader.runSerial != followedSerial
                && (leader.phase == Phase.APPROACH || leader.phase == Phase.RUN)
                ? leader.runSerial : 0;
    }

    private Vec3 laneStart() {
        // Offsets along the perpendicular (dir.z, 0, -dir.x); for direction (0.6,0,0.8) a lane of
        // 20 shifts points by (16,0,-12).
        return start.m_82549_(new Vec3(direction.f_82481_, 0D, -direction.f_82479_).m_82490_(lane));
    }

    private Vec3 laneEnd() {
        return end.m_82549_(new Vec3(direction.f_82481_, 0D, -direction.f_82479_).m_82490_(lane));
    }

    /**
     * Along and cross distances are measured from the lane start, not the strip start.
     */
    private double along(Vec3 at) {
        return LevelBombingMath.along(at, laneStart(), direction);
    }

    private double cross(Vec3 at) {
        return LevelBombingMath.cross(at, laneStart(), direction);
    }

    private double releaseLead() {
        // Speed, floored at 0.4, times the fall ticks for a drop from release height down to the
        // strip start's Y, giving how far before the target a bomb must be released.
        return Math.max(0.4D, speed) * LevelBombingMath.fallTicks(Math.max(0D, altitude + 1.6D - start.f_82480_),
                LevelBombingMath.INITIAL_Y_SPEED);
    }

    private Vec3 entryPoint() {
        // The entry point sits 150 blocks further back than the release lead.
        return laneStart().m_82546_(direction.m_82490_(releaseLead() + 150D));
    }

    @Override
    protected void tickNpcPilot() {
        super.tickNpcPilot();
        // Cleared every tick and set again below only when altitude hold or an open bay is wanted.
        desiredAltitude = Double.NaN;
        bayRequested = false;
        if (getFlightMode() != FlightMode.FLIGHT || isReturning()) {
            return;
        }
        if (!isNpcAttackOrder() || start == null) {
            status = isNpcAttackOrder() ? "攻击：请拖出轰炸带起终点" : "";
            return;
        }
        // With no ammo left, soldier pilots return through headquarters orders and any other pilot
        // returns directly.
        if (getAmmoRemaining() == 0) {
            if (m_6688_() instanceof ArmySoldierEntity soldier) {
                HeadquartersOrders.returnEmptyAircraft(soldier, this);
            } else {
                requestReturnToBase();
            }
            return;
        }

        HeavyBomberEntity leader = leader();
        receiveLeaderPass(leader);
        // A follower still approaching when its leader is already in RUN on the followed pass
        // becomes a late entry, which lets it start dropping partway along the strip.
        if (phase == Phase.APPROACH && leader != null && sameStrip(leader)
                && leader.m_20148_().equals(followedLeaderId) && leader.runSerial == followedSerial
                && leader.phase == Phase.RUN) {
            lateRunEntry = true;
        }
        if (phase == Phase.FORMING) {
            // With no leader the lane is 0; with slot X 30 and leader slot X 10 it is 20. A change
            // invalidates the altitude, since the scan covers only lane ±16.
            double nextLane = slotOffset.f_82479_ - (leader == null ? slotOffset.f_82479_ : leader.slotOffset.f_82479_);
            if (Math.abs(lane - nextLane) > 0.01D) {
                resetRouteScan();
            }
            lane = nextLane;
        }

        if (!Double.isFinite(altitude)) {
            // Until the multi-tick scan succeeds, the aircraft holds short of the strip.
            if (!scanRoute()) {
                status = scanFailed ? "航线未加载或超出可用高度，等待" : "检查轰炸航线";
                holdBeforeRun(leader);
                return;
            }
        }
        phaseTicks++;
        desiredAltitude = altitude;
        if (phase == Phase.FORMING) {
            status = "集结并对准轰炸带";
            if (leader != null) {
                // Followers climb to at least the leader's current height.
                desiredAltitude = Math.max(altitude, leader.m_20186_());
                // A follower enters APPROACH as soon as the leader starts a new pass, with no
                // alignment check of its own, and is late if the leader is already in RUN.
                if (pendingSerial != 0) {
                    followedSerial = pendingSerial;
                    runSerial = pendingSerial;
                    pendingSerial = 0;
                    lateRunEntry = leader.phase == Phase.RUN;
                    phase = Phase.APPROACH;
                    phaseTicks = 0;
                    LOG.info("[heavy bomber] {} following {} pass {}{}", m_20148_(), leader.m_20148_(),
                            runSerial, lateRunEntry ? " (late entry)" : "");
                }
                // Followers return here without setting any steering.
                return;
            }
            Vec3 entry = entryPoint();
            double entryAlong = along(entry);
            // More than 30 blocks past the entry point or 40 off the lane, it aims 110 blocks
            // behind the entry point to swing back; otherwise it aims releaseLead plus 40 before
            // the lane start to line up.
            if (along(m_20182_()) > entryAlong + 30D || Math.abs(cross(m_20182_())) > 40D) {
                steer(entry.m_82546_(direction.m_82490_(110D)));
            } else {
                steer(laneStart().m_82546_(direction.m_82490_(releaseLead() + 40D)));
            }
            boolean ready = Math.abs(m_20186_() - altitude) <= 3D && Math.abs(cross(m_20182_())) <= 8D;
            double progress = along(m_20182_());
            // Example: with a release lead of 50 the entry is at -200 along the lane, so the pass
            // must start while progress is still below -115, within 3 blocks of altitude, 8
            // sideways, 65 of the entry and 12 degrees of heading.
            if (ready && progress < -releaseLead() - 65D
                    && horizontalDistance(m_20182_(), entry) < 65D
                    && Math.abs(Mth.m_14177_(yaw(direction) - m_146908_())) < 12F
                    && isFormationBombingAllowed()) {
                runSerial++;
                phase = Phase.APPROACH;
                phaseTicks = 0;
                lateRunEntry = false;
                LOG.info("[heavy bomber] {} beginning strip pass {}", m_20148_(), runSerial);
            }
            return;
        }

        if (phase == Phase.EGRESS) {
            status = "直飞脱离，准备重新进入";
            // Egress holds the strip heading for 180 ticks before forming again.
            steerHeading(yaw(direction));
            if (phaseTicks >= 180) {
                phase = Phase.FORMING;
                phaseTicks = 0;
            }
            return;
        }

        // From here the phase is APPROACH or RUN: the bay is asked to open and the aim point runs
        // 60 blocks ahead along the lane.
        bayRequested = true;
        double progress = along(m_20182_());
        steer(laneStart().m_82549_(direction.m_82490_(progress + 60D)));
        if (!safeAhead()) {
            abortPass("前方受阻或未加载，取消本趟投弹");
            return;
        }
        Vec3 impact = predictedImpact();
        if (impact == null) {
            abortPass("落点不可用，取消本趟投弹");
            return;
        }
        double impactProgress = along(impact);
        // Alignment is judged on the predicted impact (within 4 blocks sideways) and on heading,
        // altitude and pitch tolerances.
        boolean aligned = Math.abs(cross(impact)) <= 4D
                && Math.abs(Mth.m_14177_(yaw(direction) - m_146908_())) <= 6F
                && Math.abs(m_20186_() - altitude) <= 3D && Math.abs(m_146909_()) <= 6F;
        if (phase == Phase.APPROACH) {
            status = "水平进入，提前开舱";
            // The decision waits until the predicted impact reaches within one tick's travel (at
            // least 0.8) of the lane start; past the strip end the pass aborts.
            if (impactProgress >= -Math.max(0.8D, speed)) {
                if (impactProgress > length + 0.5D) {
                    abortPass("已错过轰炸带，重新进入");
                } else if (!aligned || f_19804_.m_135370_(BAY) < 0.95F
                        || (!lateRunEntry && impactProgress > 3D)) {
                    // Late-entry followers keep waiting while unaligned instead of aborting.
                    if (!lateRunEntry) {
                        abortPass("未对准起点，重新进入");
                    }
                } else {
                    phase = Phase.RUN;
                    phaseTicks = 0;
                    bombsThisRun = 0;
                    // A late entry rounds up to the next multiple of SPACING beyond the current
                    // impact, so 2.5 spacings in gives a first drop at 3 spacings, keeping its
                    // bombs on the leader's grid.
                    nextDrop = lateRunEntry ? Math.ceil(Math.max(0D, impactProgress) / LevelBombingMath.SPACING)
                            * LevelBombingMath.SPACING : 0D;
                }
            }
        }
        if (phase == Phase.RUN) {
            status = "沿轰炸带持续投弹 · 本趟 " + bombsThisRun + " 枚";
            if (!aligned) {
                abortPass("偏离轰炸带，停止投弹");
                return;
            }
            // Drops once the impact is within one tick's travel of nextDrop; a failed spawnBomb
            // leaves nextDrop unchanged and retries the next tick.
            if (impactProgress >= nextDrop - Math.max(0.4D, speed)
                    && impactProgress <= length + 0.5D) {
                if (spawnBomb()) {
                    nextDrop += LevelBombingMath.SPACING;
                    bombsThisRun++;
                }
            }
            // The pass ends once the impact passes the strip end or the next drop would fall
            // beyond it.
            if (impactProgress > length + 0.5D || nextDrop > length) {
                finishPass();
            }
        }
    }

    private void holdBeforeRun(HeavyBomberEntity leader) {
        // Holds 72 blocks above local terrain; followers only set altitude here.
        desiredAltitude = safeHeight(72D);
        if (leader != null) {
            return;
        }
        // A leaderless aircraft circles a point 200 blocks before the start, aiming 80 out
        // radially plus 45 along the tangent; at the centre itself the radial falls back to the
        // strip direction.
        Vec3 hold = start.m_82546_(direction.m_82490_(200D));
        Vec3 radial = m_20182_().m_82546_(hold).m_82542_(1D, 0D, 1D);
        if (radial.m_82556_() < 1D) {
            radial = direction.m_82490_(80D);
        }
        steer(hold.m_82549_(radial.m_82541_().m_82490_(80D))
                .m_82549_(new Vec3(-radial.f_82481_, 0D, radial.f_82479_).m_82541_().m_82490_(45D)));
    }

    private boolean scanRoute() {
        // Samples run every 16 blocks from 180 before the start; for length 50, count is 25 and
        // the last sample lies 204 past the start.
        int count = (int) Math.ceil((length + 320D) / 16D) + 1;
        // Samples at most eight route steps per tick, resuming from scanIndex.
        for (int budget = 0; budget < 8 && scanIndex < count; budget++, scanIndex++) {
            Vec3 p = start.m_82549_(direction.m_82490_(scanIndex * 16D - 180D));
            // Each sample covers the lane and 16 blocks to either side of it.
            for (double side : new double[] {lane - 16D, lane, lane + 16D}) {
                Vec3 sample = p.m_82549_(new Vec3(direction.f_82481_, 0D, -direction.f_82479_).m_82490_(side));
                // Any unloaded sample discards the whole partial scan, so it restarts from the
                // first sample.
                if (!surfaceLoaded(sample.f_82479_, sample.f_82481_)) {
                    scanFailed = true;
                    scanIndex = 0;
                    scanTop = Double.NEGATIVE_INFINITY;
                    return false;
                }
                scanTop = Math.max(scanTop, surfaceY(sample.f_82479_, sample.f_82481_));
            }
        }
        if (scanIndex < count) {
            return false;
        }
        // Cruise altitude is 72 above the highest of the scanned surface and the two strip ends.
        double planned = Math.max(scanTop + 72D, Math.max(start.f_82480_, end.f_82480_) + 72D);
        // A route that would leave less than the airframe height plus 8 below the level's height
        // limit is rejected and rescanned.
        if (planned + airframeHeight() + 8D >= m_9236_().m_151558_()) {
            scanFailed = true;
            scanIndex = 0;
            scanTop = Double.NEGATIVE_INFINITY;
            return false;
        }
        altitude = planned;
        scanFailed = false;
        return true;
    }

    private double safeHeight(double clearance) {
        // Unloaded ground below counts as clearance below the current Y, so the result then starts
        // from the current height; ground 40 blocks ahead can raise it, and the level's height
        // limit caps it.
        double top = surfaceLoaded(m_20185_(), m_20189_()) ? surfaceY(m_20185_(), m_20189_()) : m_20186_() - clearance;
        Vec3 ahead = m_20182_().m_82549_(directionFor(m_146908_()).m_82490_(40D));
        if (surfaceLoaded(ahead.f_82479_, ahead.f_82481_)) {
            top = Math.max(top, surfaceY(ahead.f_82479_, ahead.f_82481_));
        }
        return Math.min(top + clearance, m_9236_().m_151558_() - airframeHeight() - 8D);
    }

    private boolean safeAhead() {
        Vec3 forward = directionFor(m_146908_());
        Vec3 side = new Vec3(forward.f_82481_, 0D, -forward.f_82479_);
        // Checks 12 points up to 48 ahead and 16 to each side; each must be loaded and at least 12
        // blocks below the aircraft.
        for (int d = 0; d <= 48; d += 16) {
            for (int w = -16; w <= 16; w += 16) {
                Vec3 p = m_20182_().m_82549_(forward.m_82490_(d)).m_82549_(side.m_82490_(w));
                if (!surfaceLoaded(p.f_82479_, p.f_82481_) || surfaceY(p.f_82479_, p.f_82481_) + 12D > m_20186_()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    public Vec3 predictedImpact() {
        Vec3 origin = getBombReleasePosition();
        Vec3 velocity = releaseVelocity();
        // The first ground guess is the strip start's Y when a strip exists, otherwise the surface
        // below or 72 below the aircraft.
        double ground = start == null
                ? surfaceLoaded(m_20185_(), m_20189_()) ? surfaceY(m_20185_(), m_20189_()) : m_20186_() - 72D
                : start.f_82480_;
        Vec3 result = null;
        // Four refinements replace the ground guess with the surface height at the previous
        // impact, settling over uneven terrain; any unloaded impact yields null.
        for (int i = 0; i < 4; i++) {
            result = LevelBombingMath.impactAtHeight(origin, velocity, ground);
            if (result == null || !surfaceLoaded(result.f_82479_, result.f_82481_)) {
                return null;
            }
            ground = surfaceY(result.f_82479_, result.f_82481_);
        }
        return LevelBombingMath.impactAtHeight(origin, velocity, ground);
    }

    private Vec3 releaseVelocity() {
        // Horizontal speed along the current heading plus a fixed initial vertical speed, matching
        // what spawned bombs receive.
        return directionFor(m_146908_()).m_82490_(Math.max(0D, speed))
                .m_82520_(0D, LevelBombingMath.INITIAL_Y_SPEED, 0D);
    }

    boolean spawnBomb() {
        // Nothing happens on the client or when a bomb already left this game tick.
        if (m_9236_().f_46443_ || lastRelease == m_9236_().m_46467_()) {
            return false;
        }
        int slot = -1;
        // Takes the first valid, non-empty ammo slot.
        for (int i = 0; i < AMMO_SLOTS; i++) {
            if (isAmmoValid(m_8020_(i)) && !m_8020_(i).m_41619_()) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            return false;
        }
        AerialBombEntity bomb = WorldWarContent.AERIAL_BOMB_PROJECTILE.get().m_20615_(m_9236_());
        if (bomb == null) {
            return false;
        }
        bomb.m_5602_(m_6688_());
        bomb.setSourceGun(this);
        prepareBombRelease(bomb, releaseVelocity());
        // Ammo is consumed only after the level accepts the bomb.
        if (!m_9236_().m_7967_(bomb)) {
            return false;
        }
        lastRelease = m_9236_().m_46467_();
        m_7407_(slot, 1);
        m_6596_();
        recordPayloadShot();
        return true;
    }

    private void finishPass() {
        LOG.info("[heavy bomber] {} completed pass {} bombs {} remaining {}", m_20148_(), runSerial,
                bombsThisRun, getAmmoRemaining());
        phase = Phase.EGRESS;
        phaseTicks = 0;
        bayRequested = false;
    }

    @Override
    protected Vec3 constrainBombScatter(Vec3 offset) {
        // Only soldier-piloted RUN drops are constrained; other drops keep their scatter
        // unchanged.
        if (start == null || phase != Phase.RUN
                || !(m_6688_() instanceof ArmySoldierEntity)) {
            return offset;
        }
        Vec3 impact = predictedImpact();
        if (impact == null) {
            return Vec3.f_82478_;
        }
        double progress = along(impact);
        double forward = offset.m_82526_(direction);
        // The along-strip part of the scatter is clamped so the impact stays on the strip.
        // Example: progress 10, length 50 and forward -15 clip to -10, leaving the sideways part
        // untouched.
        double clipped = Mth.m_14008_(forward, -Math.max(0D, progress), Math.max(0D, length - progress));
        return offset.m_82549_(direction.m_82490_(clipped - forward));
    }

    private void abortPass(String reason) {
        status = reason;
        LOG.info("[heavy bomber] {} abort: {}", m_20148_(), reason);
        finishPass();
    }

    private void steer(Vec3 aim) {
        steerHeading(yaw(aim.m_82546_(m_20182_())));
    }

    private void steerHeading(float heading) {
        // Example: a 30 degree error gives turn input 1, a 6.6 turn command capped at the turn
        // rate, and a bank of 12.
        float error = Mth.m_14177_(heading - m_146908_());
        turnInput = Math.abs(error) > 2F ? error > 0F ? 1 : -1 : 0;
        turnCommandDegrees = Mth.m_14036_(error * 0.22F, -turnRateDegrees(), turnRateDegrees());
        bankRequest = Mth.m_14036_(error * 0.4F, -12F, 12F);
        forwardInput = 1;
    }

    private static float yaw(Vec3 delta) {
        // Yaw 0 faces +Z and yaw 90 faces -X; directionFor is the inverse.
        return (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
    }

    private static Vec3 directionFor(float yaw) {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0D, Math.cos(r));
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    @Override
    protected float turnRateDegrees() {
        // Caps turning at 0.75 degrees, or lower if the base rate is smaller.
        return Math.min(0.75F, super.turnRateDegrees());
    }

    @Override
    protected double airSpeedTarget(FlightMode mode) {
        // Holds 0.68 during a pass or egress and 0.65 for a leaderless former; followers forming
        // behind a leader use the base speed.
        if (mode == FlightMode.FLIGHT && isNpcAttackOrder() && start != null) {
            if (phase == Phase.RUN || phase == Phase.APPROACH || phase == Phase.EGRESS) {
                return 0.68D;
            }
            if (leader() == null) {
                return 0.65D;
            }
        }
        return super.airSpeedTarget(mode);
    }

    @Override
    protected double flightVerticalVelocity(FlightMode mode, double suggested) {
        if (mode == FlightMode.FLIGHT && Double.isFinite(desiredAltitude) && isNpcAttackOrder()) {
            // Never aims lower than 20 blocks above nearby terrain; climb is 0.08 per block of
            // error clamped to -0.24..0.34, so 10 blocks low gives 0.34.
            double goal = Math.max(desiredAltitude, safeHeight(20D));
            return Mth.m_14008_((goal - m_20186_()) * 0.08D, -0.24D, 0.34D);
        }
        return suggested;
    }

    @Override
    protected void handleFlightAction(FlightMode mode) {
        // The flight action toggles manual bombing for a player pilot in flight.
        if (!(m_6688_() instanceof ServerPlayer player) || mode != FlightMode.FLIGHT) {
            return;
        }
        manualBombing = !manualBombing;
        player.m_5661_(Component.m_237113_(manualBombing
                ? "开启水平连续投弹，再按空格停止" : "停止连续投弹"), true);
    }

    @Override
    protected void dropBomb() {
    }

    @Override
    public void m_8119_() {
        // Saved before the parent tick so getBayProgress can interpolate across it.
        previousBay = f_19804_.m_135370_(BAY);
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        // Manual mode applies only while a live player pilot in flight passes the further player
        // checks below.
        boolean manual = manualBombing && m_6688_() instanceof ServerPlayer player
                && player.m_6084_() && !player.m_5833_()
                && player.f_36096_ == player.f_36095_
                && getFlightMode() == FlightMode.FLIGHT;
        if (manual && getAmmoRemaining() == 0) {
            manualBombing = false;
        }
        if (manual && getAmmoRemaining() > 0 && Math.abs(m_146909_()) < 6F && safeAhead()
                && f_19804_.m_135370_(BAY) > 0.95F
                && (lastRelease == Long.MIN_VALUE
                || m_9236_().m_46467_() - lastRelease
                >= Math.max(6, (int) Math.ceil(LevelBombingMath.SPACING / Math.max(0.1D, speed))))) {
            spawnBomb();
        }
        // With neither manual mode nor a soldier pilot, the bay request from the NPC logic is
        // dropped.
        if (!manual && !(m_6688_() instanceof ArmySoldierEntity)) {
            bayRequested = false;
        }
        float goal = (manual || bayRequested) && isFlying()
                && !isReturning() ? 1F : 0F;
        // The bay steps toward its goal by 1/24 per tick.
        f_19804_.m_135381_(BAY, Mth.m_14121_(f_19804_.m_135370_(BAY), goal, 1F / 24F));
    }

    private void resetPass() {
        phase = Phase.FORMING;
        phaseTicks = 0;
        nextDrop = 0D;
        bombsThisRun = 0;
        lateRunEntry = false;
        bayRequested = false;
    }

    private void resetFollowing() {
        followedLeaderId = null;
        followedMissionSerial = -1;
        pendingSerial = 0;
        followedSerial = 0;
    }

    private void resetRouteScan() {
        scanIndex = 0;
        scanTop = Double.NEGATIVE_INFINITY;
        scanFailed = false;
        altitude = Double.NaN;
    }

    private void clearMission() {
        // missionSerial changes only when a strip actually existed, so repeated clears don't keep
        // bumping it.
        if (start != null) {
            missionSerial++;
        }
        start = null;
        end = null;
        resetPass();
        resetFollowing();
        resetRouteScan();
        manualBombing = false;
        desiredAltitude = Double.NaN;
        status = "";
    }

    @Override
    public void requestReturnToBase(@Nullable Vec3 at) {
        clearMission();
        super.requestReturnToBase(at);
    }

    @Override
    public void stopNpcFlight() {
        clearMission();
        super.stopNpcFlight();
    }

    @Override
    public void prepareReserveDeployment() {
        clearMission();
        super.prepareReserveDeployment();
    }

    @Override
    public void loadGunData(CompoundTag tag) {
        super.loadGunData(tag);
        // After loading, the mission is cleared and the bay shut, so any pass in progress restarts
        // from scratch once a new strip is given.
        clearMission();
        f_19804_.m_135381_(BAY, 0F);
    }
}
