/*
 * Carries out headquarters orders for player-owned soldiers: each order lives as keys in the NPC's
 * persistent data, and a Forge living-tick handler re-reads those keys every server tick to walk,
 * drive, fly or steer the NPC toward the stored destination. tick picks one handler by situation:
 * ship-group member, formation slot, bomber, ship helm, armored car, and then plain walking or
 * cart driving. stop and fail clear the keys and halt the body; issue, issueFormation and the
 * aircraft methods write them. Formation walking is done by a goal added to the NPC, with runtime
 * counters in a weak map whose key set also lists the NPCs currently in formation. Bombers in one
 * flight share a flight id, elect a leader by lowest index and fly the leader's rotated wing
 * offsets.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.lanriren.ancientwarfare.core.common.npc.NpcCommandType;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargeting;
import net.lanriren.ancientwarfare.core.common.siege.SiegeWeaponControl;
import net.lanriren.ancientwarfare.core.entity.ChestPushcartEntity;
import net.lanriren.ancientwarfare.core.entity.FactionNpcEntity;
import net.lanriren.ancientwarfare.core.entity.NpcBaseEntity;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.core.entity.WeaponOperatorNpcEntity;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyBomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyTankEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle;

@Mod.EventBusSubscriber(modid = "aw_addon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HeadquartersOrders {
    /**
     * Persistent-data key for the order kind (NONE, MOVE or ATTACK); a missing key reads as 0,
     * which is NONE.
     */
    private static final String ORDER = "aw_addon_hq_order";
    /**
     * Keys in the NPC's persistent data: the integer block destination, the status text shown for
     * the NPC, the mount's UUID used by restoreVehicle, and the last position plus tick counter
     * that stalled uses to detect a lack of horizontal progress.
     */
    private static final String X = "x", Y = "y", Z = "z", STATUS = "status", VEHICLE = "vehicle", LAST_X = "last_x", LAST_Z = "last_z", STUCK = "stuck";
    /**
     * FORMATION flags formation mode; the SLOT keys hold the exact double-precision slot and its
     * facing yaw, while writeFormationSlot also copies the slot's block into X/Y/Z so destination
     * keeps working.
     */
    private static final String FORMATION = "aw_addon_hq_formation", SLOT_X = "slot_x", SLOT_Y = "slot_y", SLOT_Z = "slot_z", SLOT_YAW = "slot_yaw";
    /**
     * Flight keys link bomber pilots into one group: a shared UUID, the member's index (the lowest
     * index leads when no leader is assigned) and the group size.
     */
    private static final String FLIGHT_ID = "aw_addon_hq_flight", FLIGHT_INDEX = "flight_index", FLIGHT_SIZE = "flight_size";
    /**
     * Horizontal wing offset, the mission compound (target point, heading, optional target UUID,
     * optional strip end) and an explicitly assigned leader's UUID.
     */
    private static final String FLIGHT_OX = "flight_ox", FLIGHT_OZ = "flight_oz", MISSION = "aw_addon_hq_mission", FLIGHT_LEADER = "flight_leader";
    private static final String FLIGHT_SPREAD = "flight_spread";
    /**
     * Order kinds stored under ORDER; hasOrder treats any value but NONE as an active order.
     */
    private static final int NONE = 0, MOVE = 1, ATTACK = 2;
    /**
     * WAYPOINT caps each path request at 20 blocks toward the goal; the walk tolerance is the
     * arrival radius for a soldier on foot in formation.
     */
    private static final double WAYPOINT = 20.0D, FORMATION_WALK_TOLERANCE = 0.65D;
    /**
     * Runtime formation state, kept out of saved data and recreated by formationMovement after a
     * reload. Weak keys let entries go once an NPC is no longer referenced elsewhere. Its key set
     * also serves as the list of NPCs in formation for leader election, bombing readiness and slot
     * reservation.
     */
    private static final Map<PlayerOwnedNpcEntity, FormationMovement> FORMATION_MOVEMENT = new WeakHashMap<>();
    
    private HeadquartersOrders() {}
    
    /**
     * Null NPC or player, an NPC failing m_6084_ or isCombatGroupEligible, or an NPC without an
     * owner all give false; otherwise the owner UUID must equal the player's.
     */
    public static boolean isOwnedSoldier(PlayerOwnedNpcEntity npc, ServerPlayer player) {
        if (npc == null || player == null || !npc.m_6084_() || !npc.isCombatGroupEligible()) return false;
        return npc.getOwner().map(player.m_20148_()::equals).orElse(false);
    }

    /**
     * Ownership is tested before hostility.
     */
    public static int relation(NpcBaseEntity npc, ServerPlayer player) {
        // An owned NPC belonging to someone else reaches the second isHostile overload, which
        // reports it hostile; player-owned NPCs without an owner and non-faction NPCs end up
        // NEUTRAL.
        if (npc instanceof PlayerOwnedNpcEntity owned && owned.getOwner().map(player.m_20148_()::equals).orElse(false)) return HeadquartersData.OWN;
        if (isHostile(npc, player)) return HeadquartersData.HOSTILE;
        return HeadquartersData.NEUTRAL;
    }

    public static boolean validAircraftMissionTarget(BomberEntity aircraft, Entity target) {
        // The pilot is the entity returned by the aircraft's m_146895_ and must be a
        // PlayerOwnedNpcEntity; without one no target is valid.
        if (aircraft == null || target == null || !target.m_6084_() || !(aircraft.m_146895_() instanceof PlayerOwnedNpcEntity pilot)) return false;
        // Judges the target's root vehicle, so aiming at a passenger tests the whole stack it
        // rides in and the aircraft can never pick itself.
        Entity root = target.m_20201_();
        if (root == aircraft || !NpcTargeting.canHarm(pilot, root)) return false;
        // Fighters may only engage other aircraft.
        if ("fighter".equals(aircraft.getAircraftKind()) && !(root instanceof BomberEntity))
            return false;
        // The root and every passenger from m_146897_ are checked. A single living occupant the
        // pilot may not harm, who belongs to the pilot's owner, or who is not hostile vetoes the
        // target; at least one hostile living occupant is required, so a stack with no living
        // entity returns false.
        List<Entity> occupants = new ArrayList<>();
        occupants.add(root); root.m_146897_().forEach(occupants::add);
        boolean hostile = false;
        for (Entity occupant : occupants) {
            if (!(occupant instanceof LivingEntity living)) continue;
            if (!NpcTargeting.canHarm(pilot, living)) return false;
            if (living instanceof Player player && pilot.getOwner().map(player.m_20148_()::equals).orElse(false)) return false;
            // Two NPCs of the same owner are friendly; an unowned pilot skips this test because
            // isPresent fails first.
            if (living instanceof PlayerOwnedNpcEntity owned && pilot.getOwner().isPresent() && pilot.getOwner().equals(owned.getOwner())) return false;
            if (!isHostile(living, pilot)) return false;
            hostile = true;
        }
        return hostile;
    }

    public static boolean issue(ServerPlayer player, PlayerOwnedNpcEntity npc, BlockPos destination, boolean attack) {
        // Rejected for anyone but the live, eligible owner, or a null destination; nothing is
        // written in that case.
        if (!isOwnedSoldier(npc, player) || destination == null) return false;
		destination = destination.m_7949_();
        var d = npc.getPersistentData();
        // Clears mission, flight membership, formation mode and ship aim keys so tick handles the
        // NPC as a plain move or attack order rather than a formation or ship follower.
        d.m_128473_(MISSION);
        d.m_128473_(FLIGHT_ID);
        d.m_128379_(FORMATION, false);
        d.m_128473_(AWHQ_TARGET); d.m_128473_(AWHQ_X); d.m_128473_(AWHQ_Y); d.m_128473_(AWHQ_Z);
        // Drops formation counters so a later formation order starts from a fresh state.
        FORMATION_MOVEMENT.remove(npc);
        d.m_128405_(ORDER, attack ? ATTACK : MOVE);
        d.m_128405_(X, destination.m_123341_()); d.m_128405_(Y, destination.m_123342_()); d.m_128405_(Z, destination.m_123343_());
        d.m_128359_(STATUS, attack ? "攻击前进" : "移动中");
        // Progress baseline comes from the root vehicle, so stalled measures the vehicle's
        // movement rather than the seated NPC's, and the stuck counter restarts at 0.
        Entity progressEntity = npc.m_20201_(); d.m_128347_(LAST_X, progressEntity.m_20185_()); d.m_128347_(LAST_Z, progressEntity.m_20189_()); d.m_128405_(STUCK, 0);
        // An armored car's route is reset so it plans toward the new destination instead of
        // continuing an old one.
        resetAddonRoute(npc);
        // Records the current mount so restoreVehicle can put the NPC back on it if it is
        // dismounted during the order.
        if (npc.m_20202_() != null) d.m_128362_(VEHICLE, npc.m_20202_().m_20148_()); else d.m_128473_(VEHICLE);
        // A weapon operator on a move order has its navigation stopped, except when it rides a
        // mobile siege cart or an armored car, which tick drives instead.
        if (npc instanceof WeaponOperatorNpcEntity operator && !attack
                && !(npc.m_20202_() instanceof ChestPushcartEntity cart && cart instanceof SiegeWeaponControl weapon && weapon.isMobile())
                && !(npc.m_20202_() instanceof ArmoredCarEntity)) operator.m_21573_().m_26573_();
        // Clears the old target before setting the command target and type, so an attack order
        // picks fresh targets from chooseTarget.
        npc.m_6710_(null); npc.setCommandTarget(destination); npc.setCurrentCommand(attack ? NpcCommandType.ATTACK : NpcCommandType.MOVE);
        return true;
    }

    public static boolean issueReturn(ServerPlayer player, PlayerOwnedNpcEntity npc) {
        // With no explicit point, the aircraft's takeoff point is used as the return base.
        return issueReturn(player, npc, null);
    }

    public static boolean issueReturn(ServerPlayer player, PlayerOwnedNpcEntity npc, Vec3 target) {
        // Only the owner's pilot seated in a BomberEntity can be sent back.
        if (!isOwnedSoldier(npc, player) || !(npc.m_20202_() instanceof BomberEntity bomber)) return false;
        Vec3 base = target;
        if (base == null) {
            // A null target with no recorded takeoff point gives false and leaves the current
            // order untouched.
            if (!bomber.hasTakeoffPoint()) return false;
            base = bomber.getTakeoffPoint();
        }
        var d = npc.getPersistentData();
        // The stored destination is the floor of each base coordinate, e.g. base (12.7, 70.2,
        // -3.4) becomes block 12, 70, -4.
        d.m_128405_(ORDER, MOVE); d.m_128405_(X, Mth.m_14107_(base.f_82479_)); d.m_128405_(Y, Mth.m_14107_(base.f_82480_)); d.m_128405_(Z, Mth.m_14107_(base.f_82481_));
        d.m_128359_(STATUS, "返航中"); d.m_128347_(LAST_X, bomber.m_20185_()); d.m_128347_(LAST_Z, bomber.m_20189_()); d.m_128405_(STUCK, 0);
        d.m_128362_(VEHICLE, bomber.m_20148_()); npc.m_6710_(null); npc.setCommandTarget(BlockPos.m_274446_(base)); npc.setCurrentCommand(NpcCommandType.MOVE);
        // Removing the mission and nulling the attack mission keeps refreshAircraftMission and the
        // aircraft from resuming an attack on the way home.
        d.m_128473_(MISSION);
        bomber.setAttackMission(null, null, 0F);
        // The original argument, null included, is passed on, so the aircraft receives no explicit
        // point when the takeoff point was used.
        bomber.requestReturnToBase(target); return true;
    }

    public static void stop(PlayerOwnedNpcEntity npc) {
        // Null is ignored; the method may be called repeatedly, each call clearing the same keys
        // again.
        if (npc == null) return;
        npc.getPersistentData().m_128405_(ORDER, NONE); npc.getPersistentData().m_128359_(STATUS, "待机");
        // Forgetting the vehicle means restoreVehicle will not remount the NPC after a stop.
        npc.getPersistentData().m_128473_(VEHICLE);
        npc.getPersistentData().m_128473_(FORMATION);
        npc.getPersistentData().m_128473_(MISSION);
        npc.getPersistentData().m_128473_(FLIGHT_ID);
        npc.getPersistentData().m_128473_(AWHQ_TARGET);
        npc.getPersistentData().m_128473_(AWHQ_X); npc.getPersistentData().m_128473_(AWHQ_Y); npc.getPersistentData().m_128473_(AWHQ_Z);
        // Runtime formation state is dropped here; the FormationMoveGoal stays installed but its
        // start test fails once ORDER is NONE.
        FORMATION_MOVEMENT.remove(npc);
        haltMovement(npc);
        // Vehicle-specific control is released: a bomber loses its mission and NPC flight, a
        // machine gun its bombard point, and a helm stops being driven.
        if (npc.m_20202_() instanceof BomberEntity bomber) { bomber.setAttackMission(null, null, 0); bomber.stopNpcFlight(); }
        if (npc.m_20202_() instanceof net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity standing) standing.clearBombardPoint();
        if (npc.m_20202_() instanceof net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle seat) {
            net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity helm = seat.resolveHelm();
            if (helm != null) helm.stopDriving();
        }
        // only zero the velocity of an unmounted body
        if (!npc.m_20159_()) {
            npc.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        }
        // The command is cleared last, after movement and vehicle input are halted.
        npc.clearCommand();
        // A soldier still in an armored car gets a different idle status, overwriting the standby
        // text written above.
        if (supportedAddonVehicle(npc) != null) npc.getPersistentData().m_128359_(STATUS, "原地警戒");
    }

    /**
     * An NPC that never received an order has no ORDER key, reads 0 and so has no order.
     */
    public static boolean hasOrder(PlayerOwnedNpcEntity npc) { return npc != null && npc.getPersistentData().m_128451_(ORDER) != NONE; }
    public static String status(PlayerOwnedNpcEntity npc) {
        // Null gives the default standby text.
        if (npc == null) return "待机"; if (npc.m_20202_() instanceof BomberEntity aircraft) {
            // An aircraft reports its own navigation or flight state first.
            String navigationStatus = aircraft.getFlightNavigationStatus();
            // Blank or null aircraft strings fall through to the next source, ending at the stored
            // status.
            if (navigationStatus != null && !navigationStatus.isBlank()) return navigationStatus;
            String aircraftStatus = aircraft.getAircraftStatus();
            if (aircraftStatus != null && !aircraftStatus.isBlank()) return aircraftStatus;
        }
        // A missing status key reads as empty and shows the default standby text.
        String value = npc.getPersistentData().m_128461_(STATUS); return value.isEmpty() ? "待机" : value;
    }
    public static BlockPos destination(PlayerOwnedNpcEntity npc) {
        // No active order means no destination, which tick treats as a reason to stop.
        if (npc == null || !hasOrder(npc)) return null;
        // While a bomber is returning, its return point overrides the stored X/Y/Z.
        if (npc.m_20202_() instanceof BomberEntity aircraft && aircraft.isReturning()) return BlockPos.m_274446_(aircraft.getReturnPoint());
        var d = npc.getPersistentData(); return new BlockPos(d.m_128451_(X), d.m_128451_(Y), d.m_128451_(Z));
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Only player-owned NPCs with an active order are ticked, and nothing runs when the
        // level's f_46443_ flag is set.
        if (!(event.getEntity() instanceof PlayerOwnedNpcEntity npc) || npc.m_9236_().f_46443_ || !hasOrder(npc)) return;
        tick(npc);
    }

    /**
     * Each tick picks exactly one handler: ship-group membership first, then formation mode, then,
     * for plain orders, a bomber mount, a helm seat or nearby helm, an armored car, and finally
     * the generic walk or cart logic below.
     */
    public static void tick(PlayerOwnedNpcEntity npc) {
        if (tickShipGroupMember(npc)) return;
        if (npc.getPersistentData().m_128471_(FORMATION)) { tickFormation(npc); return; }
        BlockPos destination = destination(npc);
        // destination is null when the order was cleared between checks; stopping then resets
        // every key.
        if (destination == null) { stop(npc); return; }
        // Remounting happens before the vehicle checks, so a dismounted driver is dispatched by
        // its vehicle again on this same tick.
        restoreVehicle(npc);
        if (npc.m_20202_() instanceof BomberEntity bomber) { tickBomberOrder(npc, bomber, destination); return; }
        // A soldier seated at, or standing beside, a ship helm steers the ship.
        if (npc.m_20202_() instanceof ShipHelmSeatVehicle mount) { tickShipOrder(npc, mount, destination); return; }
        ShipHelmSeatVehicle standingAtHelm = nearbyHelm(npc);
        if (standingAtHelm != null) { tickShipOrder(npc, standingAtHelm, destination); return; }
        if (supportedAddonVehicle(npc) != null) { tickAddonMobileOrder(npc, destination); return; }
        int kind = npc.getPersistentData().m_128451_(ORDER);
        if (kind == MOVE) {
            npc.m_6710_(null); npc.setCurrentCommand(NpcCommandType.MOVE);
            // Arrival is measured at the root vehicle: within 3 blocks horizontally and 6
            // vertically of the block centre, as atDestination computes.
            if (atDestination(npc.m_20201_(), destination)) { stop(npc); return; }
            // Riding something that is neither an armored car nor a mobile cart cannot move, so
            // the order fails with a reason as status.
            if (npc.m_20159_() && !hasMobileVehicle(npc)) { fail(npc, "固定载具"); return; }
            // stalled is also called again after navigation below, so while the NPC makes no
            // progress on foot the counter can rise twice per tick and reach 60 in about 30 ticks.
            if (stalled(npc)) { fail(npc, "无法到达"); return; }
        // Mobile carts and armored cars steer themselves toward the block centre; their arrival is
        // rechecked right after the input is set.
        if (driveMobileVehicle(npc, Vec3.m_82539_(destination))) {
            if (atDestination(npc.m_20201_(), destination)) stop(npc); return;
        }
            if (npc.m_20159_()) return;
            // On foot the NPC is sent toward a waypoint at most 20 blocks ahead rather than the
            // whole distance.
            navigateToward(npc, destination);
            if (atDestination(npc, destination)) stop(npc); else if (stalled(npc)) fail(npc, "无法到达");
            return;
        }
        // Any order value other than MOVE or ATTACK stops the NPC.
        if (kind != ATTACK) { stop(npc); return; }
        // The nearest hostile within 48 blocks of the mover, or 96 in an armored car, is chosen
        // each tick.
        LivingEntity target = chooseTarget(npc, destination);
        boolean arrived = atDestination(npc.m_20201_(), destination);
        if (target != null) {
            npc.m_6710_(target); npc.setCurrentCommand(NpcCommandType.ATTACK); npc.getPersistentData().m_128359_(STATUS, "交战");
            // Before arrival the NPC keeps advancing while it engages: by vehicle if one can be
            // driven, on foot only when it rides nothing.
            if (!arrived) { if (!driveMobileVehicle(npc, Vec3.m_82539_(destination)) && npc.m_20202_() == null) navigateToward(npc, destination); }
            else { clearVehicleInput(npc); npc.m_21573_().m_26573_(); }
            return;
        }
        // No target: keep the attack command and advance; the status switches to the alert text
        // once the NPC itself is within the arrival radius.
        npc.setCurrentCommand(NpcCommandType.ATTACK);
        if (driveMobileVehicle(npc, Vec3.m_82539_(destination))) { if (atDestination(npc.m_20201_(), destination)) stop(npc); }
        else if (!npc.m_20159_()) navigateToward(npc, destination);
        // This arrival test uses the NPC's own position rather than its root vehicle's.
        npc.getPersistentData().m_128359_(STATUS, atDestination(npc, destination) ? "警戒中" : "攻击前进");
    }

    /**
     * Re-mounts the NPC on its recorded vehicle if it has been dismounted
     * and the vehicle is still alive and empty.
     */
    private static void restoreVehicle(PlayerOwnedNpcEntity npc) {
        // Nothing happens without a recorded vehicle or when the NPC already rides something.
        var data = npc.getPersistentData();
        if (!data.m_128403_(VEHICLE) || npc.m_20202_() != null) return;
        Entity vehicle = null;
        if (npc.m_9236_() instanceof ServerLevel server) {
            UUID id = data.m_128342_(VEHICLE);
            // Linear scan over every entity listed by the level's m_8583_, comparing UUIDs; the
            // first match wins.
            for (Entity entity : server.m_8583_())
                if (entity.m_20148_().equals(id)) { vehicle = entity; break; }
        }
        // Only an entity with no passengers is remounted, so the NPC never displaces another
        // rider.
        if (vehicle != null && vehicle.m_6084_() && vehicle.m_20197_().isEmpty())
            npc.m_7998_(vehicle, true);
    }

    /** Drives an armored car toward its order destination, engaging targets on an attack order. */
    private static void tickAddonMobileOrder(PlayerOwnedNpcEntity npc, BlockPos destination) {
        // The mount is re-read each tick; if the NPC has left the car there is nothing to drive.
        ArmoredCarEntity car = supportedAddonVehicle(npc); if (car == null) return;
        var data = npc.getPersistentData();
        // A GUI pause stops the car and resets the progress baseline so the pause is not counted
        // as lack of movement.
        if (npc.isGuiInteractionPaused()) { car.stopNpcDriving(); resetProgress(npc); return; }
        boolean attack = data.m_128451_(ORDER) == ATTACK;
        LivingEntity target = attack ? chooseTarget(npc, destination) : null;
        // The target is set every tick, even to null, which clears a previous target once none
        // remains or on a move order.
        npc.m_6710_(target); npc.setCommandTarget(destination); npc.setCurrentCommand(attack ? NpcCommandType.ATTACK : NpcCommandType.MOVE);
        Vec3 goal = Vec3.m_82539_(destination);
        double dx = car.m_20185_() - goal.f_82479_, dz = car.m_20189_() - goal.f_82481_;
        // Arrival is within 1.25 blocks horizontally (1.5625 is 1.25 squared) and 1.5 blocks
        // vertically of the block centre; the order then stops.
        if (dx * dx + dz * dz <= 1.5625D && Math.abs(car.m_20186_() - goal.f_82480_) <= 1.5D)
        { stop(npc); return; }

        // 2304 is 48 squared, so the squared distance is compared without a square root; other
        // armored cars keep driving while they fire.
        if (car instanceof HeavyTankEntity && target != null && car.m_20280_(target) <= 2304.0D) {
            // A heavy tank halts to fight targets within 48 blocks.
            car.stopNpcDriving(); resetProgress(npc); data.m_128359_(STATUS, "停车交战"); return;
        }

        // The car plans and drives its own route; the string it reports becomes the NPC's status.
        car.driveByNpc(goal);
        String driving = car.getNpcDriveStatus();
        // When a target exists and the car reports the plain moving text, that status is replaced
        // with the engaging-while-moving text.
        data.m_128359_(STATUS, target != null && "移动中".equals(driving) ? "行进交战" : driving);
        // The baseline is refreshed unless the car reports its road-blocked text; this handler
        // itself never calls stalled.
        if (!"道路受阻".equals(driving)) resetProgress(npc);
    }

    private static void tickBomberOrder(PlayerOwnedNpcEntity npc, BomberEntity bomber, BlockPos destination) {
        CompoundTag data = npc.getPersistentData();
        // A GUI pause stops NPC flight and leaves every order key in place, so flying resumes
        // after the pause.
        if (npc.isGuiInteractionPaused()) { bomber.stopNpcFlight(); data.m_128359_(STATUS, "界面暂停"); return; }
        boolean attack = data.m_128451_(ORDER) == ATTACK;
        Vec3 target = Vec3.m_82539_(destination);
        // The order ends once the aircraft is back at base, unless a light
        // aircraft is still on an attack order.
        if ((!attack || bomber instanceof HeavyBomberEntity) && bomber.hasReturnedToBase()) { stop(npc); return; }
        // Flight group and mission are pushed to the aircraft every tick, so it mirrors the
        // persisted data even after a reload.
        refreshAircraftMission(npc, bomber, attack);
        // While returning, the flight order is not rewritten, so the return is not overridden by
        // the stored destination.
        if (!bomber.isReturning()) bomber.setNpcFlightOrder(target, attack);
        npc.m_6710_(null); npc.setCurrentCommand(attack ? NpcCommandType.ATTACK : NpcCommandType.MOVE);
        if (bomber.isReturning()) data.m_128359_(STATUS, bomber.getFlightMode() == BomberEntity.FlightMode.LANDING ? "降落中" : "返航中");
        else {
            // On the ground a run-up under 32 shows the waiting-for-runway text; 32 or more shows
            // the takeoff text.
            if (bomber.getFlightMode() == BomberEntity.FlightMode.GROUND)
                data.m_128359_(STATUS, bomber.getRunupDistance() < 32.0F ? "等待跑道/地面助跑" : "起飞中");
            else if (bomber.isDiving()) data.m_128359_(STATUS, "俯冲投弹");
            else if (bomber.isRecovering()) data.m_128359_(STATUS, "拉升恢复");
            else data.m_128359_(STATUS, attack ? "空中攻击" : "空中航行");
        }
    }


    private static ArmoredCarEntity supportedAddonVehicle(PlayerOwnedNpcEntity npc) {
        // HeavyTankEntity is treated as an ArmoredCarEntity elsewhere in this class, so tanks are
        // returned here too.
        return npc != null && npc.m_20202_() instanceof ArmoredCarEntity car ? car : null;
    }

    /** Finds a ship helm seat within four blocks of an unmounted NPC. */
    private static net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle nearbyHelm(PlayerOwnedNpcEntity npc) {
        // A mounted NPC is never treated as standing at a helm.
        if (npc == null || npc.m_20159_()) return null;
        // Searches a box grown by 4 around the NPC for helm seats whose helm resolves; when
        // several qualify, the first one returned by the search is used.
        return npc.m_9236_().m_6443_(net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle.class,
                npc.m_20191_().m_82400_(4.0), seat -> seat.resolveHelm() != null).stream().findFirst().orElse(null);
    }

    /** Persistent-data flag marking an entity as a ship captain. */
    public static final String CAPTAIN_FLAG = "AwShipCaptain";
    /**
     * Tests in order: the captain entity type, the persisted flag, the npc type string, a seat at
     * a resolving helm, then a helm within four blocks.
     */
    public static boolean isShipCaptain(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof net.lanriren.ancientwarfare.worldwar.entity.ShipCaptainEntity)
            return true;
        if (entity.getPersistentData().m_128471_(CAPTAIN_FLAG)) return true;
        if (entity instanceof PlayerOwnedNpcEntity npc) {
            if ("ship_captain".equals(npc.getNpcType())) return true;
            if (npc.m_20202_() instanceof net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle seat
                    && seat.resolveHelm() != null) {
                // A seated captain is marked in persisted data, so it still counts as captain
                // after leaving the seat; the nearby-helm case below is not persisted.
                npc.getPersistentData().m_128379_(CAPTAIN_FLAG, true);
                return true;
            }
            // An NPC standing beside a helm also counts as captain.
            return nearbyHelm(npc) != null;
        }
        return false;
    }

    /**
     * In a group with a ship captain, the captain follows the ordinary order;
     * every other member holds its post and only aims at the order's target.
     */
    private static boolean tickShipGroupMember(PlayerOwnedNpcEntity npc) {
        Optional<UUID> owner = npc.getOwner();
        // Unowned NPCs, or NPCs outside a ServerLevel, are never group followers.
        if (owner.isEmpty() || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        UUID captain = null;
        // Walks the owner's groups looking for one that lists this NPC; a group without a captain
        // gets its first member that passes isShipCaptain designated and saved.
        for (HeadquartersGroupsData.Group candidate : HeadquartersGroupsData.get(level).list(owner.get())) {
            if (!candidate.members().contains(npc.m_20148_())) continue;
            captain = candidate.captain();
            if (captain == null) {
                for (UUID member : candidate.members()) {
                    if (!isShipCaptain(level.m_8791_(member))) continue;
                    captain = member;
                    HeadquartersGroupsData.get(level).designateCaptain(owner.get(), candidate.id(), member, Set.of(), Set.of());
                    break;
                }
            }
            // The first group that yields a captain ends the search; groups that yield none are
            // passed over.
            if (captain != null) break;
        }
        // Without a captain, tick falls back to formation or ordinary order handling.
        if (captain == null) return false;
        // Group membership overrides formation: the flag and runtime state are cleared for every
        // member, the captain included.
        CompoundTag data = npc.getPersistentData(); data.m_128473_(FORMATION); FORMATION_MOVEMENT.remove(npc);
        // The captain returns false so tick continues with its ordinary order, which normally
        // reaches the helm steering.
        if (captain.equals(npc.m_20148_())) return false;
        boolean attack = data.m_128451_(ORDER) == ATTACK;
        // Turret, cannon and armored car crews aim directly at the target.
        boolean directFire = concentratesFire(npc.m_20202_());
        LivingEntity designated = null; Vec3 aimPoint = null; boolean aimedAtEntity = false;
        // A designated target is kept only while it is a LivingEntity passing m_6084_ that the NPC
        // may harm; otherwise the key is removed so it is not looked up again.
        if (attack && data.m_128403_(AWHQ_TARGET)) {
            if (level.m_8791_(data.m_128342_(AWHQ_TARGET)) instanceof LivingEntity living
                    && living.m_6084_() && NpcTargeting.canHarm(npc, living)) { aimPoint = living.m_20182_(); aimedAtEntity = true; if (directFire) designated = living; }
            else data.m_128473_(AWHQ_TARGET);
        }
        // With no entity to aim at, marked coordinates take priority over the order destination as
        // the aim point.
        if (attack && aimPoint == null) {
            if (data.m_128441_(AWHQ_X))
                aimPoint = new Vec3(data.m_128459_(AWHQ_X), data.m_128459_(AWHQ_Y), data.m_128459_(AWHQ_Z));
            else {
                BlockPos orderSpot = destination(npc);
                if (orderSpot != null) aimPoint = Vec3.m_82539_(orderSpot);
            }
        }
        // Direct-fire crews whose aim point is not on their own broadside drop both target and aim
        // point, holding fire this tick.
        if (directFire && aimPoint != null && !net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat.sameBroadside(npc, aimPoint))
        { designated = null; aimPoint = null; data.m_128359_(STATUS, "另舷禁射"); }
        else data.m_128359_(STATUS, attack
                ? (aimedAtEntity ? "随船交战" : (directFire && aimPoint != null ? "炮击坐标" : "随船交战"))
                : "随船警戒");
        // Crews without direct fire always get a null target here, even when an entity was
        // designated.
        npc.m_6710_(designated);
        // Only attacking direct-fire crews pass a point on for shelling.
        Vec3 shellTarget = attack && directFire ? aimPoint : null;

        // A machine gun aboard shells the aim point and reports when the ship's own hull blocks it.
        if (npc.m_20202_() instanceof net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity gun) {
            if (shellTarget != null) {
                gun.setBombardPoint(shellTarget);
                if (npc instanceof net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity soldier) {
                    // Only ArmySoldierEntity crews fire the gun; other crews just set its bombard
                    // point.
                    gun.bombard(soldier, shellTarget);
                    if (gun.isSelfBlockedByHull()) data.m_128359_(STATUS, "船体遮挡");
                }
            } else gun.clearBombardPoint();
        }
        // Members hold their post: movement is halted and any car route reset every tick, and
        // returning true stops tick from running any other handler.
        npc.setCurrentCommand(attack ? NpcCommandType.ATTACK : NpcCommandType.MOVE);
        haltMovement(npc); resetAddonRoute(npc); return true;
    }

    private static boolean concentratesFire(Entity vehicle) {
        // Vehicles whose crew aim straight at the chosen target or point; any other mount gets
        // only the status, with no target.
        return vehicle instanceof net.lanriren.ancientwarfare.worldwar.entity.SmallTurretEntity
                || vehicle instanceof net.lanriren.ancientwarfare.worldwar.entity.SecondaryTurretEntity
                || vehicle instanceof net.lanriren.ancientwarfare.worldwar.entity.HeavyCannonBaseEntity
                || vehicle instanceof ArmoredCarEntity;
    }

    /** Steers the ship through the helm's throttle and rudder; rudder output is clamped. */
    private static void tickShipOrder(PlayerOwnedNpcEntity npc, net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle mount, BlockPos destination) {
        CompoundTag data = npc.getPersistentData();
        net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity helm = mount.resolveHelm();
        // Without a resolvable helm the order ends; the status written after stop replaces stop's
        // own text.
        if (helm == null) { stop(npc); data.m_128359_(STATUS, "没有船舵"); return; }
        // A pause sends zero throttle and rudder but keeps the order.
        if (npc.isGuiInteractionPaused()) { helm.acceptHelmInput(npc.m_19879_(), 0F, 0F); data.m_128359_(STATUS, "界面暂停"); return; }
        Vec3 here = mount.m_20182_(); Vec3 goal = Vec3.m_82539_(destination);

        // The level is cast to ServerLevel here.
        LivingEntity enemy = null; net.minecraft.server.level.ServerLevel shipLevel = (net.minecraft.server.level.ServerLevel) npc.m_9236_();

        // Engage the designated target, the marked coordinates, or the attack
        // destination by turning the hull broadside.
        Vec3 engagement = null;
        // Engagement priority: a harmable designated entity, then marked coordinates, then the
        // order destination when the order is an attack.
        if (data.m_128403_(AWHQ_TARGET) && shipLevel.m_8791_(data.m_128342_(AWHQ_TARGET)) instanceof LivingEntity living && living.m_6084_() && NpcTargeting.canHarm(npc, living))
        { enemy = living; engagement = living.m_20182_(); }
        else if (data.m_128441_(AWHQ_X)) engagement = new Vec3(data.m_128459_(AWHQ_X), data.m_128459_(AWHQ_Y), data.m_128459_(AWHQ_Z));
        if (engagement == null && data.m_128451_(ORDER) == ATTACK) engagement = Vec3.m_82539_(destination);
        if (engagement != null) {
            // The bearing follows the entity-yaw convention: a target due +Z gives 0 degrees and
            // one due -X gives 90.
            Vec3 toEnemy = engagement; double bearing = Math.toDegrees(Math.atan2(-(toEnemy.f_82479_ - here.f_82479_), toEnemy.f_82481_ - here.f_82481_));
            double beam = WorldWarVsCompat.hullBeam(shipLevel, helm.m_58899_());
            // The broadside side (+1 or -1) is remembered across ticks; a missing or 0 value means
            // a side is chosen now.
            int side = data.m_128441_(AWHQ_BROADSIDE) ? data.m_128451_(AWHQ_BROADSIDE) : 0;
            // Picks whichever of bearing+90 and bearing-90 is closer to the ship's current
            // bearing, so the turn is shorter. Example: bearing 0, ship at 80 gives differences 10
            // and -170, so side 1.
            if (side == 0) { double current = WorldWarVsCompat.shipBearing(shipLevel, helm.m_58899_()); side = Math.abs(Mth.m_14175_(bearing + 90D - current)) < Math.abs(Mth.m_14175_(bearing - 90D - current)) ? 1 : -1; data.m_128405_(AWHQ_BROADSIDE, side); }

            // Close in while beyond broadside range, then hold the chosen side toward the enemy.
            double standOff = Math.sqrt((toEnemy.f_82479_ - here.f_82479_) * (toEnemy.f_82479_ - here.f_82479_)
                    + (toEnemy.f_82481_ - here.f_82481_) * (toEnemy.f_82481_ - here.f_82481_));
            double shipYawNow = WorldWarVsCompat.shipBearing(shipLevel, helm.m_58899_());
            // Beyond 256 blocks horizontally the ship closes in; within it, it stops and turns
            // broadside on.
            if (standOff > BROADSIDE_RANGE) {
                // Full throttle on a flanking heading while out of range.
                double heading = bearing + 90D * side;
                Double safe = clearHeading(npc, here, heading, beam);
                if (safe == null) { helm.acceptHelmInput(npc.m_19879_(), 0F, 0F); data.m_128359_(STATUS, "前方无通航水域"); return; }
                double error = Mth.m_14175_(safe - shipYawNow);
                // Rudder is the heading error divided by 20 and clamped to ±1, so errors of 20
                // degrees or more give full rudder and 10 degrees gives 0.5.
                helm.acceptHelmInput(npc.m_19879_(), 1F, (float) Mth.m_14008_(error / 20D, -1D, 1D));
                data.m_128359_(STATUS, "接敌机动 " + (int) standOff + "格");
            } else {
                // Within range the throttle is 0 and the rudder only keeps turning toward the
                // broadside heading.
                double error = Mth.m_14175_(bearing + 90D * side - shipYawNow);
                helm.acceptHelmInput(npc.m_19879_(), 0F, (float) Mth.m_14008_(error / 20D, -1D, 1D));
                data.m_128359_(STATUS, "舷侧对敌");
            }
            // Progress is reset because ship movement is steered, not measured by stalled.
            resetProgress(npc); return;
        }
        // With nothing to engage the chosen side is forgotten, so the next engagement chooses
        // again.
        data.m_128473_(AWHQ_BROADSIDE);
        double dx = goal.f_82479_ - here.f_82479_, dz = goal.f_82481_ - here.f_82481_;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Arrival is within 10 blocks horizontally; inputs are zeroed before stop, and the arrival
        // status replaces stop's text.
        if (distance <= SHIP_ARRIVE_RADIUS) { helm.acceptHelmInput(npc.m_19879_(), 0F, 0F); stop(npc); data.m_128359_(STATUS, "已到达"); return; }
        // Steer toward the destination along open water, slowing down over the last stretch.
        double desiredYaw = Math.toDegrees(Math.atan2(-dx, dz)), shipYaw = WorldWarVsCompat.shipBearing(shipLevel, helm.m_58899_());
        double routeBeam = WorldWarVsCompat.hullBeam(shipLevel, helm.m_58899_());
        Double safeYaw = clearHeading(npc, here, desiredYaw, routeBeam);
        if (safeYaw == null) { helm.acceptHelmInput(npc.m_19879_(), 0F, 0F); data.m_128359_(STATUS, "前方无通航水域"); return; }
        double error = Mth.m_14175_(safeYaw - shipYaw);
        float rudder = (float) Mth.m_14008_(error / 20.0, -1.0, 1.0);
        // Full throttle beyond 28 blocks; closer in it scales as distance over 28 with a floor of
        // 0.2, e.g. 14 blocks gives 0.5 and 4 blocks gives 0.2.
        float throttle = distance > SHIP_SLOW_RADIUS ? 1F : (float) Math.max(0.2D, distance / SHIP_SLOW_RADIUS);
        helm.acceptHelmInput(npc.m_19879_(), throttle, rudder);
        npc.m_6710_(null); npc.setCurrentCommand(NpcCommandType.MOVE);
        data.m_128359_(STATUS, "航行中 " + (int) distance + "格"); resetProgress(npc);
    }

    /**
     * Ship aim keys read by the ship and group handlers and cleared by issue and stop: a target
     * UUID, the remembered broadside side and a marked point.
     */
    private static final String AWHQ_TARGET = "AwHqTarget";
    private static final String AWHQ_BROADSIDE = "AwBroadside";
    private static final String AWHQ_X = "AwHqX", AWHQ_Y = "AwHqY", AWHQ_Z = "AwHqZ";

    /**
     * Ship arrival radius, slow-down radius and broadside range, all in blocks of horizontal
     * distance.
     */
    private static final double SHIP_ARRIVE_RADIUS = 10D;
    private static final double SHIP_SLOW_RADIUS = 28D;
    private static final double BROADSIDE_RANGE = 256.0D;

    private static void resetAddonRoute(PlayerOwnedNpcEntity npc) {
        // Only armored cars keep a route to reset; other mounts are left alone.
        ArmoredCarEntity car = supportedAddonVehicle(npc); if (car != null) car.resetNpcRoute();
    }

    private static void resetProgress(PlayerOwnedNpcEntity npc) {
        // Baseline for stalled is the root vehicle's position, with the stuck counter zeroed.
        CompoundTag data = npc.getPersistentData(); Entity mover = npc.m_20201_();
        data.m_128347_(LAST_X, mover.m_20185_()); data.m_128347_(LAST_Z, mover.m_20189_()); data.m_128405_(STUCK, 0);
    }

    /**
     * Gap beyond the hull's half-beam where water probing starts.
     */
    private static final double AVOID_CLEARANCE = 6.0D;
    /**
     * Last yaw offset that found open water; it is tried first next time so the ship keeps its
     * detour instead of swinging between headings.
     */
    private static final String AVOID_OFFSET = "AwAvoidOffset";

    /**
     * Tries the remembered offset, then 0, ±15, ±30, ±50 and ±75 degrees; the first heading with
     * water ahead is returned and its offset stored. If none clears, the stored offset is removed
     * and null is returned, which the callers answer with zero helm input.
     */
    private static Double clearHeading(PlayerOwnedNpcEntity npc, Vec3 from, double wanted, double halfBeam) {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        CompoundTag data = npc.getPersistentData(); double kept = data.m_128441_(AVOID_OFFSET) ? data.m_128459_(AVOID_OFFSET) : 0D;
        for (double offset : new double[] {kept, 0D, 15D, -15D, 30D, -30D, 50D, -50D, 75D, -75D}) {
            double heading = wanted + offset;
            if (waterAhead(level, from, heading, halfBeam)) { data.m_128347_(AVOID_OFFSET, offset); return heading; }
        }
        data.m_128473_(AVOID_OFFSET); return null;
    }

    private static boolean waterAhead(ServerLevel level, Vec3 from, double heading, double halfBeam) {
        // Unit direction for the heading in entity-yaw convention: (-sin, cos), so 0 degrees
        // points to +Z.
        double rad = Math.toRadians(heading), dx = -Math.sin(rad), dz = Math.cos(rad);
        // Probes five distances, halfBeam+6 up to halfBeam+34 in steps of 7 blocks ahead.
        for (double distance = halfBeam + AVOID_CLEARANCE; distance <= halfBeam + AVOID_CLEARANCE + 28D; distance += 7D) {
            double px = from.f_82479_ + dx * distance, pz = from.f_82481_ + dz * distance;
            for (double side : new double[] {-halfBeam, 0D, halfBeam}) {
                // (dz, -dx) is perpendicular to the heading, so the three lateral probes cover the
                // port edge, centreline and starboard edge of the hull.
                double sx = px + dz * side, sz = pz - dx * side;
                // Each point is tested 2 and 4 blocks below the starting height.
                for (double dy : new double[] {-2D, -4D}) {
                    BlockPos probe = BlockPos.m_274561_(sx, from.f_82480_ + dy, sz);
                    // Probes in unloaded chunks are skipped, so unloaded water counts as clear.
                    if (!level.m_46805_(probe)) continue;
                    BlockState state = level.m_8055_(probe);
                    boolean water = !state.m_60819_().m_76178_();
                    // A loaded probe fails the heading when it has no fluid by this check and its
                    // state is not m_60795_.
                    if (!water && !state.m_60795_()) return false;
                }
            }
        }
        return true;
    }

    private static void navigateToward(PlayerOwnedNpcEntity npc, BlockPos destination) {
        Vec3 here = npc.m_20182_(), goal = Vec3.m_82539_(destination);
        // Within 2 blocks (4 is 2 squared) navigation stops and nothing further is requested.
        Vec3 delta = goal.m_82546_(here); if (delta.m_165925_() < 4D) { npc.m_21573_().m_26573_(); return; }
        // A far goal is cut to a 20-block step; e.g. 50 blocks away gives a scale of 0.4.
        double length = delta.m_165924_(), scale = Math.min(1D, WAYPOINT / length);
        // The vertical step is clamped to ±4, so in that example a 30-block rise gives 12 and is
        // clamped to 4.
        Vec3 waypoint = here.m_82520_(delta.f_82479_ * scale, Math.max(-4D, Math.min(4D, delta.f_82480_ * scale)), delta.f_82481_ * scale);
        BlockPos wp = BlockPos.m_274446_(waypoint);
        // If the waypoint's chunk is not loaded, the NPC waits with a status and navigation is
        // stopped until a later tick.
        if (!npc.m_9236_().m_46805_(wp)) { npc.getPersistentData().m_128359_(STATUS, "等待区块"); npc.m_21573_().m_26573_(); return; }
        npc.m_21573_().m_26519_(waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, 1D);
	}

    private static boolean atDestination(Entity npc, BlockPos pos) {
        if (npc == null || pos == null) return false;
		// Horizontal distance is taken to the block centre, vertical distance to the block's
		// bottom y.
		double dx = npc.m_20185_() - (pos.m_123341_() + 0.5D), dz = npc.m_20189_() - (pos.m_123343_() + 0.5D), dy = Math.abs(npc.m_20186_() - pos.m_123342_());
		// Within 3 blocks horizontally (9 is 3 squared) and 6 vertically counts as arrived.
		return dx * dx + dz * dz <= 9.0D && dy <= 6.0D;
    }
    private static void fail(PlayerOwnedNpcEntity npc, String reason) {
        // Like stop it ends the order and halts, but it keeps the reason as status and does not
        // release a bomber, helm or gun, nor clear the vehicle, mission or flight keys.
        npc.getPersistentData().m_128405_(ORDER, NONE); npc.getPersistentData().m_128473_(FORMATION); FORMATION_MOVEMENT.remove(npc); npc.getPersistentData().m_128359_(STATUS, reason); haltMovement(npc); npc.clearCommand();
    }

    private static boolean hasMobileVehicle(PlayerOwnedNpcEntity npc) {
        // An armored car is mobile; any other mount must be a ChestPushcartEntity.
        Entity vehicle = npc.m_20202_(); if (supportedAddonVehicle(npc) != null) return true; if (!(vehicle instanceof ChestPushcartEntity)) return false;
        // A cart that is not a siege weapon, or is a mobile one, counts as mobile.
        return !(vehicle instanceof SiegeWeaponControl weapon) || weapon.isMobile();
    }

    /** 0 walking, 1 mobile cart/car, 2 fixed weapon, 3 aircraft or other vehicle. */
    public static int mobility(PlayerOwnedNpcEntity npc) {
        if (npc == null || npc.m_20202_() == null) return 0; Entity vehicle = npc.m_20202_();
        // BomberEntity is checked before ArmoredCarEntity, and a machine gun counts as a fixed
        // weapon.
        if (vehicle instanceof BomberEntity) return 3; if (vehicle instanceof ArmoredCarEntity) return 1;
        if (vehicle instanceof AAMachineGunEntity) return 2;
        // Carts are mobile unless they are siege weapons that are not mobile.
        if (vehicle instanceof ChestPushcartEntity cart) return cart instanceof SiegeWeaponControl weapon && !weapon.isMobile() ? 2 : 1;
        return 3;
    }

    public static float formationFootprint(PlayerOwnedNpcEntity npc) {
        // No mover gives the minimum 0.6.
        Entity mover = npc == null ? null : npc.m_20201_(); if (mover == null) return .6F;
        if (mover instanceof HeavyBomberEntity) return 32F;
        if (mover instanceof BomberEntity) return 7.6F;
        if (mover instanceof HeavyTankEntity) return 5.2F;
        if (mover instanceof ArmoredCarEntity) return 3.6F;
        // Other movers use the larger of m_20205_ and 0.45 times m_20206_, at least 0.6; e.g. 0.6
        // and 1.95 give 0.8775.
        return (float) Math.max(.6D, Math.max(mover.m_20205_(), mover.m_20206_() * .45D));
    }

    public static boolean issueFormation(ServerPlayer player, PlayerOwnedNpcEntity npc, Vec3 slot, float yaw, boolean attack) {
        // Starts a fresh reservation list, so no other slot is held against this one.
        return issueFormation(player, npc, slot, yaw, attack, new ArrayList<>());
    }

    public static boolean issueFormation(ServerPlayer player, PlayerOwnedNpcEntity npc, Vec3 slot, float yaw, boolean attack, List<AABB> reserved) {
        // Rejected for a non-owner or null slot without touching the NPC.
        if (!isOwnedSoldier(npc, player) || slot == null) return false;
        int vehicleMobility = mobility(npc); boolean bomber = npc.m_20202_() instanceof BomberEntity;
        // Fixed weapons and other vehicles are refused, except bombers, which fly in formation.
        if (vehicleMobility >= 2 && !bomber) return false;
        // Bombers keep the requested slot; ground units get the nearest grounded spot within two
        // blocks, or the raw slot when its chunk is not loaded.
        Vec3 safe = bomber ? airFormationSlot(npc, slot, reserved) : safeFormationSlot(npc, slot, reserved, false);
        // No usable spot fails the order, overwriting any previous one.
        if (safe == null) { fail(npc, "站位被地形阻挡"); return false; }
        // Reserving the box in the caller's list makes later calls in the same batch avoid this
        // spot.
        reserved.add(formationBox(npc.m_20201_(), safe));
        CompoundTag data = npc.getPersistentData(); data.m_128473_(MISSION); data.m_128473_(FLIGHT_ID); data.m_128379_(FORMATION, true);
        // A non-finite yaw falls back to the NPC's current m_146908_.
        data.m_128405_(ORDER, attack ? ATTACK : MOVE); writeFormationSlot(npc, safe); data.m_128350_(SLOT_YAW, Float.isFinite(yaw) ? yaw : npc.m_146908_());
        data.m_128359_(STATUS, "前往队形位置"); Entity mover = npc.m_20201_(); data.m_128347_(LAST_X, mover.m_20185_()); data.m_128347_(LAST_Z, mover.m_20189_()); data.m_128405_(STUCK, 0);
        if (npc.m_20202_() != null) data.m_128362_(VEHICLE, npc.m_20202_().m_20148_()); else data.m_128473_(VEHICLE);
        // The first formation order adds the movement goal; reset sets the progress point and
        // counters from the mover's position.
        npc.m_6710_(null); npc.setCommandTarget(BlockPos.m_274446_(safe)); npc.setCurrentCommand(attack ? NpcCommandType.ATTACK : NpcCommandType.MOVE); FormationMovement state = formationMovement(npc); state.reset(mover.m_20182_());
        // When the slot's chunk is not loaded the slot is re-grounded by moveInFormation later; a
        // loaded slot is already grounded, so reset's true is overridden.
        state.needsGround = !npc.m_9236_().m_46805_(BlockPos.m_274446_(safe)); haltMovement(npc); resetAddonRoute(npc); return true;
    }

    public static void configureAircraftMission(PlayerOwnedNpcEntity npc, UUID flight, UUID leader, int index, int size, double spread, Vec3 offset, Vec3 target, UUID targetEntity, float heading) {
        // Only pilots seated in a BomberEntity are configured.
        if (!(npc.m_20202_() instanceof BomberEntity aircraft)) return;
        CompoundTag d = npc.getPersistentData(); d.m_128362_(FLIGHT_ID, flight); d.m_128405_(FLIGHT_INDEX, index); d.m_128405_(FLIGHT_SIZE, size);
        if (leader == null) d.m_128473_(FLIGHT_LEADER); else d.m_128362_(FLIGHT_LEADER, leader);
        d.m_128347_(FLIGHT_SPREAD, spread);
        d.m_128347_(FLIGHT_OX, offset.f_82479_); d.m_128347_(FLIGHT_OZ, offset.f_82481_);
        // A null target removes the mission; otherwise a new compound replaces the old one with
        // target, heading and optional target UUID.
        if (target == null) d.m_128473_(MISSION);
        else { CompoundTag mission = new CompoundTag(); mission.m_128347_(X, target.f_82479_); mission.m_128347_(Y, target.f_82480_); mission.m_128347_(Z, target.f_82481_); mission.m_128350_(SLOT_YAW, heading); if (targetEntity != null) mission.m_128362_("target", targetEntity); d.m_128365_(MISSION, mission); }
        // The aircraft is updated at once and flies an attack mission only when a target was
        // given.
        refreshAircraftMission(npc, aircraft, target != null);
    }

    public static void adoptAircraftSlot(PlayerOwnedNpcEntity npc, Vec3 slot, float yaw, boolean attack) {
        if (npc == null || slot == null) return;
        // Writes formation keys without an ownership check or slot reservation; VEHICLE is only
        // written when mounted.
        CompoundTag data = npc.getPersistentData(); data.m_128379_(FORMATION, true); data.m_128405_(ORDER, attack ? ATTACK : MOVE);
        writeFormationSlot(npc, slot); data.m_128350_(SLOT_YAW, Float.isFinite(yaw) ? yaw : npc.m_146908_()); data.m_128359_(STATUS, attack ? "编队空袭" : "编队航行");
        if (npc.m_20202_() != null) data.m_128362_(VEHICLE, npc.m_20202_().m_20148_());
    }

    private static void refreshAircraftMission(PlayerOwnedNpcEntity npc, BomberEntity aircraft, boolean attack) {
        // A pilot without a flight id gets a fresh random one, index 0, size 1 and zero offset, so
        // it forms a flight of one and leads it.
        CompoundTag data = npc.getPersistentData(); if (!data.m_128403_(FLIGHT_ID)) {
            data.m_128362_(FLIGHT_ID, UUID.randomUUID()); data.m_128405_(FLIGHT_INDEX, 0); data.m_128405_(FLIGHT_SIZE, 1);
            data.m_128347_(FLIGHT_OX, 0); data.m_128347_(FLIGHT_OZ, 0);
        }
        // Size is forced to at least 1, so a missing or 0 size is sent as 1.
        aircraft.setFlightGroup(data.m_128342_(FLIGHT_ID), data.m_128451_(FLIGHT_INDEX), Math.max(1, data.m_128451_(FLIGHT_SIZE)), new Vec3(data.m_128459_(FLIGHT_OX), 0, data.m_128459_(FLIGHT_OZ)));
        aircraft.setFormationLeader(data.m_128403_(FLIGHT_LEADER) ? data.m_128342_(FLIGHT_LEADER) : null);
        aircraft.setFlightSpread(data.m_128459_(FLIGHT_SPREAD));
        if (attack) {
            // An empty mission compound falls back to the order destination and SLOT_YAW;
            // otherwise the mission's own point and heading are used.
            CompoundTag m = data.m_128469_(MISSION); Vec3 target = m.m_128456_() ? Vec3.m_82539_(destination(npc)) : new Vec3(m.m_128459_(X), m.m_128459_(Y), m.m_128459_(Z));
            aircraft.setAttackMission(target, m.m_128403_("target") ? m.m_128342_("target") : null, m.m_128456_() ? data.m_128457_(SLOT_YAW) : m.m_128457_(SLOT_YAW));
            // A heavy bomber gets a strip only when the mission has an end point; otherwise its
            // strip is cleared with nulls.
            if (aircraft instanceof HeavyBomberEntity heavy)
                heavy.setBombingStrip(m.m_128441_("stripEndX") ? target : null, m.m_128441_("stripEndX")
                        ? new Vec3(m.m_128459_("stripEndX"), m.m_128459_("stripEndY"), m.m_128459_("stripEndZ")) : null);
        }
        else aircraft.setAttackMission(null, null, 0F);
    }

    /** Stores a heavy bomber's release strip in its mission data. */
    public static void configureBombingStrip(PlayerOwnedNpcEntity npc, Vec3 start, Vec3 end) {
        if (npc.m_20202_() instanceof HeavyBomberEntity heavy) {
            // The edited compound is written back under MISSION, so the start point also becomes
            // the attack target read by refreshAircraftMission.
            CompoundTag mission = npc.getPersistentData().m_128469_(MISSION);
            mission.m_128347_(X, start.f_82479_); mission.m_128347_(Y, start.f_82480_); mission.m_128347_(Z, start.f_82481_);
            mission.m_128347_("stripEndX", end.f_82479_); mission.m_128347_("stripEndY", end.f_82480_); mission.m_128347_("stripEndZ", end.f_82481_);
            npc.getPersistentData().m_128365_(MISSION, mission);
            heavy.setBombingStrip(start, end);
        }
    }

    /** Sends an aircraft that is out of ammunition back to its takeoff point. */
    public static void returnEmptyAircraft(PlayerOwnedNpcEntity npc, BomberEntity aircraft) {
        // Without a takeoff point the order simply stops, and the aircraft is still asked to
        // return.
        if (!aircraft.hasTakeoffPoint()) { stop(npc); aircraft.requestReturnToBase(); return; }
        Vec3 base = aircraft.getTakeoffPoint();
        CompoundTag data = npc.getPersistentData();
        // Formation, mission and flight membership are dropped so the pilot flies home alone on a
        // plain move order.
        data.m_128405_(ORDER, MOVE); data.m_128379_(FORMATION, false); data.m_128473_(MISSION); data.m_128473_(FLIGHT_ID);
        data.m_128405_(X, Mth.m_14107_(base.f_82479_)); data.m_128405_(Y, Mth.m_14107_(base.f_82480_)); data.m_128405_(Z, Mth.m_14107_(base.f_82481_));
        // The status text is written once; later ticks of tickBomberOrder overwrite it with the
        // return status.
        data.m_128359_(STATUS, "弹药耗尽，自动返航"); npc.m_6710_(null); npc.setCommandTarget(BlockPos.m_274446_(base)); npc.setCurrentCommand(NpcCommandType.MOVE);
        aircraft.requestReturnToBase();
    }

    /** Holds an NPC on a fixed weapon in place, ready to fire when attacking. */
    public static void issueFixedFormation(ServerPlayer player, PlayerOwnedNpcEntity npc, Vec3 center, float yaw, boolean attack) {
        // Only the owner's NPCs on a fixed weapon are accepted; nothing is returned to report a
        // refusal.
        if (!isOwnedSoldier(npc, player) || mobility(npc) != 2) return;
        CompoundTag data = npc.getPersistentData(); data.m_128379_(FORMATION, true); data.m_128405_(ORDER, attack ? ATTACK : MOVE);
        // The slot is the NPC's current position, so the formation never moves it.
        data.m_128347_(SLOT_X, npc.m_20185_()); data.m_128347_(SLOT_Y, npc.m_20186_()); data.m_128347_(SLOT_Z, npc.m_20189_());
        // X/Y/Z hold the floored centre as the order destination.
        data.m_128350_(SLOT_YAW, Float.isFinite(yaw) ? yaw : npc.m_146908_()); data.m_128405_(X, (int) Math.floor(center.f_82479_));
        data.m_128405_(Y, (int) Math.floor(center.f_82480_)); data.m_128405_(Z, (int) Math.floor(center.f_82481_));
        data.m_128359_(STATUS, attack ? "固定火力警戒" : "固定载具留守");
        if (npc.m_20202_() != null) data.m_128362_(VEHICLE, npc.m_20202_().m_20148_());
        // Navigation and vehicle input stop; the command is only changed for an attack order.
        npc.m_21573_().m_26573_(); clearVehicleInput(npc); if (attack) npc.setCurrentCommand(NpcCommandType.ATTACK);
    }

    private static void tickFormation(PlayerOwnedNpcEntity npc) {
        // The vehicle is restored before mobility is read, so a dismounted crew is judged by its
        // vehicle.
        CompoundTag data = npc.getPersistentData(); Vec3 slot = formationSlot(npc); restoreVehicle(npc); int mobility = mobility(npc);
        if (npc.m_20202_() instanceof BomberEntity bomber) {
            // Creating the state puts the pilot in FORMATION_MOVEMENT, which leader election and
            // readiness scans rely on.
            formationMovement(npc);
            boolean attack = data.m_128451_(ORDER) == ATTACK;
            refreshAircraftMission(npc, bomber, attack);
            if ((!attack || bomber instanceof HeavyBomberEntity) && bomber.hasReturnedToBase()) { stop(npc); return; }
            // On an attack order bombs are released only when the whole flight is ready; move
            // orders leave bombing allowed.
            bomber.setFormationBombingAllowed(!attack || formationReadyForBombing(npc));
            BomberEntity leaderAircraft = bomberFormationLeader(npc);
            // The cycle is synced to the elected leader, which may be this aircraft or null.
            bomber.syncFormationCycle(leaderAircraft);
            Vec3 flightSlot = bomberFormationTarget(npc, slot);
            // The flight slot is snapped to its block centre, and a returning aircraft keeps its
            // return course.
            if (!bomber.isReturning()) bomber.setNpcFlightOrder(Vec3.m_82539_(BlockPos.m_274446_(flightSlot)), attack);
            npc.m_6710_(null); npc.setCommandTarget(BlockPos.m_274446_(slot)); npc.setCurrentCommand(attack ? NpcCommandType.ATTACK : NpcCommandType.MOVE);
            if (bomber.isReturning()) data.m_128359_(STATUS, "返航中");
            else if (bomber.isDiving()) data.m_128359_(STATUS, "俯冲投弹");
            else if (bomber.isRecovering()) data.m_128359_(STATUS, "拉升恢复");
            else if (bomber.getFlightMode() == BomberEntity.FlightMode.GROUND)
                data.m_128359_(STATUS, "等待跑道/地面助跑");
            else data.m_128359_(STATUS, (attack ? "编队空袭" : "编队航行")
                        + formationNote(npc, flightSlot));
            return;
        }
        // Aircraft were handled above, so mobility 3 here means another vehicle, which fails.
        if (mobility == 3) { fail(npc, "载具暂未接入队形"); return; }
        if (mobility == 2) { // A fixed weapon stays put and only engages.
            clearVehicleInput(npc); npc.m_21573_().m_26573_();
            if (data.m_128451_(ORDER) == ATTACK) {
                LivingEntity target = chooseTarget(npc, destination(npc));
                if (target != null) { npc.m_6710_(target); data.m_128359_(STATUS, "固定火力交战"); }
                else data.m_128359_(STATUS, "固定火力警戒");
            }
            return;
        }
        // Ground units are moved by FormationMoveGoal; this tick only handles targets and the
        // command.
        FormationMovement state = formationMovement(npc);
        // Pausing resets the idle counters, so time spent in a GUI does not count toward the stuck
        // retries.
        if (npc.isGuiInteractionPaused()) { state.pause(npc.m_20201_().m_20182_()); return; }
        int kind = data.m_128451_(ORDER);
        if (kind == ATTACK) {
            LivingEntity target = chooseTarget(npc, BlockPos.m_274446_(slot));
            if (target != null) {
                npc.m_6710_(target); npc.setCurrentCommand(NpcCommandType.ATTACK); data.m_128359_(STATUS, "交战");
                // Armored cars keep driving while they fire; everything else,
                // heavy tanks included, halts to engage.
                if (supportedAddonVehicle(npc) != null && !(npc.m_20202_() instanceof HeavyTankEntity)) return;
                // Pausing here keeps engagement time from counting toward stuck retries while the
                // NPC stands and fires.
                state.pause(npc.m_20201_().m_20182_()); clearVehicleInput(npc); return;
            }
        }
        // With no target, the target is cleared and the slot reasserted as the command target.
        npc.m_6710_(null); npc.setCommandTarget(BlockPos.m_274446_(slot)); npc.setCurrentCommand(kind == ATTACK ? NpcCommandType.ATTACK : NpcCommandType.MOVE);
    }

    /**
     * The flight is ready only when every other live member in the same level, with an order, in
     * formation, and in the same flight and aircraft kind, is airborne, not returning and not
     * mid-cycle, and every non-leader is within 12 blocks (144 is 12 squared) horizontally of its
     * slot; the caller is tested the same way.
     */
    private static boolean formationReadyForBombing(PlayerOwnedNpcEntity caller) {
        if (caller == null || !(caller.m_20202_() instanceof BomberEntity)) return false;
        PlayerOwnedNpcEntity leader = bomberFormationLeaderNpc(caller);
        for (PlayerOwnedNpcEntity member : FORMATION_MOVEMENT.keySet()) {
            if (member == null || member == caller || !member.m_6084_()
                    || member.m_9236_() != caller.m_9236_() || !hasOrder(member)
                    || !member.getPersistentData().m_128471_(FORMATION)) continue;
            if (!(member.m_20202_() instanceof BomberEntity aircraft)
                    || !sameAircraftFlight(caller, member)) continue;
            if (aircraft.getFlightMode() == BomberEntity.FlightMode.GROUND
                    || aircraft.isReturning()) return false;
            if (aircraft.isBombingCycleBusy()) return false;
            if (member == leader) continue;
            Vec3 slot = bomberFormationTarget(member, formationSlot(member));
            double dx = aircraft.m_20185_() - slot.f_82479_, dz = aircraft.m_20189_() - slot.f_82481_;
            if (dx * dx + dz * dz > 144D) return false;
        }
        BomberEntity ownAircraft = (BomberEntity) caller.m_20202_();
        if (ownAircraft.getFlightMode() == BomberEntity.FlightMode.GROUND
                || ownAircraft.isReturning() || ownAircraft.isBombingCycleBusy()) return false;
        if (caller != leader) {
            Vec3 ownSlot = bomberFormationTarget(caller, formationSlot(caller));
            double dx = ownAircraft.m_20185_() - ownSlot.f_82479_;
            double dz = ownAircraft.m_20189_() - ownSlot.f_82481_;
            if (dx * dx + dz * dz > 144D) return false;
        }
        return true;
    }

    /** Rigid-body following: preserve authored wing offsets relative to the leader. */
    private static Vec3 bomberFormationTarget(PlayerOwnedNpcEntity npc, Vec3 ownSlot) {
        // Non-bombers and null inputs get their own slot back unchanged.
        if (npc == null || ownSlot == null
                || !(npc.m_20202_() instanceof BomberEntity)) return ownSlot;
        PlayerOwnedNpcEntity leader = bomberFormationLeaderNpc(npc);
        if (leader == null || leader == npc) return ownSlot;
        // The offset is taken between authored slots, so each wingman keeps its authored distance
        // from the leader.
        Vec3 leaderSlot = formationSlot(leader); Vec3 offset = ownSlot.m_82546_(leaderSlot);
        float authoredYaw = leader.getPersistentData().m_128457_(SLOT_YAW);
        // Rotate the authored offset by how far the leader has turned from the
        // formation's authored heading.
        double turn = Math.toRadians(Mth.m_14177_(leader.m_20201_().m_146908_() - authoredYaw));
        double cos = Math.cos(turn), sin = Math.sin(turn);
        double ox = offset.f_82479_ * cos - offset.f_82481_ * sin;
        double oz = offset.f_82479_ * sin + offset.f_82481_ * cos;
        Vec3 p = leader.m_20201_().m_20182_();
        // The wingman's own slot height is kept; only the horizontal offset follows the leader.
        return new Vec3(p.f_82479_ + ox, ownSlot.f_82480_, p.f_82481_ + oz);
    }

    private static PlayerOwnedNpcEntity bomberFormationLeaderNpc(PlayerOwnedNpcEntity npc) {
        if (npc == null) return null;
        CompoundTag data = npc.getPersistentData();
        // An assigned leader is used when it is a live formation pilot in the same flight.
        if (data.m_128403_(FLIGHT_LEADER) && npc.m_9236_() instanceof ServerLevel server) {
            Entity assigned = server.m_8791_(data.m_128342_(FLIGHT_LEADER));
            if (assigned instanceof PlayerOwnedNpcEntity assignedNpc && assignedNpc.m_6084_()
                    && assignedNpc.getPersistentData().m_128471_(FORMATION)
                    && sameAircraftFlight(npc, assignedNpc)) return assignedNpc;
        }
        PlayerOwnedNpcEntity leader = null;
        // Otherwise the lowest FLIGHT_INDEX among formation pilots of the same flight in this
        // level leads, ties going to the smaller UUID; the NPC itself is a candidate.
        for (PlayerOwnedNpcEntity other : FORMATION_MOVEMENT.keySet()) {
            if (other == null || !other.m_6084_() || other.m_9236_() != npc.m_9236_()
                    || !other.getPersistentData().m_128471_(FORMATION)
                    || !(other.m_20202_() instanceof BomberEntity) || !sameAircraftFlight(npc, other))
                continue;
            if (leader == null
                    || other.getPersistentData().m_128451_(FLIGHT_INDEX)
                    < leader.getPersistentData().m_128451_(FLIGHT_INDEX)
                    || other.getPersistentData().m_128451_(FLIGHT_INDEX)
                    == leader.getPersistentData().m_128451_(FLIGHT_INDEX)
                    && other.m_20148_().compareTo(leader.m_20148_()) < 0)
                leader = other;
        }
        return leader;
    }

    private static boolean sameAircraftFlight(PlayerOwnedNpcEntity a, PlayerOwnedNpcEntity b) {
        if (!(a.m_20202_() instanceof BomberEntity aa)
                || !(b.m_20202_() instanceof BomberEntity ba)) return false;
        CompoundTag ad = a.getPersistentData(), bd = b.getPersistentData();
        // Both need a flight id and matching aircraft kind, so fighters and bombers sharing one id
        // form separate flights.
        return ad.m_128403_(FLIGHT_ID) && bd.m_128403_(FLIGHT_ID)
                && ad.m_128342_(FLIGHT_ID).equals(bd.m_128342_(FLIGHT_ID))
                && aa.getAircraftKind().equals(ba.getAircraftKind());
    }

    private static BomberEntity bomberFormationLeader(PlayerOwnedNpcEntity npc) {
        PlayerOwnedNpcEntity leader = bomberFormationLeaderNpc(npc);
        // The cast holds because every leader path requires a BomberEntity mount through
        // sameAircraftFlight.
        return leader == null ? null : (BomberEntity) leader.m_20202_();
    }

    private static String formationNote(PlayerOwnedNpcEntity npc, Vec3 slot) {
        PlayerOwnedNpcEntity leader = bomberFormationLeaderNpc(npc);
        String view = npc.m_20202_() instanceof BomberEntity bomber
                ? bomber.getFormationState() : "";
        String tag = view.isEmpty() ? "" : "[" + view + "] ";
        // The leader, or a pilot with no leader found, is labelled as leader.
        if (leader == null || leader == npc) return " · " + tag + "长机";
        if (slot == null) return " · " + tag + "僚机";
        Vec3 at = npc.m_20201_().m_20182_();
        double dx = slot.f_82479_ - at.f_82479_, dz = slot.f_82481_ - at.f_82481_;
        // Wingmen show their distance from the slot rounded to whole blocks; e.g. dx 3 and dz 4
        // give 5.
        return " · " + tag + "僚机偏差 " + Math.round(Math.sqrt(dx * dx + dz * dz));
    }

    private static Vec3 safeFormationSlot(PlayerOwnedNpcEntity npc, Vec3 requested, List<AABB> reserved, boolean reachable) {
        Level level = npc.m_9236_(); BlockPos base = BlockPos.m_274446_(requested);
        // In an unloaded chunk, reachable mode gives null while plain mode keeps the requested
        // point for later grounding.
        if (!level.m_46805_(base)) return reachable ? null : requested;
        // Rings of radius 0 to 2 give 25 cells, tested centre first.
        for (int radius = 0; radius <= 2; radius++) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // Interior cells are skipped, so each ring tests only its border and no cell is tried
            // twice.
            if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
            Vec3 ground = formationGround(npc, requested.m_82520_(dx, 0, dz)); if (ground == null) continue;
            AABB box = formationBox(npc.m_20201_(), ground); if (reserved.stream().anyMatch(box::m_82381_)) continue;
            // In reachable mode a candidate also needs a path that passes m_77403_.
            if (reachable) { net.minecraft.world.level.pathfinder.Path path = npc.m_21573_().m_7864_(BlockPos.m_274446_(ground), 0); if (path == null || !path.m_77403_()) continue; }
            return ground;
        }
        return null;
    }

    private static Vec3 formationSlot(PlayerOwnedNpcEntity npc) {
        // Missing slot keys read as 0, giving the origin.
        CompoundTag d = npc.getPersistentData(); return new Vec3(d.m_128459_(SLOT_X), d.m_128459_(SLOT_Y), d.m_128459_(SLOT_Z));
    }

    /** Aircraft keep the requested slot unchanged; it is only checked against reserved boxes. */
    private static Vec3 airFormationSlot(PlayerOwnedNpcEntity npc, Vec3 requested, List<AABB> reserved) {
        // An unloaded slot gives null, and issueFormation then fails the order.
        if (requested == null || !npc.m_9236_().m_46805_(BlockPos.m_274446_(requested))) return null;
        AABB box = formationBox(npc.m_20201_(), requested);
        if (reserved.stream().anyMatch(box::m_82381_)) return null;
        return requested;
    }

    private static void writeFormationSlot(PlayerOwnedNpcEntity npc, Vec3 slot) {
        CompoundTag d = npc.getPersistentData(); d.m_128347_(SLOT_X, slot.f_82479_); d.m_128347_(SLOT_Y, slot.f_82480_); d.m_128347_(SLOT_Z, slot.f_82481_);
        // X/Y/Z and the command target are kept in step with the slot's block.
        BlockPos pos = BlockPos.m_274446_(slot); d.m_128405_(X, pos.m_123341_()); d.m_128405_(Y, pos.m_123342_()); d.m_128405_(Z, pos.m_123343_());
        npc.setCommandTarget(pos);
    }

    private static AABB formationBox(Entity mover, Vec3 at) {
        // Armored cars and tanks use a fixed square footprint regardless of their collision box.
        if (mover instanceof ArmoredCarEntity && !(mover instanceof BomberEntity)) {
            // Ground vehicles use a fixed square footprint.
            double radius = mover instanceof HeavyTankEntity ? 2.6D : 1.8D;
            return new AABB(at.f_82479_ - radius, at.f_82480_ + .02D, at.f_82481_ - radius,
                    at.f_82479_ + radius, at.f_82480_ + mover.m_20206_(), at.f_82481_ + radius);
        }
        // Other movers use half their m_20205_ plus 0.05 each side; the bottom is raised 0.02 so
        // resting on the floor is not a collision.
        double radius = mover.m_20205_() / 2.0D + .05D;
        return new AABB(at.f_82479_ - radius, at.f_82480_ + .02D, at.f_82481_ - radius,
                at.f_82479_ + radius, at.f_82480_ + mover.m_20206_(), at.f_82481_ + radius);
    }

    private static Vec3 formationGround(PlayerOwnedNpcEntity npc, Vec3 requested) {
        Level level = npc.m_9236_(); BlockPos base = BlockPos.m_274446_(requested); if (!level.m_46805_(base)) return null;
        // Alternates support levels below and above: base-1, then base-2 and base, then base-3 and
        // base+1, out to 8 blocks each way.
        for (int distance = 0; distance <= 8; distance++) {
            Vec3 below = standingPosition(npc, requested.f_82479_, requested.f_82481_, base.m_123342_() - 1 - distance);
            if (below != null) return below;
            if (distance > 0) { Vec3 above = standingPosition(npc, requested.f_82479_, requested.f_82481_, base.m_123342_() - 1 + distance); if (above != null) return above; }
        }
        // If nothing fits, the heightmap top at that column is tried as a last resort.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.m_123341_(), base.m_123343_());
        return standingPosition(npc, requested.f_82479_, requested.f_82481_, top - 1);
    }

    private static Vec3 standingPosition(PlayerOwnedNpcEntity npc, double x, double z, int supportY) {
        // Supports outside the level's building height range are rejected.
        Level level = npc.m_9236_(); if (supportY < level.m_141937_() || supportY >= level.m_151558_() - 1) return null;
        BlockPos support = BlockPos.m_274561_(x, supportY, z); BlockState state = level.m_8055_(support);
        // The support must hold no fluid and have a non-empty collision shape.
        if (!state.m_60819_().m_76178_()) return null; VoxelShape shape = state.m_60812_(level, support); if (shape.m_83281_()) return null;
        // The stand height is the top of the support's shape, e.g. a support with top 0.5 at y 63
        // gives 63.5.
        double y = supportY + shape.m_83297_(Direction.Axis.Y); Vec3 candidate = new Vec3(x, y, z);
        if (!level.m_6425_(BlockPos.m_274446_(candidate)).m_76178_()) return null;
        Entity mover = npc.m_20201_();
        // The candidate is rejected if the mover's formation box at that spot hits any collision.
        return level.m_186434_(mover, formationBox(mover, candidate)).iterator().hasNext() ? null : candidate;
    }

    private static FormationMovement formationMovement(PlayerOwnedNpcEntity npc) {
        // Creating state also installs one FormationMoveGoal at priority -1 if the NPC has none
        // yet.
        FormationMovement state = FORMATION_MOVEMENT.get(npc); if (state != null) return state;
        state = new FormationMovement(); state.reset(npc.m_20201_().m_20182_()); FORMATION_MOVEMENT.put(npc, state);
        boolean installed = npc.f_21345_.m_148105_().stream().anyMatch(goal -> goal.m_26015_() instanceof FormationMoveGoal);
        if (!installed) npc.f_21345_.m_25352_(-1, new FormationMoveGoal(npc));
        return state;
    }

    private static final class FormationMovement {
        /**
         * progress is the last point where movement was seen; idleTicks, retries and repathTicks
         * drive stuck handling and path throttling; facing marks an armored car turning in place.
         */
        Vec3 progress = Vec3.f_82478_; int idleTicks; int retries; int repathTicks; boolean needsGround; boolean facing;
        /**
         * reset also clears retries and facing and asks for re-grounding; pause only restarts the
         * idle and path counters.
         */
        void reset(Vec3 position) { pause(position); retries = 0; needsGround = true; facing = false; }
        void pause(Vec3 position) { progress = position; idleTicks = 0; repathTicks = 0; }
    }

    private static final class FormationMoveGoal extends Goal {
        private final PlayerOwnedNpcEntity npc;
        /**
         * Claims the MOVE flag, so it excludes other movement goals while it runs.
         */
        FormationMoveGoal(PlayerOwnedNpcEntity npc) { this.npc = npc; m_7021_(EnumSet.of(Goal.Flag.MOVE)); }
        @Override public boolean m_8036_() {
            // Runs only for formation members with an order, not GUI-paused and not on a fixed
            // weapon or other vehicle.
            if (!hasOrder(npc) || !npc.getPersistentData().m_128471_(FORMATION) || npc.isGuiInteractionPaused() || mobility(npc) >= 2) return false;
            LivingEntity target = npc.m_5448_();
            // Armored cars keep moving while engaging; everyone else yields while a live target is set.
            if (supportedAddonVehicle(npc) != null && !(npc.m_20202_() instanceof HeavyTankEntity)) return true;
            // Otherwise it yields while an attack order has a live target set, letting the NPC
            // stand and fight.
            return npc.getPersistentData().m_128451_(ORDER) != ATTACK || target == null || !target.m_6084_();
        }
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public boolean m_183429_() { return true; }
        /**
         * Start and stop both halt movement and restart the idle counter so a fresh approach
         * starts cleanly.
         */
        @Override public void m_8056_() { haltMovement(npc); formationMovement(npc).pause(npc.m_20201_().m_20182_()); }
        @Override public void m_8041_() { haltMovement(npc); FormationMovement state = FORMATION_MOVEMENT.get(npc); if (state != null) state.pause(npc.m_20201_().m_20182_()); }
        /**
         * Every tick the goal runs, the formation approach is advanced.
         */
        @Override public void m_8037_() { moveInFormation(npc); }
    }

    private static void moveInFormation(PlayerOwnedNpcEntity npc) {
        FormationMovement state = formationMovement(npc); CompoundTag data = npc.getPersistentData(); Vec3 slot = formationSlot(npc); Entity mover = npc.m_20201_();
        // An unloaded slot pauses movement and asks for re-grounding once the chunk loads.
        if (!npc.m_9236_().m_46805_(BlockPos.m_274446_(slot))) { data.m_128359_(STATUS, "等待区块"); state.pause(mover.m_20182_()); state.needsGround = true; haltMovement(npc); return; }
        // Grounding avoids other formation members' slots; no ground within reach fails the order.
        if (state.needsGround) { Vec3 safe = safeFormationSlot(npc, slot, otherFormationSlots(npc), false); if (safe == null) { fail(npc, "站位被地形阻挡"); return; } writeFormationSlot(npc, safe); slot = safe; state.needsGround = false; }
        // Tolerance is 1.5 for armored cars, at least 1.5 or 0.65 times the footprint for carts,
        // and 0.65 on foot.
        boolean mounted = mobility(npc) == 1; ArmoredCarEntity addonCar = supportedAddonVehicle(npc); double tolerance = addonCar != null ? 1.5D : mounted ? Math.max(1.5D, formationFootprint(npc) * .65D) : FORMATION_WALK_TOLERANCE;
        double dx = mover.m_20185_() - slot.f_82479_, dz = mover.m_20189_() - slot.f_82481_;
        // Vertical tolerance is 1.5 mounted and 1.0 on foot.
        boolean arrived = dx * dx + dz * dz <= tolerance * tolerance && Math.abs(mover.m_20186_() - slot.f_82480_) <= (mounted ? 1.5D : 1.0D); boolean attack = data.m_128451_(ORDER) == ATTACK;
        npc.setCommandTarget(BlockPos.m_274446_(slot)); npc.setCurrentCommand(attack ? NpcCommandType.ATTACK : NpcCommandType.MOVE);
        // A car that drifts over 3 blocks from its slot while facing leaves the facing phase and
        // replans its route.
        if (addonCar != null && state.facing && dx * dx + dz * dz > 9D) { state.facing = false; addonCar.resetNpcRoute(); }
        if (addonCar != null && (arrived || state.facing)) {
            state.facing = true; state.pause(mover.m_20182_()); state.retries = 0; npc.m_21573_().m_26573_();
            // The car turns in place to the slot yaw, stopping once aligned.
            boolean aligned = addonCar.faceByNpc(data.m_128457_(SLOT_YAW));
            if (aligned) addonCar.stopNpcDriving(); data.m_128359_(STATUS, aligned ? attack ? "队形警戒" : "已部署" : "调整朝向"); return;
        }
        // On foot the body, head and rotation are set to the slot yaw, and the NPC looks at a
        // point 4 blocks ahead along that yaw.
        if (arrived) { haltMovement(npc); state.pause(mover.m_20182_()); state.retries = 0; if (!mounted) { float yaw = data.m_128457_(SLOT_YAW); npc.m_146922_(yaw); npc.m_5616_(yaw); npc.m_5618_(yaw); double r = Math.toRadians(yaw); npc.m_21563_().m_24946_(npc.m_20185_() - Math.sin(r) * 4, npc.m_20188_(), npc.m_20189_() + Math.cos(r) * 4); } data.m_128359_(STATUS, attack ? "队形警戒" : "已部署"); return; }
        // Cars drive themselves; the idle counter is only kept running while the car reports its
        // road-blocked text.
        if (addonCar != null) { addonCar.driveByNpc(slot); String driving = addonCar.getNpcDriveStatus(); data.m_128359_(STATUS, attack && npc.m_5448_() != null && "移动中".equals(driving) ? "行进交战" : driving); if (!"道路受阻".equals(driving)) state.pause(mover.m_20182_()); return; }
        // Moving at least 0.1 blocks (0.01 is its square) since the last recorded point clears the
        // idle counter and the retries.
        if (mover.m_20182_().m_82557_(state.progress) >= .01D) { state.progress = mover.m_20182_(); state.idleTicks = 0; state.retries = 0; } else state.idleTicks++;
        data.m_128359_(STATUS, state.retries > 0 ? "重新寻路" : attack ? "归队中" : "前往队形位置");
        // After 120 idle ticks movement is halted; the third such stall fails the order, and
        // walkers within 12 blocks first try a reachable alternative slot.
        if (state.idleTicks >= 120) { state.idleTicks = 0; state.repathTicks = 0; haltMovement(npc); if (++state.retries >= 3) { fail(npc, "无法就位"); return; } if (!mounted && dx * dx + dz * dz < 144D) { Vec3 alternative = safeFormationSlot(npc, slot, otherFormationSlots(npc), true); if (alternative != null) { writeFormationSlot(npc, alternative); slot = alternative; } } }
        // Carts are steered directly; walkers path toward the slot.
        if (mounted) driveMobileVehicle(npc, slot); else navigateFormation(npc, slot, state);
    }

    private static List<AABB> otherFormationSlots(PlayerOwnedNpcEntity npc) {
        List<AABB> reserved = new ArrayList<>();
        // Every other live formation member with an order in the same level reserves its slot box.
        for (PlayerOwnedNpcEntity other : FORMATION_MOVEMENT.keySet()) {
            if (other != npc && other != null && other.m_6084_() && other.m_9236_() == npc.m_9236_() && hasOrder(other)
                    && other.getPersistentData().m_128471_(FORMATION)) reserved.add(formationBox(other.m_20201_(), formationSlot(other)));
        }
        return reserved;
    }

    private static void navigateFormation(PlayerOwnedNpcEntity npc, Vec3 slot, FormationMovement state) {
        Vec3 delta = slot.m_82546_(npc.m_20182_());
        // Within 2 blocks horizontally and 0.6 vertically, the NPC may step straight to the slot.
        if (delta.m_165925_() < 4D && Math.abs(delta.f_82480_) <= .6D) {
            AABB corridor = npc.m_20191_().m_82363_(delta.f_82479_, 0D, delta.f_82481_).m_82406_(.01D);
            // The direct step needs a collision-free corridor and ground along the way; otherwise
            // it falls back to pathfinding.
            if (!npc.m_9236_().m_186434_(npc, corridor).iterator().hasNext() && supportedApproach(npc, slot)) {
                npc.m_21573_().m_26573_();
                // Close and unobstructed: step straight onto the slot without pathfinding.
                npc.m_21566_().m_6849_(slot.f_82479_, slot.f_82480_, slot.f_82481_, 1D);
                return;
            }
        }
        // Paths are requested every 13th tick: 12 ticks are skipped after each request. The
        // waypoint is at most 20 blocks out with the rise clamped to ±4.
        if (state.repathTicks-- > 0) return; state.repathTicks = 12; double scale = Math.min(1D, WAYPOINT / Math.max(1D, delta.m_165924_())); Vec3 waypoint = npc.m_20182_().m_82520_(delta.f_82479_ * scale, Mth.m_14008_(delta.f_82480_, -4D, 4D), delta.f_82481_ * scale);
        // When the slot is within 20 blocks the exact slot is used instead of the scaled point.
        if (scale == 1D) waypoint = slot;
        if (!npc.m_9236_().m_46805_(BlockPos.m_274446_(waypoint))) { npc.getPersistentData().m_128359_(STATUS, "等待区块"); haltMovement(npc); state.pause(npc.m_20182_()); return; }
        net.minecraft.world.level.pathfinder.Path path = npc.m_21573_().m_7864_(BlockPos.m_274446_(waypoint), 0); if (path != null) npc.m_21573_().m_26536_(path, 1D);
    }

    private static boolean supportedApproach(PlayerOwnedNpcEntity npc, Vec3 slot) {
        Vec3 start = npc.m_20182_();
        // Checks ground at the quarter, half, three-quarter and end points of the straight line.
        for (int step = 1; step <= 4; step++) {
            Vec3 point = start.m_165921_(slot, step / 4D); int floor = Mth.m_14107_(point.f_82480_); Vec3 support = standingPosition(npc, point.f_82479_, point.f_82481_, floor - 1);
            // Each point needs a standing height within 0.6 of its own, from the block below or
            // the block it is in.
            if (support == null || Math.abs(support.f_82480_ - point.f_82480_) > .6D) support = standingPosition(npc, point.f_82479_, point.f_82481_, floor); if (support == null || Math.abs(support.f_82480_ - point.f_82480_) > .6D) return false;
        }
        return true;
    }

    private static boolean stalled(PlayerOwnedNpcEntity npc) {
        // Moving under 0.05 blocks horizontally (0.0025 squared) adds one to the counter; any
        // larger move resets it and the baseline. 60 counts report a stall.
        Entity e = npc.m_20201_(); CompoundTag d = npc.getPersistentData(); double x = e.m_20185_(), z = e.m_20189_(), lx = d.m_128459_(LAST_X), lz = d.m_128459_(LAST_Z); int s = d.m_128451_(STUCK); if ((x - lx) * (x - lx) + (z - lz) * (z - lz) < 0.0025D) s++; else { s = 0; d.m_128347_(LAST_X, x); d.m_128347_(LAST_Z, z); } d.m_128405_(STUCK, s); return s >= 60;
    }

    private static void haltMovement(PlayerOwnedNpcEntity npc) {
        // Stops navigation, holds the move control at the current spot, zeroes the movement inputs
        // and releases any vehicle input.
        npc.m_21573_().m_26573_(); npc.m_21566_().m_6849_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 0D); npc.m_7910_(0F); npc.m_21564_(0F); npc.m_21570_(0F); clearVehicleInput(npc);
    }

    private static void clearVehicleInput(PlayerOwnedNpcEntity npc) {
        // Acts on the root vehicle, so a stack topped by a car or cart is stopped.
        Entity vehicle = npc.m_20201_();
        if (vehicle instanceof ArmoredCarEntity car) car.stopNpcDriving();
        else if (vehicle instanceof ChestPushcartEntity cart) cart.setVehicleInput(0F, 0F);
    }

    /** Steers a mounted vehicle toward the destination; returns whether it is being driven. */
    private static boolean driveMobileVehicle(PlayerOwnedNpcEntity npc, Vec3 destination) {
        // Armored cars plan their own route and always report being driven.
        Entity vehicle = npc.m_20202_(); if (vehicle instanceof ArmoredCarEntity car) { car.driveByNpc(destination); return true; } if (!(vehicle instanceof ChestPushcartEntity cart)) return false;
        // An immobile siege cart is held still and reported as not driven, so callers fall back to
        // other handling.
        if (vehicle instanceof SiegeWeaponControl weapon && !weapon.isMobile()) { cart.setVehicleInput(0F, 0F); return false; }
        // Within 1.5 blocks (2.25 is its square) the cart is stopped but still counts as driven.
        Vec3 delta = destination.m_82546_(cart.m_20182_()); if (delta.m_165925_() <= 2.25D) { cart.setVehicleInput(0F, 0F); return true; }
        float desiredYaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)); float yawError = net.minecraft.util.Mth.m_14177_(desiredYaw - cart.m_146908_());
        // Turn input is the negated yaw error over 28, clamped to ±1; e.g. an error of 14 degrees
        // gives -0.5. Errors beyond 110 degrees drive in reverse.
        float turn = net.minecraft.util.Mth.m_14036_(-yawError / 28F, -1F, 1F); float forward = Math.abs(yawError) > 110F ? -1F : 1F;
        cart.setVehicleInput(forward, turn); return true;
    }

    private static LivingEntity chooseTarget(PlayerOwnedNpcEntity npc, BlockPos destination) {
        Entity mover = npc.m_20201_();
        ArmoredCarEntity addonCar = supportedAddonVehicle(npc);
        // The search box is the mover's box grown by 48 blocks, or 96 in an armored car.
        AABB area = mover.m_20191_().m_82400_(addonCar == null ? 48D : 96D);
        // Excludes the NPC itself, anything on its own root vehicle, entities the NPC's m_7307_
        // accepts, and non-hostiles; armored cars also need a line of fire. The nearest by squared
        // distance is returned, or null.
        return npc.m_9236_().m_6443_(LivingEntity.class, area, target -> target != npc && target.m_6084_() && !npc.m_7307_(target)
                && target.m_20201_() != mover && isHostile(target, npc)
                && (addonCar == null || canEngage(addonCar, target))).stream().min(Comparator.comparingDouble(mover::m_20280_)).orElse(null);
    }

    private static boolean canEngage(ArmoredCarEntity car, LivingEntity target) {
        // The car must accept the target and the ray from its muzzle to the target's m_146892_
        // point must hit no block colliders; fluids are ignored.
        return car.canAttackTarget(target) && car.m_9236_().m_45547_(new ClipContext(car.getMuzzlePosition(), target.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, car)).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean isHostile(LivingEntity target, PlayerOwnedNpcEntity npc) {
        // Anything the NPC may not harm is never hostile.
        if (!NpcTargeting.canHarm(npc, target)) return false;
        // A player is hostile unless m_7500_ or m_5833_ holds or the player owns this NPC; an
        // unowned NPC treats such players as hostile.
        if (target instanceof Player player) return !player.m_7500_() && !player.m_5833_() && npc.getOwner().map(id -> !id.equals(player.m_20148_())).orElse(true);
        // An unowned NPC treats every player-owned NPC as hostile; an owned NPC treats those of
        // other owners as hostile but not unowned ones.
        if (target instanceof PlayerOwnedNpcEntity owned) return npc.getOwner().isEmpty() || owned.getOwner().map(id -> !id.equals(npc.getOwner().get())).orElse(false);
        if (target instanceof FactionNpcEntity faction) return faction.isHostileTowards(npc);
        // Other entities count when they are the NPC's m_21188_ entity or NpcTargeting marks them
        // automatically hostile.
        return target == npc.m_21188_() || NpcTargeting.isAutomaticHostile(npc, target);
    }

    private static boolean isHostile(NpcBaseEntity npc, ServerPlayer player) {
        // Another owner's NPC is hostile to the player; an unowned one is not.
        if (npc instanceof PlayerOwnedNpcEntity owned) return owned.getOwner().map(id -> !id.equals(player.m_20148_())).orElse(false);
        return npc instanceof FactionNpcEntity faction && faction.isHostileTowards(player);
    }
}
