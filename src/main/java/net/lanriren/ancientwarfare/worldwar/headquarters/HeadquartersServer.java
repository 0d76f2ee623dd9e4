/*
 * Runs the server side of the headquarters map. It keeps per-player sessions that stream terrain,
 * ship outlines and unit markers to an open HeadquartersMenu, and it handles move, attack, return,
 * bombing-strip, group, formation and reserve requests. view() creates or recentres a session in
 * SESSIONS, keyed by player UUID. The Forge server-tick handler keeps each session alive and
 * pushes ships, terrain progress, units and groups at fixed intervals until the menu closes or the
 * session goes stale. Command handlers first check that the player's f_36096_ is the
 * HeadquartersMenu for the given container id, then resolve the selected UUIDs to the player's own
 * NPCs and hand the work to HeadquartersOrders, the group and reserve data, and
 * HeadquartersFormation. command() needs a session that view() or groupAction() has already made,
 * and results go back as HeadquartersNetwork feedback.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargeting;
import net.lanriren.ancientwarfare.core.entity.NpcBaseEntity;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.compat.AircraftDeckPoint;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyBomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.LevelBombingMath;
import net.lanriren.ancientwarfare.worldwar.entity.TorpedoPlaneEntity;
import net.lanriren.ancientwarfare.worldwar.menu.HeadquartersMenu;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Per-player headquarters map sessions and the server side of headquarters commands. */
@Mod.EventBusSubscriber(modid = "aw_addon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HeadquartersServer {
    /**
     * Used only by logShipGroupFailure, to warn when a ship group is refused.
     */
    private static final Logger LOG = LoggerFactory.getLogger("aw_addon");
    /**
     * Live map sessions keyed by player UUID. view() and groupAction() add entries; the tick
     * handler removes them once the player leaves, switches menu or stops being seen.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Largest horizontal distance, in blocks, that a returning plane keeps from the group's
     * centroid when several planes land on open ground.
     */
    private static final double MAX_RETURN_SPREAD = 32.0;
    /**
     * Lateral grid step for candidate deck slots; 6.6 is above the 6.5125 sideways clearance that
     * two planes parked along the deck need in the overlap test of carrierLandingSlots.
     */
    private static final double CARRIER_LANDING_SIDE_STEP = 6.6;
    /**
     * Fore-aft grid step for candidate deck slots; 5.5 is above the 5.0375 fore-aft clearance that
     * two along-deck planes need in the same test.
     */
    private static final double CARRIER_LANDING_FORWARD_STEP = 5.5;

    /**
     * Never instantiated; all state is static.
     */
    private HeadquartersServer() {}

    /**
     * Handles a map view request. The request is ignored unless f_36096_ is a HeadquartersMenu
     * with this container id. Otherwise the view window is bounded around the headquarters, the
     * player's session is created or updated, and ships, units and any terrain already rendered
     * are sent.
     */
    public static void view(ServerPlayer player, int containerId, int requestId,
                            double x, double z, int requestedSpan) {
        if (!(player.f_36096_ instanceof HeadquartersMenu menu) || menu.f_38840_ != containerId) return;
        BlockPos hq = menu.getHeadquartersPos();
        // Span is forced into 64..4096: a request of 10 becomes 64, and one of 10000 becomes 4096.
        int span = Math.max(64, Math.min(4096, requestedSpan));
        // The view centre may sit at most 2048 blocks from the headquarters on each axis.
        double maxOffset = 2048.0;
        Vec3 origin = menu.getHeadquartersWorldPosition();
        // A centre more than 8192 blocks away on either axis is snapped back to the headquarters
        // instead of being clamped to the edge. Example with the headquarters at x = 100: x = 9000
        // is 8900 away and becomes 100, while x = 3000 passes this test and is clamped below to
        // 2148.
        if (Math.abs(x - origin.f_82479_) > 8192.0 || Math.abs(z - origin.f_82481_) > 8192.0) {
            x = origin.f_82479_;
            z = origin.f_82481_;
        }
        // clamp also turns NaN or infinite input into the midpoint of the range, which is the
        // headquarters coordinate itself.
        double cx = clamp(x, menu.getHeadquartersWorldPosition().f_82479_ - maxOffset,
            menu.getHeadquartersWorldPosition().f_82479_ + maxOffset);
        double cz = clamp(z, menu.getHeadquartersWorldPosition().f_82481_ - maxOffset,
            menu.getHeadquartersWorldPosition().f_82481_ + maxOffset);
        // A session may already exist from groupAction, so an existing one is reused rather than
        // replaced.
        Session s = SESSIONS.computeIfAbsent(player.m_20148_(), ignored -> new Session());
        // A request that is not newer than the last one for the same container and level rebuilds
        // and resends nothing. Only the keep-alive timestamp moves, so late or repeated packets
        // cannot roll the view back.
        if (requestId <= s.requestId && s.containerId == containerId && s.level == player.m_284548_()) {
            s.lastSeen = player.f_8924_.m_129921_();
            return;
        }
        // A new container or level invalidates what the client holds. Clearing shipRevisions makes
        // sendShips resend every outline, and the old terrain is closed before it is dropped.
        if (s.containerId != containerId || s.level != player.m_284548_()) {
            s.shipRevisions.clear();
            if (s.terrain != null) {
                s.terrain.close();
                s.terrain = null;
            }
        }
        s.containerId = containerId;
        s.hq = hq;
        s.level = player.m_284548_();
        // The terrain is rebuilt only when none exists, when the centre moved by more than half a
        // block on either axis, or when the span changed. Smaller jitter from the client keeps the
        // current render.
        boolean changed = s.terrain == null || Math.abs(s.cx - cx) > 0.5 || Math.abs(s.cz - cz) > 0.5
                || s.span != span;
        if (changed) {
            // The terrain being replaced is closed first.
            if (s.terrain != null) s.terrain.close();
            s.cx = cx;
            s.cz = cz;
            s.span = span;
            s.terrain = new HeadquartersTerrain(player.m_284548_(), cx, cz, span);
        }
        // requestId is stored before sending, so the terrain packets below and later tick updates
        // carry the id of the request they answer.
        s.requestId = requestId;
        s.lastSeen = player.f_8924_.m_129921_();
        sendShips(player, s);
        sendUnits(player, s);
        // Terrain is sent here only once completed() is above zero; the tick handler sends later
        // progress while isDirty() reports changes.
        if (s.terrain != null && s.terrain.completed() > 0) {
            HeadquartersNetwork.sendTerrain(
                    player, containerId, requestId, HeadquartersTerrain.SIZE,
                    s.cx, s.cz, s.span, s.terrain.colors(), s.terrain.completed(), s.terrain.total());
            s.terrain.markSent();
        }
    }

    /**
     * Short form with no entity target and a facing of 0.0F.
     */
    public static void command(ServerPlayer player, int containerId, int mode,
    		BlockPos target, List<UUID> units) {
        command(player, containerId, mode, target, units, null, 0.0F);
    }

    /**
     * Carries out a map order for the selected units. Mode 0 moves, 1 advances with attack and 2
     * stops, as the feedback labels show; any other mode is ignored. The player needs a live
     * session for this container, so a command that arrives before view() or groupAction() has run
     * is dropped.
     */
    public static void command(ServerPlayer player, int containerId, int mode,
            BlockPos target, List<UUID> units, UUID targetEntity, float facing) {
        Session s = SESSIONS.get(player.m_20148_());
        if (s == null || s.containerId != containerId) return;
        if (!(player.f_36096_ instanceof HeadquartersMenu menu) || menu.f_38840_ != containerId) return;
        menu.getHeadquartersPos();
        if (mode < 0 || mode > 2) return;
        // Move and attack need a target within the control radius; 4.194304E06 is 2048 × 2048, the
        // same bound sendUnits writes as range * range. Stop ignores the target.
        if (mode != 2 && (target == null
                || Vec3.m_82512_(target).m_82557_(menu.getHeadquartersWorldPosition()) > 4.194304E06)) {
            HeadquartersNetwork.feedback(player, containerId, "目标超出司令部控制范围");
            return;
        }
        // The clicked block is moved to the WORLD_SURFACE heightmap of its column, keeping x and
        // z.
        if (mode != 2 && target != null)
            target = groundPoint(player.m_284548_(), target);
        // If even one selected unit is crewing a BomberEntity, the whole selection goes through
        // formationCommand with the DEFAULT formation instead of per-unit orders. Mode 1 becomes
        // an attack there. Stop never takes this path because of the mode check.
        boolean bomberSelection = mode != 2 && units.stream().anyMatch(uuid -> {
                Entity candidate = player.m_284548_().m_8791_(uuid);
                return candidate instanceof PlayerOwnedNpcEntity crew
                        && crew.m_20202_() instanceof BomberEntity;
            });
        if (bomberSelection) {
            formationCommand(player, containerId, mode == 1, Vec3.m_82539_(target), facing,
                    HeadquartersFormation.DEFAULT, units, targetEntity);
            return;
        }
        // Counts units that HeadquartersOrders.issue accepted; stop orders are not counted, and
        // the stop message carries no number.
        int accepted = 0;
        for (UUID uuid : units) {
            Entity entity = player.m_284548_().m_8791_(uuid);
            // UUIDs that do not resolve to one of the player's own soldiers are skipped without
            // failing the whole order.
            if (!(entity instanceof PlayerOwnedNpcEntity npc)
                    || !HeadquartersOrders.isOwnedSoldier(npc, player)) continue;
            if (mode == 2) HeadquartersOrders.stop(npc);
            else if (HeadquartersOrders.issue(player, npc, target, mode == 1)) accepted++;
        }
        HeadquartersNetwork.feedback(player, containerId, mode == 2 ? "已停止所选士兵"
                : "已下达" + (mode == 1 ? "攻击前进" : "移动") + "命令（" + accepted + "）");
    }

    /**
     * Return with no commanded landing point; the null target takes the no-landing-point branch
     * below.
     */
    public static void returnBombers(ServerPlayer player, int containerId, List<UUID> selected) {
        returnBombers(player, containerId, selected, null);
    }

    /**
     * Sends selected bombers back. A commanded point resolves to a carrier deck when
     * topAircraftDeck finds one at the column centre, and otherwise to a land point from
     * landLandingPoint. Planes already on the ground are stopped in place. Airborne planes are
     * sent to deck slots, to the single point, or to spread spots around it.
     */
    public static void returnBombers(ServerPlayer player, int containerId, List<UUID> selected,
            BlockPos commandedTarget) {
        if (!validMenu(player, containerId)) return;
        HeadquartersMenu menu = (HeadquartersMenu) player.f_36096_;
        Vec3 target = null;
        AircraftDeckPoint carrier = null;
        // A null target, or one equal to BlockPos.f_121853_, means no landing point was chosen.
        if (commandedTarget != null && !BlockPos.f_121853_.equals(commandedTarget)) {
            // The same 2048-block control radius as command().
            if (Vec3.m_82512_(commandedTarget).m_82557_(menu.getHeadquartersWorldPosition()) > 4.194304E06) {
                HeadquartersNetwork.feedback(player, containerId, "降落点超出司令部控制范围");
                return;
            }
            // The deck lookup samples the centre of the clicked column, +0.5 on x and z.
            carrier = WorldWarVsCompat.topAircraftDeck(player.m_284548_(),
                    commandedTarget.m_123341_() + 0.5, commandedTarget.m_123343_() + 0.5).orElse(null);
            target = carrier == null ? landLandingPoint(player.m_284548_(), commandedTarget)
                    : carrier.worldPos();
            if (target == null) {
                HeadquartersNetwork.feedback(player, containerId, "所选位置没有可用的陆地或航母甲板，请重新选择");
                return;
            }
        }
        List<PlayerOwnedNpcEntity> crews = new ArrayList<>();
        // Duplicate UUIDs collapse through a LinkedHashSet that keeps first-seen order; that order
        // later decides which crew gets which deck slot. A null list counts as empty.
        for (UUID uuid : selected == null ? List.<UUID>of() : new LinkedHashSet<>(selected)) {
            Entity entity = player.m_284548_().m_8791_(uuid);
            if (entity instanceof PlayerOwnedNpcEntity npc && HeadquartersOrders.isOwnedSoldier(npc, player)
                    && npc.m_20202_() instanceof BomberEntity) crews.add(npc);
        }
        if (crews.isEmpty()) {
            HeadquartersNetwork.feedback(player, containerId, "所选单位中没有可返航的飞机");
            return;
        }
        // requested is fixed before grounded planes are removed, so a grounded plane counts in
        // both accepted and requested.
        int accepted = 0;
        int requested = crews.size();
        // Planes that are not flying are stopped and removed from crews, so only airborne planes
        // receive a return order below.
        for (Iterator<PlayerOwnedNpcEntity> iterator = crews.iterator(); iterator.hasNext();) {
            PlayerOwnedNpcEntity npc = iterator.next();
            if (npc.m_20202_() instanceof BomberEntity plane && !plane.isFlying()) {
                HeadquartersOrders.stop(npc);
                iterator.remove();
                accepted++;
            }
        }
        // Every selected plane was on the ground, so the reply reports them as kept parked.
        if (crews.isEmpty()) {
            HeadquartersNetwork.feedback(player, containerId,
                    "所选飞机已在地面，保持停驻（" + accepted + "）");
            return;
        }
        if (target == null) {
            for (PlayerOwnedNpcEntity npc : crews)
                if (HeadquartersOrders.issueReturn(player, npc, null)) accepted++;
        } else if (carrier != null) {
            // Slots come back nearest-first and never outnumber crews. If fewer slots than planes
            // are found, only the first crews in selection order get one; the rest keep their
            // current orders, which the closing feedback mentions.
            List<Vec3> deckSlots = carrierLandingSlots(player.m_284548_(), carrier, crews);
            if (deckSlots.isEmpty()) {
                HeadquartersNetwork.feedback(player, containerId, "所选甲板附近没有足够净空和支撑的降落位置");
                return;
            }
            for (int i = 0; i < deckSlots.size(); i++)
                if (HeadquartersOrders.issueReturn(player, crews.get(i), deckSlots.get(i))) accepted++;
        } else if (crews.size() == 1) {
            // A single plane lands exactly on the resolved point.
            if (HeadquartersOrders.issueReturn(player, crews.get(0), target)) accepted++;
        } else {
            // Several planes landing on ground keep their layout: each lands at the target plus
            // its offset from the group's centroid, and offsets longer than MAX_RETURN_SPREAD are
            // scaled down to that length. Example: planes at x = 0 and x = 100 give a centroid of
            // 50 and offsets of -50 and +50, which shrink to -32 and +32.
            double sx = 0;
            double sz = 0;
            for (PlayerOwnedNpcEntity npc : crews) {
                // Positions are read from each crew's m_20201_ entity, the same entity the map
                // draws.
                Entity mapEntity = npc.m_20201_();
                sx += mapEntity.m_20185_();
                sz += mapEntity.m_20189_();
            }
            sx /= crews.size();
            sz /= crews.size();
            for (PlayerOwnedNpcEntity npc : crews) {
                Entity mapEntity = npc.m_20201_();
                double ox = mapEntity.m_20185_() - sx;
                double oz = mapEntity.m_20189_() - sz;
                double distance = Math.sqrt(ox * ox + oz * oz);
                if (distance > MAX_RETURN_SPREAD) {
                    ox *= MAX_RETURN_SPREAD / distance;
                    oz *= MAX_RETURN_SPREAD / distance;
                }
                // Each spread spot is rechecked with landLandingPoint; when it returns null, that
                // plane gets no return order and keeps its previous one.
                Vec3 spot = landLandingPoint(player.m_284548_(),
                        BlockPos.m_274561_(target.f_82479_ + ox, target.f_82480_, target.f_82481_ + oz));
                if (spot != null && HeadquartersOrders.issueReturn(player, npc, spot)) accepted++;
            }
        }
        // The trailing note appears only when some airborne planes received no landing spot.
        if (target != null)
            HeadquartersNetwork.feedback(player, containerId,
                    "已下达返航命令，" + (carrier != null ? "航母甲板" : "降落区") + "已选定（"
                            + accepted + "）"
                            + (accepted < requested ? "；其余飞机未分配到安全机位，保留原命令" : ""));
        else HeadquartersNetwork.feedback(player, containerId, "已下达返航命令（" + accepted + "）");
    }

    /**
     * Finds a landing point in the requested column. It returns null when level.m_46805_ rejects
     * the position, when the tested block's m_60819_().m_76178_() is false, or when its m_60812_
     * shape reports m_83281_. Otherwise the point is the column centre at the block's y plus the
     * shape's m_83297_ value on the Y axis: a value of 1.0 on a block at y 63 gives y 64.0.
     */
    private static Vec3 landLandingPoint(ServerLevel level, BlockPos requested) {
        if (!level.m_46805_(requested)) return null;
        BlockPos ground = groundPoint(level, requested).m_7495_();
        BlockState state = level.m_8055_(ground);
        VoxelShape shape = state.m_60812_(level, ground);
        if (!state.m_60819_().m_76178_() || shape.m_83281_()) return null;
        return new Vec3(requested.m_123341_() + 0.5, ground.m_123342_() +
                shape.m_83297_(Direction.Axis.Y), requested.m_123343_() + 0.5);
    }

    /**
     * Picks parking spots on the clicked ship's deck, at most one per crew. It lays a rotated grid
     * around the click and tries positions nearest-first. A position is accepted when the deck
     * under it belongs to the clicked ship, the deck is clear for a plane at the deck heading or
     * turned 90 degrees, it keeps clear of slots already taken, and no bomber outside the
     * returning set is inside a 6-block box around it.
     */
    private static List<Vec3> carrierLandingSlots(ServerLevel level, AircraftDeckPoint clicked,
            List<PlayerOwnedNpcEntity> crews) {
        List<Vec3> slots = new ArrayList<>();
        List<Vec3> requested = new ArrayList<>();
        // Deck heading in world degrees. forwardX and forwardZ are its sine and cosine, and both
        // the grid and the overlap test are measured in this frame.
        float yaw = WorldWarVsCompat.aircraftDeckYawToWorld(level, clicked, 0.0F);
        double radians = Math.toRadians(yaw);
        double forwardX = Math.sin(radians);
        double forwardZ = Math.cos(radians);
        // 7 lateral by 11 fore-aft positions, 77 in all, trimmed to a 32-block radius. Only the
        // four corners drop out: at side ±3 and forward ±5 the offsets are 19.8 and 27.5, giving
        // 392.04 + 756.25 = 1148.29, which is above 32 × 32 = 1024. Forward ±4 gives 876.04 and
        // stays, which leaves 73 candidates.
        for (int side = -3; side <= 3; side++) {
            for (int forward = -5; forward <= 5; forward++) {
                double lateral = side * CARRIER_LANDING_SIDE_STEP;
                double longitudinal = forward * CARRIER_LANDING_FORWARD_STEP;
                // The local (lateral, longitudinal) offset is rotated into world x and z using the
                // deck heading.
                if (lateral * lateral + longitudinal * longitudinal <= 32.0 * 32.0)
                    requested.add(new Vec3(forwardZ * lateral - forwardX * longitudinal,
                            0.0, forwardX * lateral + forwardZ * longitudinal));
            }
        }
        // Sorting by squared length makes the spots closest to the click get tried, and so handed
        // out, first.
        requested.sort(Comparator.comparingDouble(Vec3::m_82556_));
        // UUIDs of the selected planes that are still flying. They are left out of the occupancy
        // check, so a returning plane does not block its own landing spot.
        Set<UUID> returning = new HashSet<>();
        for (PlayerOwnedNpcEntity crew : crews)
            if (crew.m_20202_() instanceof BomberEntity plane && plane.isFlying())
                returning.add(plane.m_20148_());
        // Heading of each accepted slot, kept parallel to slots by index.
        List<Float> occupiedYaws = new ArrayList<>();
        for (Vec3 offset : requested) {
            Vec3 probe = clicked.worldPos().m_82549_(offset);
            AircraftDeckPoint point = WorldWarVsCompat.topAircraftDeck(level, probe.f_82479_, probe.f_82481_)
                    .orElse(null);
            // A probe with no deck beneath it, or with the deck of a different ship, is skipped.
            if (point == null || point.shipId() != clicked.shipId()) continue;
            Vec3 feet = point.worldPos();
            // The along-deck heading is tried first, and the crosswise heading only when the first
            // fails the clearance or occupancy check.
            for (float candidateYaw : new float[]{yaw, yaw + 90.0F}) {
                // 5.9125 and 4.4375 equal 2 × 47.3 / 16 and 2 × 35.5 / 16, the per-plane figures
                // also used in the overlap test below.
                if (!WorldWarVsCompat.isAircraftDeckClear(level, point, 5.9125, 2.1, 4.4375, candidateYaw))
                    continue;
                boolean overlaps = false;
                for (int i = 0; i < slots.size(); i++) {
                    Vec3 previous = slots.get(i);
                    Vec3 delta = feet.m_82546_(previous);
                    // delta is split into its across-deck and along-deck distances in the heading
                    // frame.
                    double lateral = Math.abs(delta.f_82479_ * forwardZ + delta.f_82481_ * forwardX);
                    double longitudinal = Math.abs(-delta.f_82479_ * forwardX + delta.f_82481_ * forwardZ);
                    boolean candidateAcross = candidateYaw != yaw;
                    boolean previousAcross = occupiedYaws.get(i) != yaw;
                    // Two footprints collide only when both distances are short at once. Each
                    // plane contributes 47.3/16 = 2.95625 across and 35.5/16 = 2.21875 along when
                    // parked along the deck, swapped when parked across, and a 0.6 margin is
                    // added. Two along-deck planes therefore need 6.5125 sideways or 5.0375
                    // fore-aft; one along and one across need 5.775 in either direction.
                    double requiredLateral = (candidateAcross ? 35.5 : 47.3) / 16.0
                            + (previousAcross ? 35.5 : 47.3) / 16.0 + 0.6;
                    double requiredLongitudinal = (candidateAcross ? 47.3 : 35.5) / 16.0
                            + (previousAcross ? 47.3 : 35.5) / 16.0 + 0.6;
                    if (lateral < requiredLateral && longitudinal < requiredLongitudinal) {
                        overlaps = true;
                        break;
                    }
                }
                if (overlaps) break;
                // Box reaching 3 blocks each way horizontally, from 0.5 below to 3 above the deck
                // point, searched for other bombers.
                AABB occupied = new AABB(feet.f_82479_ - 3.0, feet.f_82480_ - 0.5, feet.f_82481_ - 3.0,
                        feet.f_82479_ + 3.0, feet.f_82480_ + 3.0, feet.f_82481_ + 3.0);
                // Only bombers outside the returning set count as occupying; an occupied spot
                // moves on to the next heading.
                if (!level.m_6443_(BomberEntity.class, occupied,
                        plane -> !returning.contains(plane.m_20148_())).isEmpty()) continue;
                // The first heading that passes every check is kept, and the other heading is not
                // tried.
                slots.add(feet);
                occupiedYaws.add(candidateYaw);
                break;
            }
            // The search stops as soon as every crew has a slot.
            if (slots.size() >= crews.size()) break;
        }
        return slots;
    }

    /**
     * Manages the player's unit groups. Operation 0 only resends the list, 1 creates a group from
     * the selection, 2 renames, 3 dissolves, 4 adds the selection or reshapes a ship group, and 5
     * removes selected members. Out-of-range codes or a mismatched menu are ignored. After the
     * list request, every reply goes through groupReply, so the client's list is refreshed even
     * when the request is refused.
     */
    public static void groupAction(ServerPlayer player, int containerId, int operation,
            UUID groupId, String name, List<UUID> selected) {
        if (!(player.f_36096_ instanceof HeadquartersMenu menu)
                || menu.f_38840_ != containerId || operation < 0 || operation > 5) return;
        // Group requests also create or refresh the session, so a later command() for this
        // container is accepted even without a view request.
        Session s = SESSIONS.computeIfAbsent(player.m_20148_(), ignored -> new Session());
        s.containerId = containerId;
        s.hq = menu.getHeadquartersPos();
        s.level = player.m_284548_();
        s.lastSeen = player.f_8924_.m_129921_();
        HeadquartersGroupsData data = HeadquartersGroupsData.get(player.m_284548_());
        UUID owner = player.m_20148_();
        if (operation == 0) {
            HeadquartersNetwork.sendGroups(player, containerId, data.list(owner));
            return;
        }
        Map<UUID, String> chosen = new LinkedHashMap<>();
        UUID selectedCaptain = null;
        String autoName = null;
        // For create and add, every selected UUID must still be one of the player's soldiers; one
        // stale entry rejects the whole request instead of shrinking it. chosen maps each soldier
        // to its groupType key in selection order.
        if (operation == 1 || operation == 4) {
            for (UUID uuid : new LinkedHashSet<>(selected)) {
                Entity entity = player.m_284548_().m_8791_(uuid);
                if (!(entity instanceof PlayerOwnedNpcEntity npc)
                        || !HeadquartersOrders.isOwnedSoldier(npc, player)) {
                    groupReply(player, containerId, operation, groupId, false, "所选士兵已不可用，请重新选择", data);
                    return;
                }
                chosen.put(uuid, groupType(npc));
                // The automatic group name follows the first selected soldier.
                if (autoName == null) autoName = unitLabel(npc);
            }
            if (chosen.isEmpty()) {
                groupReply(player, containerId, operation, groupId, false, "请先选择士兵", data);
                return;
            }
            // The first selected ship captain, in selection order, becomes the captain candidate.
            boolean hasCaptain = false;
            for (UUID uuid : chosen.keySet())
                if (HeadquartersOrders.isShipCaptain(player.m_284548_().m_8791_(uuid))) {
                    hasCaptain = true;
                    selectedCaptain = uuid;
                    break;
                }
            // Without a captain, all selected soldiers must share one groupType key. With a
            // captain, mixed types pass here and the ship checks below decide membership.
            if (!hasCaptain && new HashSet<>(chosen.values()).size() != 1) {
                groupReply(player, containerId, operation, groupId, false, "不同兵种不能编入同一编组，请分别选择", data);
                return;
            }
        }
        if (operation == 1) {
        	// Capacity follows the type of the first selected soldier.
        	if (chosen.size() > HeadquartersGroupsData.capacityForType(chosen.values().iterator().next())) {
                groupReply(player, containerId, operation, null, false,
                        "该编组最多 " + HeadquartersGroupsData.capacityForType(chosen.values().iterator().next()) + " 人",
                        data);
                return;
            }
            boolean shipGroup = selectedCaptain != null;
            String base = shipGroup ? "战斗艇" : autoName;
            // data.create is given a naming function that receives the group's number; a null
            // result is reported as the 64-group limit.
            HeadquartersGroupsData.Group group = data.create(owner, chosen.values().iterator().next(),
                    number -> autoGroupName(number, base, shipGroup));
            if (group == null) {
                groupReply(player, containerId, operation, null, false, "最多可建立 64 个编组", data);
                return;
            }
            // A ship group is created first and removed again when the captain is not on a ship or
            // any crew member is on a different ship, or the captain is refused. A failed create
            // leaves no group behind.
            if (selectedCaptain != null) {
                Entity captainEntity = player.m_284548_().m_8791_(selectedCaptain);
                // A negative ship id counts as the captain not being aboard, and the group just
                // created is removed again.
                long shipId = WorldWarVsCompat.shipIdForCrewMember(captainEntity);
                if (shipId < 0L) {
                    logShipGroupFailure(captainEntity, "create", shipId);
                    data.remove(owner, group.id());
                    groupReply(player, containerId, operation, null, false, "船长不在船上，无法组成船编组", data);
                    return;
                }
                Set<UUID> crew = new HashSet<>();
                // Every other selected soldier must report the captain's ship id; the first
                // mismatch removes the created group.
                for (UUID uuid : chosen.keySet()) {
                    if (uuid.equals(selectedCaptain)) continue;
                    if (WorldWarVsCompat.shipIdForCrewMember(
                            player.m_284548_().m_8791_(uuid)) != shipId) {
                        data.remove(owner, group.id());
                        groupReply(player, containerId, operation, null, false, "不属于同一艘船，未更改编组", data);
                        return;
                    }
                    crew.add(uuid);
                }
                // designateCaptain's success is recognised only by its message prefix. Any other
                // message removes the new group and is shown to the player as is.
                String message = data.designateCaptain(owner, group.id(), selectedCaptain, crew, Set.of());
                boolean ok = message.startsWith("编组已成为船编组");
                if (!ok) data.remove(owner, group.id());
                groupReply(player, containerId, operation, ok ? group.id() : null, ok, message, data);
                return;
            }
            // A plain group receives all chosen soldiers and their type keys in one call.
            data.add(owner, group.id(), chosen.keySet(), chosen);
            groupReply(player, containerId, operation, group.id(), true,
                    "已创建「" + group.name() + "」，编入 " + chosen.size() + " 名士兵", data);
            return;
        }
        // Operations 2 to 5 need an existing group owned by this player.
        HeadquartersGroupsData.Group group = groupId == null ? null : data.get(owner, groupId);
        if (group == null) {
            groupReply(player, containerId, operation, groupId, false, "编组不存在，请重新选择", data);
            return;
        }
        if (operation == 2) {
            // A false result from rename is reported as a missing name.
            boolean ok = data.rename(owner, groupId, name);
            groupReply(player, containerId, operation, groupId, ok, ok ? "编组已改名" : "请输入编组名称", data);
        } else if (operation == 3) {
            // Only the group record is removed; the soldiers stay.
            data.remove(owner, groupId);
            groupReply(player, containerId, operation, groupId, true,
                    "已解散「" + group.name() + "」，士兵保留", data);
        } else if (operation == 4) {
            // Adding to a ship group uses the first selected captain, else the group's stored
            // captain, else the first member that is a captain. That member is then stored as
            // captain with no promotions or demotions.
            UUID selectedGroupCaptain = null;
            for (UUID uuid : chosen.keySet())
                if (HeadquartersOrders.isShipCaptain(player.m_284548_().m_8791_(uuid))) {
                    selectedGroupCaptain = uuid;
                    break;
                }
            UUID operationCaptain = selectedGroupCaptain != null ? selectedGroupCaptain : group.captain();
            if (operationCaptain == null) {
                for (UUID uuid : group.members())
                    if (HeadquartersOrders.isShipCaptain(player.m_284548_().m_8791_(uuid))) {
                        operationCaptain = uuid;
                        data.designateCaptain(owner, groupId, uuid, Set.of(), Set.of());
                        break;
                    }
            }
            if (operationCaptain != null) {
                // A newly selected captain cannot replace a different stored captain.
                if (selectedGroupCaptain != null && group.captain() != null
                        && !selectedGroupCaptain.equals(group.captain())) {
                    groupReply(player, containerId, operation, groupId, false, "该编组已有船长", data);
                    return;
                }
                // The captain must be aboard a ship, checked the same way as on create.
                Entity captainEntity = player.m_284548_().m_8791_(operationCaptain);
                long shipId = WorldWarVsCompat.shipIdForCrewMember(captainEntity);
                if (shipId < 0L) {
                    logShipGroupFailure(captainEntity, "update", shipId);
                    groupReply(player, containerId, operation, groupId, false, "船长不在船上，无法组成船编组", data);
                    return;
                }
                // Selected soldiers must all be aboard the captain's ship and are promoted into
                // the group as crew; one outsider rejects the whole change.
                Set<UUID> promoted = new HashSet<>();
                for (UUID uuid : chosen.keySet()) {
                    if (uuid.equals(operationCaptain)) continue;
                    Entity entity = player.m_284548_().m_8791_(uuid);
                    if (WorldWarVsCompat.shipIdForCrewMember(entity) == shipId) promoted.add(uuid);
                    else {
                        groupReply(player, containerId, operation, groupId, false, "不属于同一艘船，未更改编组", data);
                        return;
                    }
                }
                // Existing members that are no longer on that ship, other than the captain and new
                // crew, are passed to designateCaptain for demotion.
                Set<UUID> demote = new HashSet<>();
                for (UUID uuid : group.members()) {
                    if (uuid.equals(operationCaptain) || promoted.contains(uuid)) continue;
                    Entity entity = player.m_284548_().m_8791_(uuid);
                    if (WorldWarVsCompat.shipIdForCrewMember(entity) != shipId) demote.add(uuid);
                }
                String message = data.designateCaptain(owner, groupId, operationCaptain, promoted, demote);
                groupReply(player, containerId, operation, groupId, message.startsWith("编组已成为船编组"), message, data);
                return;
            }
            // Non-ship add: the selection's single type, checked above, must match every loaded
            // member's type.
            String selectedType = chosen.values().iterator().next();
            // A stored type without '|' is handled as legacy, since groupType puts a '|' into
            // every key except an unmounted captain's. Every member of a legacy group must be
            // loaded, because an unloaded one cannot be checked.
            boolean legacy = !group.type().contains("|");
            for (UUID memberId : group.members()) {
                Entity memberEntity = player.m_284548_().m_8791_(memberId);
                if (memberEntity instanceof PlayerOwnedNpcEntity memberNpc) {
                    if (!groupType(memberNpc).equals(selectedType)) {
                        groupReply(player, containerId, operation, groupId, false, "不同兵种不能编入同一编组", data);
                        return;
                    }
                } else if (legacy) {
                    groupReply(player, containerId, operation, groupId, false,
                            "请先加载旧编组成员，再编入新士兵", data);
                    return;
                }
            }
            // Capacity is checked on the union, so soldiers already in the group are not counted
            // twice: a group of 7 plus a selection of 3 that includes 2 members comes to 8.
            Set<UUID> nextMembers = new HashSet<>(group.members());
            nextMembers.addAll(chosen.keySet());
            if (nextMembers.size() > HeadquartersGroupsData.capacityForType(selectedType)) {
                groupReply(player, containerId, operation, groupId, false,
                        "该编组最多容纳 " + HeadquartersGroupsData.capacityForType(selectedType)
                                + " 人，未更改编组", data);
                return;
            }
            // adoptType runs only after the type and capacity checks pass.
            if (legacy) data.adoptType(owner, groupId, selectedType);
            String message = data.add(owner, groupId, chosen.keySet(), chosen);
            // Both the joined and the already-a-member messages count as success.
            boolean success = "已加入编组".equals(message) || "士兵已在该编组".equals(message);
            groupReply(player, containerId, operation, groupId, success, message, data);
        } else if (operation == 5) {
            // Removal uses the raw selected list, because the soldier validation above runs only
            // for operations 1 and 4.
            boolean ok = data.removeMembers(owner, groupId, selected);
            groupReply(player, containerId, operation, groupId, ok,
                    ok ? "已从「" + group.name() + "」移出所选成员，士兵保留" : "所选士兵不在该编组", data);
        }
    }

    /**
     * Logs why a ship group was refused. It records the captain's position, vehicle type, the
     * m_20159_ flag, the id from shipIdForCrewMember and the id from shipIdOf side by side.
     */
    private static void logShipGroupFailure(Entity captain, String operation, long resolvedShipId) {
        if (captain == null) {
            LOG.warn("[headquarters] ship group {} rejected: captain entity is missing, resolvedShipId={}",
                    operation, resolvedShipId);
            return;
        }
        Entity vehicle = captain.m_20202_();
        LOG.warn("[headquarters] ship group {} rejected: captain={} pos=({}, {}, {}) vehicle={} passenger={} shipIdForCrewMember={} shipIdBelow={}",
                operation, captain.m_20148_(), String.format("%.2f", captain.m_20185_()),
                String.format("%.2f", captain.m_20186_()), String.format("%.2f", captain.m_20189_()),
                vehicle == null ? "none" : vehicle.m_6095_().toString(),
                captain.m_20159_(), resolvedShipId,
                WorldWarVsCompat.shipIdOf(captain));
    }

    /**
     * The group list is always sent ahead of the result message.
     */
    private static void groupReply(ServerPlayer player, int containerId, int operation, UUID id,
            boolean success, String message, HeadquartersGroupsData data) {
        HeadquartersNetwork.sendGroups(player, containerId, data.list(player.m_20148_()));
        HeadquartersNetwork.groupResult(player, containerId, operation, id, success, message);
    }

    /**
     * Stores formation settings as the group's default. The selection must equal the group's
     * members as a set, ignoring order and duplicates. Replies use operation code 6, which
     * groupAction never takes as input. An invalid menu or null arguments return without a reply.
     */
    public static void saveFormation(ServerPlayer player, int containerId, UUID groupId,
            HeadquartersFormation.Settings settings, List<UUID> selected) {
        HeadquartersGroupsData data = validGroups(player, containerId);
        if (data == null || groupId == null || settings == null) return;
        HeadquartersGroupsData.Group group = data.get(player.m_20148_(), groupId);
        if (group == null) {
            groupReply(player, containerId, 6, groupId, false, "编组不存在", data);
            return;
        }
        if (!new HashSet<>(group.members()).equals(new HashSet<>(selected))) {
            groupReply(player, containerId, 6, groupId, false, "只有完整选中编组时才能保存默认队形", data);
            return;
        }
        data.setFormation(player.m_20148_(), groupId, settings);
        groupReply(player, containerId, 6, groupId, true,
                "已保存「" + group.name() + "」的" + settings.description(), data);
    }

    /**
     * Form without an attack target.
     */
    public static void formationCommand(ServerPlayer player, int containerId, boolean attack,
            Vec3 rawCenter, float facing, HeadquartersFormation.Settings settings,
            List<UUID> selected) {
        formationCommand(player, containerId, attack, rawCenter, facing, settings, selected, null);
    }

    /**
     * Places the selected units in a formation at a point. Ground units get one slot each from
     * HeadquartersFormation.slots, and fixed emplacements are ordered in place. Aircraft are split
     * by kind and group into flights of at most 8, and each plane gets a leader, a rank and a
     * local offset. When attacking a valid target, the centre is that target's m_20201_ entity
     * position.
     */
    public static void formationCommand(ServerPlayer player, int containerId, boolean attack,
            Vec3 rawCenter, float facing, HeadquartersFormation.Settings settings,
            List<UUID> selected, UUID attackTargetId) {
        // Non-finite coordinates or facing are dropped without feedback.
        if (!validMenu(player, containerId) || rawCenter == null || !Double.isFinite(rawCenter.f_82479_)
                || !Double.isFinite(rawCenter.f_82480_) || !Double.isFinite(rawCenter.f_82481_)
                || !Float.isFinite(facing) || settings == null) return;
        Vec3 hq = ((HeadquartersMenu) player.f_36096_).getHeadquartersWorldPosition();
        if (rawCenter.m_82557_(hq) > 4.194304E06) {
            HeadquartersNetwork.feedback(player, containerId, "目标超出司令部控制范围");
            return;
        }
        // A target id is resolved even for a move order. A move still ignores it for the centre,
        // but it is recorded on each unit below.
        Entity attackTarget = attackTargetId == null ? null
            : validAttackTarget(player, attackTargetId, hq);
        // An attack whose target fails validAttackTarget is refused outright instead of falling
        // back to the clicked point.
        if (attack && attackTargetId != null && attackTarget == null) {
            HeadquartersNetwork.feedback(player, containerId, "攻击目标已不可用、属于友方或超出控制范围");
            return;
        }
        Vec3 center = attack && attackTarget != null ? attackTarget.m_20201_()
                .m_20182_() : groundPoint(player.m_284548_(), rawCenter);
        List<PlayerOwnedNpcEntity> ground = new ArrayList<>();
    	Map<String, List<PlayerOwnedNpcEntity>> aircraft = new LinkedHashMap<>();
        // Maps each member UUID to its group id, so planes from different groups never share a
        // flight.
        Map<UUID, UUID> groupOf = new HashMap<>();
        for (HeadquartersGroupsData.Group group : HeadquartersGroupsData.get(player.m_284548_())
                .list(player.m_20148_()))
            for (UUID member : group.members()) groupOf.put(member, group.id());
        int immobile = 0;
        int unsupported = 0;
        int aircraftCount = 0;
        Set<UUID> vehiclesSeen = new HashSet<>();
        // Duplicates collapse while keeping selection order, and foreign or missing units are
        // skipped.
        for (UUID uuid : new LinkedHashSet<>(selected)) {
            Entity entity = player.m_284548_().m_8791_(uuid);
            if (!(entity instanceof PlayerOwnedNpcEntity npc)
                    || !HeadquartersOrders.isOwnedSoldier(npc, player)) continue;
            // Earlier headquarters targets are overwritten or cleared on every processed unit, so
            // an old attack point does not outlive a new order. AwHqX/Y/Z hold the point only for
            // attacks without an entity target.
            if (attackTarget != null)
                npc.getPersistentData().m_128362_("AwHqTarget", attackTarget.m_20148_());
            else npc.getPersistentData().m_128473_("AwHqTarget");
            if (attack && attackTarget == null) {
                npc.getPersistentData().m_128347_("AwHqX", center.f_82479_);
                npc.getPersistentData().m_128347_("AwHqY", center.f_82480_);
                npc.getPersistentData().m_128347_("AwHqZ", center.f_82481_);
            } else {
                npc.getPersistentData().m_128473_("AwHqX");
                npc.getPersistentData().m_128473_("AwHqY");
                npc.getPersistentData().m_128473_("AwHqZ");
            }
            int mobility = HeadquartersOrders.mobility(npc);
            if (npc.m_20202_() instanceof BomberEntity plane) {
                // Only the first crew found per m_20201_ entity is used, so a plane with several
                // crew gets one slot. Buckets are keyed by aircraft kind plus group id, and
                // ungrouped planes of one kind share a bucket.
                if (vehiclesSeen.add(npc.m_20201_().m_20148_())) {
                    aircraft.computeIfAbsent(plane.getAircraftKind() + ":"
                            + String.valueOf(groupOf.getOrDefault(uuid,
                                    new UUID(0L, 0L))), ignored -> new ArrayList<>()).add(npc);
                    aircraftCount++;
                }
                continue;
            }
            // 3: unsupported vehicle, 2: fixed emplacement
            if (mobility == 3) {
                unsupported++;
                continue;
            }
            // Fixed emplacements are ordered in place and take no formation slot.
            if (mobility == 2) {
                HeadquartersOrders.issueFixedFormation(player, npc, center, facing, attack);
                immobile++;
                continue;
            }
            UUID vehicle = npc.m_20201_().m_20148_();
            // Ground units sharing one m_20201_ entity are represented by the first one seen.
            if (vehiclesSeen.add(vehicle)) ground.add(npc);
        }
        // Sorting by that UUID gives the same unit-to-slot mapping for the same selection,
        // whatever order the client sent.
        ground.sort(Comparator.comparing((PlayerOwnedNpcEntity npc) ->
                npc.m_20201_().m_20148_()));
        // The largest footprint among the units, at least 0.6, sizes every slot.
        float footprint = 0.6F;
        for (PlayerOwnedNpcEntity npc : ground)
            footprint = Math.max(footprint, HeadquartersOrders.formationFootprint(npc));
        List<Vec3> slots = HeadquartersFormation.slots(ground.size(), center, facing, settings, footprint);
        int accepted = 0;
        // reservedSlots accumulates across calls, so each later unit avoids slots already taken. A
        // false result is reported as a slot blocked by terrain.
        List<AABB> reservedSlots = new ArrayList<>();
        for (int i = 0; i < ground.size(); i++)
            if (HeadquartersOrders.issueFormation(player, ground.get(i), slots.get(i), facing,
                    attack, reservedSlots))
                accepted++;
        int aircraftAccepted = 0;
        int airBlocked = 0;
        // Aircraft never use FREE; it becomes a LINE with the same spacing.
        HeadquartersFormation.Settings aircraftSettings =
                settings.shape() == HeadquartersFormation.Shape.FREE
                ? new HeadquartersFormation.Settings(HeadquartersFormation.Shape.LINE, 0,
                        settings.spacing()) : settings;
        for (List<PlayerOwnedNpcEntity> group : aircraft.values()) {
            group.sort(Comparator.comparing((PlayerOwnedNpcEntity npc) ->
                    npc.m_20201_().m_20148_()));
            // Flights of up to 8: 19 planes in one bucket become flights of 8, 8 and 3, each with
            // its own random formationId.
            for (int offset = 0; offset < group.size(); offset += 8) {
                List<PlayerOwnedNpcEntity> flight = group.subList(offset,
                        Math.min(offset + 8, group.size()));
                UUID formationId = UUID.randomUUID();
            	// When the flight's first plane is a HeavyBomberEntity, the flight always forms a
            	// LINE with footprint 32; other flights use the aircraft settings with footprint
            	// 7.6.
            	boolean heavyFlight = flight.get(0).m_20202_() instanceof HeavyBomberEntity;
                List<Vec3> aircraftSlots = HeadquartersFormation.slots(flight.size(), center,
                        facing, heavyFlight
                        ? new HeadquartersFormation.Settings(HeadquartersFormation.Shape.LINE, 0,
                                aircraftSettings.spacing()) : aircraftSettings, heavyFlight
                        ? 32.0
                        : 7.6);
                // order lists flight indexes by slot distance from the centre, with ties broken by
                // vehicle UUID, and ranks is its inverse. Example: squared distances 9, 0 and 4
                // give order [1, 2, 0] and ranks [2, 0, 1], so flight index 1 is rank 0 and
                // becomes leader.
                List<Integer> order = new ArrayList<>();
                for (int i = 0; i < flight.size(); i++) order.add(i);
                order.sort(Comparator.comparingDouble((Integer i) ->
                        aircraftSlots.get(i).m_82557_(center))
                        .thenComparing(i -> flight.get(i).m_20201_().m_20148_()));
                int[] ranks = new int[flight.size()];
                for (int rank = 0; rank < order.size(); rank++) ranks[order.get(rank)] = rank;
                List<AABB> reservedAircraftSlots = new ArrayList<>();
                double baseYaw = Math.toRadians(facing);
                double cos = Math.cos(baseYaw);
                double sin = Math.sin(baseYaw);
                PlayerOwnedNpcEntity leader = flight.get(order.get(0));
                // spacing is the largest absolute projection of any slot offset onto (cos, sin) of
                // the facing, and it is handed to every plane's mission.
                double referenceYaw = Math.toRadians(facing);
                double spacing = 0.0;
                for (Vec3 slot : aircraftSlots) {
                    Vec3 off = slot.m_82546_(center);
                    spacing = Math.max(spacing, Math.abs(off.f_82479_ * Math.cos(referenceYaw)
                            + off.f_82481_ * Math.sin(referenceYaw)));
                }
                for (int i = 0; i < flight.size(); i++) {
                    PlayerOwnedNpcEntity npc = flight.get(i);
                    // A plane whose slot cannot be reserved gets the slot through
                    // adoptAircraftSlot anyway and still receives its mission, so it flies with
                    // the flight. It is counted both as accepted and as blocked.
                    if (!HeadquartersOrders.issueFormation(player, npc, aircraftSlots.get(i), facing,
                        attack, reservedAircraftSlots)) {
                        HeadquartersOrders.adoptAircraftSlot(npc, aircraftSlots.get(i),
                            facing, attack);
                        airBlocked++;
                    }
                    // The slot offset is rotated into the facing frame. With facing 0 (cos 1, sin
                    // 0) local equals the world offset; with facing 90, a world offset of (0, 0,
                    // 10) becomes local (10, 0, 0).
                    Vec3 world = aircraftSlots.get(i).m_82546_(center);
                    Vec3 local = new Vec3(world.f_82479_ * cos + world.f_82481_ * sin, 0.0,
                            -world.f_82479_ * sin + world.f_82481_ * cos);
                    // The mission gets the centre only for attacks, and the target's m_20201_ UUID
                    // only for attacks with a target.
                    HeadquartersOrders.configureAircraftMission(npc, formationId,
                            leader.m_20148_(), ranks[i], flight.size(),
                            spacing, local, attack ? center : null,
                            attack && attackTarget != null ? attackTarget.m_20201_().m_20148_() : null,
                            facing);
                    aircraftAccepted++;
                }
            }
        }
        // The summary lists ground acceptances, terrain-blocked slots, fixed emplacements,
        // aircraft, crowded aircraft and unsupported vehicles, adding each part only when its
        // count is non-zero.
        String feedback = "已下达" + settings.label() + (attack ? "攻击部署" : "移动部署") + "（" + accepted + "）";
        if (accepted < ground.size()) feedback += "；站位被地形阻挡 " + (ground.size() - accepted);
        if (immobile > 0) feedback += "；固定火力点留守 " + immobile;
        if (aircraftCount > 0) feedback += "；飞机 " + aircraftAccepted + " 架（每组最多 8 架）";
        if (airBlocked > 0) feedback += "；其中 " + airBlocked + " 架站位拥挤，仍随队飞行";
        if (unsupported > 0) feedback += "；暂未接入载具 " + unsupported;
        HeadquartersNetwork.feedback(player, containerId, feedback);
    }

    /**
     * Orders heavy bombers to bomb along a dragged strip. The segment must pass
     * LevelBombingMath.validSegment, both ends must lie within the control radius, and every
     * distinct selected UUID must be one of the player's soldiers in a HeavyBomberEntity. It then
     * issues an attack formationCommand at the start point, facing along the strip, and stores the
     * strip on each bomber.
     */
    public static void bombingStrip(ServerPlayer player, int containerId, Vec3 rawStart,
            Vec3 rawEnd, HeadquartersFormation.Settings settings, List<UUID> selected) {
        if (!validMenu(player, containerId)) return;
        if (!LevelBombingMath.validSegment(rawStart, rawEnd) || settings == null) {
            HeadquartersNetwork.feedback(player, containerId, "请拖出 16～2048 格长的轰炸带");
            return;
        }
        Vec3 hq = ((HeadquartersMenu) player.f_36096_).getHeadquartersWorldPosition();
        if (rawStart.m_82557_(hq) > 4.194304E06
                || rawEnd.m_82557_(hq) > 4.194304E06) {
            HeadquartersNetwork.feedback(player, containerId, "轰炸带端点超出司令部控制范围");
            return;
        }
        List<UUID> heavy = new ArrayList<>();
        for (UUID uuid : new LinkedHashSet<>(selected)) {
            Entity entity = player.m_284548_().m_8791_(uuid);
            if (entity instanceof PlayerOwnedNpcEntity npc
                    && HeadquartersOrders.isOwnedSoldier(npc, player)
                    && npc.m_20202_() instanceof HeavyBomberEntity) heavy.add(uuid);
        }
        // Comparing against the deduplicated selection size rejects mixes, so one non-heavy unit
        // fails the whole order.
        if (heavy.size() != new LinkedHashSet<>(selected).size() || heavy.isEmpty()) {
            HeadquartersNetwork.feedback(player, containerId, "轰炸带命令请只选择大型轰炸机");
            return;
        }
        Vec3 start = groundPoint(player.m_284548_(), rawStart);
        Vec3 end = groundPoint(player.m_284548_(), rawEnd);
        // Facing from start to end is atan2(-dx, dz) in degrees: a strip pointing to +z gives 0,
        // and one pointing to +x gives -90.
        float facing = (float) Math.toDegrees(Math.atan2(-(end.f_82479_ - start.f_82479_),
                end.f_82481_ - start.f_82481_));
        // formationCommand sends its own feedback first, and the strip message below follows it.
        // The strip is configured only after the formation orders have been issued.
        formationCommand(player, containerId, true, start, facing, settings, heavy, null);
        for (UUID uuid : heavy) {
            PlayerOwnedNpcEntity npc = (PlayerOwnedNpcEntity) player
                    .m_284548_().m_8791_(uuid);
            HeadquartersOrders.configureBombingStrip(npc, start, end);
        }
        HeadquartersNetwork.feedback(player, containerId,
                "已下达持续轰炸带命令 · " + heavy.size() + " 架 · "
                        + Math.round(Math.hypot(end.f_82479_ - start.f_82479_, end.f_82481_ - start.f_82481_))
                        + " 格");
    }

    /**
     * Returns the entity to attack, which is the target's m_20201_ entity, or null. The target
     * must exist, pass m_6084_ and lie within the control radius; the player's own m_20201_ entity
     * and anything player.m_7307_ accepts are refused. The vehicle qualifies when the target or
     * any passenger is hostile by NpcTargeting.isAutomaticHostile. Otherwise the relation of the
     * target, if it is an NpcBaseEntity, or of the first NpcBaseEntity passenger decides, and only
     * HOSTILE passes.
     */
    private static Entity validAttackTarget(ServerPlayer player, UUID targetId, Vec3 hq) {
        Entity target = player.m_284548_().m_8791_(targetId);
        if (target == null || !target.m_6084_()
                || target.m_20238_(hq) > 4.194304E06)
            return null;
        Entity vehicle = target.m_20201_();
        if (vehicle == player.m_20201_() || player.m_7307_(vehicle)) return null;
        if (target instanceof LivingEntity living
                && NpcTargeting.isAutomaticHostile(player, living)) return vehicle;
        for (Entity passenger : vehicle.m_146897_())
            if (passenger instanceof LivingEntity living
                    && NpcTargeting.isAutomaticHostile(player, living)) return vehicle;
        if (target instanceof NpcBaseEntity npc)
            return HeadquartersOrders.relation(npc, player) == HeadquartersData.HOSTILE ? vehicle : null;
        for (Entity passenger : vehicle.m_146897_())
            if (passenger instanceof NpcBaseEntity npc)
                return HeadquartersOrders.relation(npc, player) == HeadquartersData.HOSTILE ? vehicle : null;
        return null;
    }

    /**
     * Form with facing 0.0F and no formation settings.
     */
    public static void reserveAction(ServerPlayer player, int containerId, int operation,
            UUID reserveId, BlockPos target, List<UUID> selected) {
        reserveAction(player, containerId, operation, reserveId, target, 0.0F, null, selected);
    }

    /**
     * Handles reserve requests: 0 lists reserves for this headquarters, 1 recalls selected units,
     * 2 recalls a whole reserve and 3 deploys a reserve at a target. After any result, the reserve
     * list, group list and unit list are resent, because recalling or deploying changes which
     * units are on the map.
     */
    public static void reserveAction(ServerPlayer player, int containerId, int operation,
            UUID reserveId, BlockPos target, float facing,
            HeadquartersFormation.Settings settings, List<UUID> selected) {
        if (!validMenu(player, containerId) || operation < 0 || operation > 3) return;
        HeadquartersMenu menu = (HeadquartersMenu) player.f_36096_;
        BlockPos hq = menu.getHeadquartersPos();
        if (operation == 0) {
            HeadquartersNetwork.sendReserves(player, containerId,
                    HeadquartersReserveData.get(player.m_284548_()).list(player.m_20148_(), hq));
            return;
        }
        // The selection drops nulls and is capped at HeadquartersData.MAX_SELECTION before it is
        // passed on.
        List<UUID> chosen = selected == null ? List.of() : selected.stream()
                .filter(Objects::nonNull).limit(HeadquartersData.MAX_SELECTION).toList();
        HeadquartersReserves.Result result;
        switch (operation) {
            case 1 -> result = HeadquartersReserves.recallSelected(player, hq, chosen);
            case 2 -> result = HeadquartersReserves.recallGroup(player, hq, reserveId);
            case 3 -> {
                // Deployment must fall inside HeadquartersDeployment's area around the
                // headquarters, and the facing must be finite; the facing passes through
                // Mth.m_14177_ before use.
                if (target == null || !HeadquartersDeployment.contains(
                        player.m_284548_(), hq, Vec3.m_82539_(target))) {
                    HeadquartersNetwork.reserveResult(player, containerId, operation, reserveId, false,
                            "预备队只能部署在司令部周围 128×128 范围内");
                    return;
                }
                if (!Float.isFinite(facing)) {
                    HeadquartersNetwork.reserveResult(player, containerId, operation, reserveId, false,
                            "部署朝向无效，请重新调整");
                    return;
                }
                result = HeadquartersReserves.deployReserve(player, hq, reserveId, target,
                        Mth.m_14177_(facing), settings);
            }
            default -> {
                return;
            }
        }
        // A null result is reported as a generic failure, and no lists are refreshed.
        if (result == null) {
            HeadquartersNetwork.reserveResult(player, containerId, operation, reserveId,
                    false, "预备队操作失败");
            return;
        }
        HeadquartersNetwork.reserveResult(player, containerId, operation, result.reserveId(),
                result.success(), result.message());
        HeadquartersNetwork.sendReserves(player, containerId,
                HeadquartersReserveData.get(player.m_284548_()).list(player.m_20148_(), hq));
        HeadquartersNetwork.sendGroups(player, containerId, HeadquartersGroupsData
                .get(player.m_284548_()).list(player.m_20148_()));
        // Without a session, the unit list is not pushed here; the lists above are still sent.
        if (operation == 1 || operation == 2 || operation == 3) {
            Session session = SESSIONS.get(player.m_20148_());
            if (session != null) sendUnits(player, session);
        }
    }

    private static HeadquartersGroupsData validGroups(ServerPlayer player, int containerId) {
        return validMenu(player, containerId) ? HeadquartersGroupsData.get(player.m_284548_()) : null;
    }

    /**
     * Unlike the checks in view(), command() and groupAction(), this also requires
     * menu.m_6875_(player) to pass.
     */
    private static boolean validMenu(ServerPlayer player, int containerId) {
        return player.f_36096_ instanceof HeadquartersMenu menu
                && menu.f_38840_ == containerId && menu.m_6875_(player);
    }

    /**
     * Label for automatic group names: the name of a non-living vehicle when it is not blank,
     * otherwise the soldier's m_5677_ text.
     */
    private static String unitLabel(PlayerOwnedNpcEntity npc) {
        Entity vehicle = npc.m_20202_();
        if (vehicle != null && !(vehicle instanceof LivingEntity)) {
            String label = vehicle.m_7755_().getString();
            if (!label.isBlank()) return label;
        }
        String role = npc.m_5677_().getString();
        return role == null ? "" : role;
    }

    /**
     * For number 3: a ship group gives 第3战斗艇, a base of Rifle gives 第3Rifle编组, and a blank or null
     * base gives 第3编组.
     */
    private static String autoGroupName(long number, String base, boolean ship) {
        if (ship) return "第" + number + "战斗艇";
        return base == null || base.isBlank() ? "第" + number + "编组" : "第" + number + base + "编组";
    }

    /**
     * Non-finite values fall to the midpoint; in view() that is the headquarters coordinate.
     */
    private static double clamp(double value, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : (min + max) / 2.0;
    }

    /**
     * Moves a block position to the WORLD_SURFACE heightmap of its column; positions rejected by
     * m_46805_ are returned unchanged.
     */
    private static BlockPos groundPoint(ServerLevel level, BlockPos target) {
        if (!level.m_46805_(target)) return target;
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, target.m_123341_(), target.m_123343_());
        return new BlockPos(target.m_123341_(), y, target.m_123343_());
    }

    /**
     * Same as above for a Vec3: x and z keep their fractions, and y becomes the whole-number
     * heightmap value.
     */
    private static Vec3 groundPoint(ServerLevel level, Vec3 target) {
        BlockPos column = BlockPos.m_274446_(target);
        if (!level.m_46805_(column)) return target;
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, column.m_123341_(), column.m_123343_());
        return new Vec3(target.f_82479_, y, target.f_82481_);
    }

    /**
     * Builds the key that decides which soldiers may share a group. Captains get
     * aw_addon:ship_captain, with |vehicle when riding. Others get their registry id and subtype,
     * plus the aircraft kind inside a BomberEntity or |vehicle in any other vehicle. The same
     * soldier on foot and mounted therefore gets different keys.
     */
    private static String groupType(PlayerOwnedNpcEntity npc) {
        if (HeadquartersOrders.isShipCaptain(npc))
            return "aw_addon:ship_captain" + (npc.m_20202_() != null ? "|vehicle" : "");
        String base = String.valueOf(BuiltInRegistries.f_256780_
                .m_7981_(npc.m_6095_())) + "|" + npc.getNpcSubtype();
        Entity vehicle = npc.m_20202_();
        if (vehicle instanceof BomberEntity plane) return base + "|" + plane.getAircraftKind();
        if (vehicle != null) return base + "|vehicle";
        return base;
    }

    /**
     * Runs at the END phase of each server tick. It drops sessions whose player is gone, whose
     * f_36096_ is no longer the matching HeadquartersMenu, or whose lastSeen lags m_129921_ by
     * more than 100, closing their terrain. Live sessions get ship updates when m_129921_ is even,
     * terrain progress on multiples of 5 or when complete, and units and groups on multiples of
     * 10.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // The explicit iterator lets expired sessions be removed during the walk.
        var iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Session s = entry.getValue();
            if (player == null || !(player.f_36096_ instanceof HeadquartersMenu menu)
                    || menu.f_38840_ != s.containerId
                    || server.m_129921_() - s.lastSeen > 100L) {
                if (s.terrain != null) s.terrain.close();
                iterator.remove();
                continue;
            }
            // A session that passes the checks is refreshed here, so an open menu keeps its
            // session alive without further view requests.
            s.lastSeen = server.m_129921_();
            if (server.m_129921_() % 2 == 0) sendShips(player, s);
            if (s.terrain != null) {
                // The terrain advances every tick but is sent only when isDirty() holds and either
                // m_129921_ is a multiple of 5 or the render is complete, so the final state is
                // never held back.
                s.terrain.tick();
                if (s.terrain.isDirty() && (server.m_129921_() % 5 == 0
                        || s.terrain.completed() >= s.terrain.total())) {
                    HeadquartersNetwork.sendTerrain(player,
                            s.containerId, s.requestId, HeadquartersTerrain.SIZE, s.cx, s.cz, s.span,
                            s.terrain.colors(), s.terrain.completed(), s.terrain.total());
                    s.terrain.markSent();
                }
            }
            if (server.m_129921_() % 10 == 0) {
                sendUnits(player, s);
                HeadquartersNetwork.sendGroups(player, s.containerId,
                        HeadquartersGroupsData.get(player.m_284548_()).list(player.m_20148_()));
            }
        }
    }

    /**
     * Builds the unit list for the map. The player's own soldiers within 2048 blocks of the
     * headquarters come first, then other living NpcBaseEntity units in range with their relation,
     * stopping at HeadquartersData.MAX_UNITS. Distance is measured from each unit's m_20201_
     * entity. The headquarters position comes from shipAwareBlockPosition, or is the player's
     * position when the session has no hq.
     */
    private static void sendUnits(ServerPlayer player, Session s) {
        List<HeadquartersData.Unit> units = new ArrayList<>();
        ServerLevel level = player.m_284548_();
        Vec3 hq = s.hq == null ? player.m_20182_() : WorldWarVsCompat.shipAwareBlockPosition(
                level, s.hq, Vec3.m_82512_(s.hq));
        double range = 2048.0;
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof PlayerOwnedNpcEntity npc)
                    || !HeadquartersOrders.isOwnedSoldier(npc, player)
                    || npc.m_20201_().m_20238_(hq) > range * range) continue;
            Entity vehicle = npc.m_20202_();
            Entity mapEntity = npc.m_20201_();
            // Vehicle label: a living mount's name, 步行 when on foot, otherwise the vehicle's name.
            String vehicleName = vehicle instanceof LivingEntity living ? living.m_7755_().getString()
                    : vehicle == null ? "步行" : vehicle.m_7755_().getString();
            ComponentStrings strings = new ComponentStrings(npc.m_7755_().getString(),
                    npc.m_5677_().getString(), vehicleName);
            // Heavy bombers and torpedo planes share the two route fields. A heavy bomber supplies
            // its strip start and end, a torpedo plane its attack target and planned water entry,
            // and only torpedo planes supply a release point.
            TorpedoPlaneEntity torpedo = vehicle instanceof TorpedoPlaneEntity torpedoPlane ? torpedoPlane : null;
        	HeavyBomberEntity heavy = vehicle instanceof HeavyBomberEntity heavyBomber ? heavyBomber : null;
            units.add(new HeadquartersData.Unit(npc.m_20148_(), strings.name, strings.role,
                    groupType(npc), mapEntity.m_20148_(), HeadquartersOrders.mobility(npc),
                    HeadquartersOrders.formationFootprint(npc), mapEntity.m_20185_(), mapEntity.m_20186_(),
                    mapEntity.m_20189_(), npc.m_21223_(), npc.m_21233_(), HeadquartersData.OWN, true, strings.vehicle,
                    HeadquartersOrders.status(npc), HeadquartersOrders.destination(npc),
                    heavy != null ? heavy.getBombingStart() : torpedo == null ? null
                            : torpedo.getAttackTarget(), heavy != null ? heavy.getBombingEnd()
                            : torpedo == null ? null : torpedo.getPlannedWaterEntry(),
                    torpedo == null ? null : torpedo.getPlannedReleasePoint()));
            if (units.size() >= HeadquartersData.MAX_UNITS) break;
        }
        // Other units fill only the room left after own soldiers, so own units are never crowded
        // out.
        if (units.size() < HeadquartersData.MAX_UNITS) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof NpcBaseEntity npc) || !npc.m_6084_()
                        || entity instanceof PlayerOwnedNpcEntity owned
                                && HeadquartersOrders.isOwnedSoldier(owned, player)) continue;
                Entity mapEntity = npc.m_20201_();
                if (mapEntity.m_20238_(hq) > range * range) continue;
                // Foreign units carry mobility 0, footprint 0.6 and no orders, and have a vehicle
                // label only when m_20159_ holds.
                String vehicleName = npc.m_20159_() ? mapEntity.m_7755_().getString() : "";
                units.add(new HeadquartersData.Unit(npc.m_20148_(), npc.m_7755_().getString(),
                        npc.m_5677_().getString(),
                        BuiltInRegistries.f_256780_.m_7981_(npc.m_6095_())
                                .toString(), mapEntity.m_20148_(), 0, 0.6F,
                        mapEntity.m_20185_(), mapEntity.m_20186_(), mapEntity.m_20189_(),
                        npc.m_21223_(), npc.m_21233_(),
                        HeadquartersOrders.relation(npc, player), false, vehicleName, "", null, null, null,
                        null));
                if (units.size() >= HeadquartersData.MAX_UNITS) break;
            }
        }
        HeadquartersNetwork.sendUnits(player, s.containerId, units);
    }

    /**
     * Holds the three label strings for one own unit.
     */
    private record ComponentStrings(String name, String role, String vehicle) {}

    /**
     * Sends the ships in the session's view window. A ship's shape goes out only when its revision
     * differs from the one last sent to this session and its colour array fits in the remaining
     * HeadquartersShipMap.PIXELS_PER_PACKET budget; otherwise the ship is sent withoutShape.
     * Example with a budget of 1000: two new shapes of 600 colours send the first in full and the
     * second without shape. The second revision is not recorded, so that shape is tried again on
     * the next call.
     */
    private static void sendShips(ServerPlayer player, Session session) {
        if (!(player.f_36096_ instanceof HeadquartersMenu menu)) return;
        List<HeadquartersShipMap.Ship> snapshot = WorldWarVsCompat.headquartersShips(
            player.m_284548_(), session.cx, session.cz, session.span);
        List<HeadquartersShipMap.Ship> packet = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        int paletteBudget = HeadquartersShipMap.PIXELS_PER_PACKET;
        for (HeadquartersShipMap.Ship ship : snapshot) {
            seen.add(ship.id());
            HeadquartersShipMap.Shape shape = ship.shape();
            if (shape == null || Objects.equals(session.shipRevisions.get(ship.id()), shape.revision())
                    || shape.colors().length > paletteBudget) {
                packet.add(ship.withoutShape());
                continue;
            }
            packet.add(ship);
            paletteBudget -= shape.colors().length;
            session.shipRevisions.put(ship.id(), shape.revision());
        }
        // Ships no longer in the window are forgotten, so their shape is resent when they come
        // back.
        session.shipRevisions.keySet().retainAll(seen);
        HeadquartersNetwork.sendShipMap(player, session.containerId, menu.getHeadquartersWorldPosition(), packet);
    }

    /**
     * Per-player map state: the menu container and the latest request it answers, the view window
     * (cx, cz, span), the headquarters position and level, when it was last seen, the terrain
     * being rendered, and the shape revision last sent for each ship id.
     */
    private static final class Session {
        int containerId, requestId, span;
        double cx, cz;
        BlockPos hq;
        ServerLevel level;
        long lastSeen;
        HeadquartersTerrain terrain;
        /**
         * Ship id mapped to the last shape revision sent; cleared when the container or level
         * changes.
         */
        final Map<Long, Long> shipRevisions = new HashMap<>();
    }
}
