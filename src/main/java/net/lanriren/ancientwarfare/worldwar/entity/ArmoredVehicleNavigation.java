/*
 * Steers an armored car toward a requested point by turning each call into a forward and turn
 * input. drive is called repeatedly with the target. It breaks the trip into legs whose checkpoint
 * lies at most 22 units away horizontally. For each leg it first tries a sampled straight line,
 * and otherwise runs an incremental A* search that is spread over ticks and has a node budget.
 * groundAt, loaded and supported decide whether the vehicle's box can stand at a point, and they
 * flag the running search when chunks are unloaded. Shared fields hold the route, the cursor into
 * it, stuck detection and retry delays, and reset clears them all.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ArmoredVehicleNavigation {
    /**
     * Horizontal radius for arrival, used together with a vertical gap of at most 1.5; it also
     * offsets the slowdown ramp in drive.
     */
    private static final double ARRIVAL = 1.25;
    private static final int SEARCH_RADIUS = 28;
    /**
     * Caps expansions over a whole search; NODES_PER_TICK caps them for each tick in which the
     * search advances.
     */
    private static final int MAX_NODES = 900;
    private static final int NODES_PER_TICK = 16;
    private final ArmoredCarEntity vehicle;
    private final List<Vec3> route = new ArrayList<>();
    private Vec3 destination;
    private Vec3 checkpoint;
    private Vec3 progress;
    private Search search;
    private int cursor;
    private int idleTicks;
    private int reverseTicks;
    /**
     * Starts at Long.MIN_VALUE so the first drive call always counts as a new tick.
     */
    private long workTick = Long.MIN_VALUE;
    /**
     * Tick before which no new leg is planned.
     */
    private long retryAfter;
    private String status = "待机";

    ArmoredVehicleNavigation(ArmoredCarEntity vehicle) {
        this.vehicle = vehicle;
    }

    record Input(float forward, float turn) {
        static final Input STOP = new Input(0f, 0f);
    }

    String status() {
        return status;
    }

    void reset() {
        route.clear();
        search = null;
        progress = checkpoint = destination = null;
        reverseTicks = idleTicks = cursor = 0;
        retryAfter = 0;
        workTick = Long.MIN_VALUE;
        status = "待机";
    }

    /**
     * May run several times per tick; idle counting, reversing and search work advance only once
     * per distinct value of now.
     */
    Input drive(Vec3 requested) {
        long now = vehicle.m_9236_().m_46467_();
        boolean newTick = now != workTick;
        workTick = now;
        // A request farther from the stored destination than the 0.25 threshold discards the old
        // plan and starts a fresh one.
        if (destination == null || destination.m_82557_(requested) > 0.25) {
            reset();
            destination = requested;
            workTick = now;
            newTick = true;
        }
        Vec3 here = vehicle.m_20182_();
        double remaining = horizontal(here, destination);
        if (remaining <= ARRIVAL && Math.abs(here.f_82480_ - destination.f_82480_) <= 1.5) {
            status = "已到达";
            route.clear();
            search = null;
            return Input.STOP;
        }

        if (newTick) {
            // Moving more than 0.15 resets the idle count; idle ticks only accumulate while a
            // route is being followed.
            if (progress == null || horizontal(here, progress) > 0.15) {
                progress = here;
                idleTicks = 0;
            } else if (!route.isEmpty()) idleTicks++;
            // Stuck for too long: back up briefly and plan again
            if (idleTicks >= 60) {
                // After 60 idle ticks it drops the route, reverses for 12 ticks and holds
                // replanning for those same 12 ticks.
                route.clear();
                search = null;
                cursor = 0;
                idleTicks = 0;
                reverseTicks = 12;
                retryAfter = now + 12;
            }
        }
        if (reverseTicks > 0) {
            if (newTick) reverseTicks--;
            double yaw = Math.toRadians(vehicle.m_146908_());
            Vec3 behind = here.m_82520_(Math.sin(yaw) * .65, 0, -Math.cos(yaw) * .65);
            status = "重新寻路";
            // Reverses only when the point 0.65 behind has standable ground; otherwise it stops
            // but still counts down reverseTicks.
            return groundAt(behind.f_82479_, behind.f_82481_, here.f_82480_, vehicle.m_146908_()) == null ? Input.STOP : new Input(-.4f, 0);
        }

        // Plans a new leg only when nothing is planned or searching.
        if (route.isEmpty() && search == null) {
            if (now < retryAfter) return Input.STOP;
            Vec3 delta = destination.m_82546_(here);
            // Example: a destination 44 away horizontally gives scale 0.5, so the checkpoint lies
            // 22 away; at a distance of 10 the scale is 1. The vertical part is clamped to ±8.
            double scale = Math.min(1, 22 / Math.max(.01, delta.m_165924_()));
            checkpoint = here.m_82520_(delta.f_82479_ * scale, Mth.m_14008_(delta.f_82480_ * scale, -8, 8), delta.f_82481_ * scale);
            List<Vec3> straight = straightRoute(here, checkpoint);
            if (straight != null) { route.addAll(straight); cursor = 0; }
            else search = new Search(here, checkpoint);
        }
        if (search != null) {
            status = "规划路线";
            // The vehicle holds still until the search finishes.
            if (newTick) search.advance();
            if (!search.finished) return Input.STOP;
            route.addAll(search.path());
            cursor = 0;
            // An empty result reports waiting for chunks if any probe hit unloaded terrain,
            // otherwise a blocked road, and waits 40 ticks.
            if (route.isEmpty()) {
                status = search.unloaded ? "等待区块" : "道路受阻";
                retryAfter = now + 40;
            }
            search = null;
            if (route.isEmpty()) return Input.STOP;
        }

        while (cursor < route.size() && horizontal(here, route.get(cursor)) < .9 && Math.abs(here.f_82480_ - route.get(cursor).f_82480_) < 1.5) cursor++;
        // Once every waypoint is passed, the emptied route makes the next call plan a new leg from
        // a fresh checkpoint.
        if (cursor >= route.size()) { route.clear(); cursor = 0; status = "移动中"; return Input.STOP; }
        Vec3 waypoint = route.get(cursor);
        // Looks up to three points past the cursor and aims at the farthest one within 3 that is
        // reachable in a straight line; it stops at the first failure, which smooths grid zigzags.
        for (int i = cursor + 1; i < Math.min(route.size(), cursor + 4); i++) {
            Vec3 next = route.get(i);
            if (horizontal(here, next) <= 3 && straightRoute(here, next) != null) waypoint = next;
            else break;
        }

        float desired = yawTo(here, waypoint);
        float error = Mth.m_14177_(desired - vehicle.m_146908_());
        // Vehicles that cannot pivot back up when the target is more than 110° off. Example: an
        // error of 150 gives a steering error of -30, and the turn clamps to -1 and is then
        // negated to 1.
        boolean reverse = !vehicle.canTurnInPlace() && Math.abs(error) > 110;
        float steeringError = reverse ? Mth.m_14177_(error + 180) : error;
        // A 3° dead zone; full lock is reached at 20°.
        float turn = Math.abs(steeringError) < 3 ? 0 : Mth.m_14036_(steeringError / 20, -1, 1);
        if (reverse) turn = -turn;
        float forward;
        // Vehicles that can pivot turn on the spot while more than 32° off.
        if (vehicle.canTurnInPlace() && Math.abs(error) > 32) forward = 0;
        else {
            float corner = Math.abs(steeringError) > 35 ? .4f : 1;
            // Example: remaining 2.75 gives 0.5 throttle; within about 0.54 of ARRIVAL the
            // throttle floors at 0.18.
            float stop = (float) Mth.m_14008_((remaining - ARRIVAL) / 3, .18, 1);
            forward = (reverse ? -.6f : 1) * Math.min(corner, stop);
        }
        double yaw = Math.toRadians(vehicle.m_146908_());
        // A probe point 0.65 along the signed direction of travel; when it has no ground, the
        // route is dropped and replanning waits 10 ticks.
        Vec3 ahead = here.m_82520_(-Math.sin(yaw) * Math.signum(forward) * .65, 0, Math.cos(yaw) * Math.signum(forward) * .65);
        if (forward != 0 && groundAt(ahead.f_82479_, ahead.f_82481_, here.f_82480_, vehicle.m_146908_()) == null) {
            route.clear(); search = null; cursor = 0; retryAfter = now + 10; status = "道路受阻";
            return Input.STOP;
        }
        // Entities that pass the filter inside the box at the probe make it wait without dropping
        // the route.
        if (forward != 0 && !vehicle.m_9236_().m_6249_(vehicle, vehicle.navigationBox(ahead, vehicle.m_146908_()), e -> e.m_6084_() && e.m_6087_() && !vehicle.m_20367_(e)).isEmpty()) {
            status = "等待通行";
            return Input.STOP;
        }
        status = "移动中";
        return new Input(forward, turn);
    }

    /**
     * Samples the line every 0.75 or less and chains each sample's height from the previous one,
     * returning null at the first gap. Example: a distance of 3 gives 4 samples at factors 0.25 to
     * 1.0.
     */
    private List<Vec3> straightRoute(Vec3 from, Vec3 to) {
        double distance = horizontal(from, to);
        int count = Math.max(1, (int) Math.ceil(distance / .75));
        List<Vec3> result = new ArrayList<>();
        float yaw = yawTo(from, to);
        double y = from.f_82480_;
        for (int i = 1; i <= count; i++) {
            double factor = (double) i / count;
            Vec3 ground = groundAt(Mth.m_14139_(factor, from.f_82479_, to.f_82479_), Mth.m_14139_(factor, from.f_82481_, to.f_82481_), y, yaw);
            if (ground == null) return null;
            result.add(ground);
            y = ground.f_82480_;
        }
        return result;
    }

    /**
     * Tries support blocks at offsets -1, 0, -2, 1, -3 from previousY's block, so staying level
     * comes first. It rejects states that fail the first test or have an empty shape, and tops
     * above +1.01 or below -1.51. The box is inflated by 0.015 and lifted by 0.035 so the floor
     * itself does not count as a collision.
     */
    private Vec3 groundAt(double x, double z, double previousY, float yaw) {
        Level level = vehicle.m_9236_();
        BlockPos column = BlockPos.m_274561_(x, previousY, z);
        // The flag on the search lets path failures report unloaded terrain instead of a blocked
        // road.
        if (!level.m_46805_(column)) { if (search != null) search.unloaded = true; return null; }
        for (int offset : new int[]{-1, 0, -2, 1, -3}) {
            BlockPos support = column.m_7918_(0, offset, 0);
            BlockState state = level.m_8055_(support);
            if (!state.m_60819_().m_76178_()) continue;
            VoxelShape shape = state.m_60812_(level, support);
            if (shape.m_83281_()) continue;
            double y = support.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            if (y > previousY + 1.01 || y < previousY - 1.51) continue;
            Vec3 candidate = new Vec3(x, y, z);
            AABB box = vehicle.navigationBox(candidate, yaw).m_82406_(.015).m_82386_(0, .035, 0);
            if (loaded(box) && !level.m_186434_(vehicle, box).iterator().hasNext() && supported(candidate, yaw)) return candidate;
        }
        return null;
    }

    private boolean loaded(AABB box) {
        // Shifting by 4 turns block coordinates into chunk coordinates, so every chunk the box
        // overlaps is checked.
        for (int x = Mth.m_14107_(box.f_82288_) >> 4; x <= Mth.m_14107_(box.f_82291_) >> 4; x++)
            for (int z = Mth.m_14107_(box.f_82290_) >> 4; z <= Mth.m_14107_(box.f_82293_) >> 4; z++)
                if (!vehicle.m_9236_().m_7232_(x, z)) { if (search != null) search.unloaded = true; return false; }
        return true;
    }

    /**
     * Probes six points at ±0.8 of half width and -0.8, 0, 0.8 of half length, rotated by yaw.
     * Each point needs a non-empty shape whose top is within 1.01 below pos, in the block just
     * under it or the one beneath. A failed first test at any sample rejects the whole position.
     */
    private boolean supported(Vec3 pos, float yaw) {
        double sin = Math.sin(Math.toRadians(yaw));
        double cos = Math.cos(Math.toRadians(yaw));
        for (double side : new double[]{-.8, .8}) for (double forward : new double[]{-.8, 0, .8}) {
            double lateral = side * vehicle.navigationHalfWidth();
            double longitudinal = forward * vehicle.navigationHalfLength();
            BlockPos below = BlockPos.m_274561_(pos.f_82479_ + lateral * cos - longitudinal * sin, pos.f_82480_ - .02, pos.f_82481_ + lateral * sin + longitudinal * cos);
            boolean support = false;
            for (int down = 0; down <= 1; down++) {
                BlockPos sample = below.m_6625_(down);
                BlockState state = vehicle.m_9236_().m_8055_(sample);
                if (!state.m_60819_().m_76178_()) return false;
                VoxelShape shape = state.m_60812_(vehicle.m_9236_(), sample);
                if (!shape.m_83281_() && pos.f_82480_ - (sample.m_123342_() + shape.m_83297_(Direction.Axis.Y)) <= 1.01) { support = true; break; }
            }
            if (!support) return false;
        }
        return true;
    }

    private static double horizontal(Vec3 a, Vec3 b) { return a.m_82546_(b).m_165924_(); }
    /**
     * atan2(-dx, dz) in degrees matches the -sin, cos heading used in drive: a target due +z gives
     * 0° and one due -x gives 90°.
     */
    private static float yawTo(Vec3 a, Vec3 b) { return (float) Math.toDegrees(Math.atan2(a.f_82479_ - b.f_82479_, b.f_82481_ - a.f_82481_)); }
    /**
     * y is quantized to 1/16, so different heights in one column are separate nodes.
     */
    private record Key(int x, int z, int y) {}
    private record Node(Vec3 pos, double cost, double score, Node parent) {}

    /**
     * A* over the eight grid neighbours in unit steps; its state persists between ticks.
     */
    private final class Search {
        final Vec3 origin;
        final Vec3 goal;
        final PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::score));
        final Map<Key, Double> costs = new HashMap<>();
        final Set<Key> closed = new HashSet<>();
        /**
         * best is the node closest to the goal so far and is used as a fallback; reached is set
         * within 1.4 of the goal.
         */
        Node best;
        Node reached;
        boolean finished;
        boolean unloaded;
        int expanded;

        Search(Vec3 origin, Vec3 goal) {
            this.origin = origin;
            this.goal = goal;
            best = new Node(origin, 0, horizontal(origin, goal), null);
            open.add(best);
            costs.put(key(origin), 0d);
        }

        void advance() {
            for (int work = 0; work < NODES_PER_TICK && !open.isEmpty(); work++) {
                Node node = open.poll();
                // Already-closed entries do not count against the per-tick budget
                if (!closed.add(key(node.pos))) { work--; continue; }
                if (horizontal(node.pos, goal) < horizontal(best.pos, goal)) best = node;
                if (horizontal(node.pos, goal) < 1.4) { reached = node; finished = true; return; }
                if (++expanded >= MAX_NODES) break;
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    Vec3 raw = node.pos.m_82520_(dx, 0, dz);
                    // Neighbours farther than SEARCH_RADIUS from the origin are dropped.
                    if (horizontal(raw, origin) > SEARCH_RADIUS) continue;
                    float yaw = yawTo(node.pos, raw);
                    Vec3 next = groundAt(raw.f_82479_, raw.f_82481_, node.pos.f_82480_, yaw);
                    if (next == null || closed.contains(key(next))) continue;
                    // The midpoint check at the next node's height stops diagonal steps from
                    // cutting across gaps.
                    Vec3 middle = groundAt((node.pos.f_82479_ + next.f_82479_) / 2, (node.pos.f_82481_ + next.f_82481_) / 2, next.f_82480_, yaw);
                    if (middle == null) continue;
                    // Example: a diagonal step up 0.5 costs 1.414 plus 1, which is 2.414.
                    double cost = node.cost + Math.sqrt(dx * dx + dz * dz) + Math.abs(next.f_82480_ - node.pos.f_82480_) * 2;
                    if (cost >= costs.getOrDefault(key(next), Double.POSITIVE_INFINITY)) continue;
                    costs.put(key(next), cost);
                    // The heuristic weight of 1.12 makes the search a little greedy, so paths may
                    // not be the shortest.
                    open.add(new Node(next, cost, cost + horizontal(next, goal) * 1.12, node));
                }
            }
            // When the goal is reached, the method has already returned with finished set.
            if (expanded >= MAX_NODES || open.isEmpty()) finished = true;
        }

        List<Vec3> path() {
            // A partial path is accepted only when best is at least 2 closer than the origin.
            // Example: with the origin 20 away, best at 17.5 passes and best at 18.5 yields an
            // empty list.
            Node end = reached != null ? reached : horizontal(best.pos, goal) + 2 < horizontal(origin, goal) ? best : null;
            if (end == null) return List.of();
            List<Vec3> result = new ArrayList<>();
            // The origin node has no parent and is left out, so the path starts with the first
            // step.
            for (Node n = end; n.parent != null; n = n.parent) result.add(n.pos);
            Collections.reverse(result);
            return result;
        }

        Key key(Vec3 pos) { return new Key(Mth.m_14107_(pos.f_82479_), Mth.m_14107_(pos.f_82481_), (int) Math.round(pos.f_82480_ * 16)); }
    }
}
