/*
 * Holds, in static fields, the headquarters screen's client view of units, groups, reserves,
 * terrain, ships and feedback, and ignores any update whose container id differs from the one set
 * by begin. begin resets the store for a newly opened container, and end clears it only when its
 * id matches. expectTerrain must run before acceptTerrain, because terrain carrying any other
 * request id is dropped. Terrain and operation results carry a counter that rises with each
 * accepted update, so readers can spot a change by comparing revisions. Reserve updates are turned
 * into display records by reading tag values and resolving role names through I18n.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersData;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersDeployment;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersGroupsData;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersReserveData;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersShipMap;

/**
 * Client-side store for the headquarters screen. Updates are accepted only for the currently open
 * container id.
 */
public final class HeadquartersClientState {
    /** Terrain image received for the most recently requested map area. */
    public record Terrain(int requestId, int size, double centerX, double centerZ, int span,
            int[] colors, int completed, int total, long revision) {}

    /** Server result of a group operation. */
    public record GroupResult(int action, UUID groupId, boolean success, String message, long revision) {}

    /** Display data for one reserve member. */
    public record ReserveMember(UUID id, String name, String type, String vehicle,
                                float health, float maxHealth, String vehicleType, double footprint,
                                float vehicleHealth, int bombCount, int torpedoCount) {}

    /** Display data for one reserve group. */
    public record Reserve(UUID id, String name, String type, List<ReserveMember> members,
                          HeadquartersFormation.Settings formation, long createdAt) {
        /**
         * Gives zero instead of failing when the member list is null.
         */
        public int size() { return members == null ? 0 : members.size(); }
    }

    /** Server result of a reserve operation. */
    public record ReserveResult(int action, UUID reserveId, boolean success, String message, long revision) {}

    /**
     * -1 means no container is open; every accept method and expectTerrain compare against this id
     * and do nothing on a mismatch.
     */
    private static int containerId = -1;
    /**
     * begin resets this to -1, so terrain is refused until expectTerrain records the request the
     * screen is waiting for.
     */
    private static int expectedRequest = -1;
    private static List<HeadquartersData.Unit> units = List.of();
    private static List<HeadquartersGroupsData.Group> groups = List.of();
    private static Terrain terrain;
    private static String feedback = "正在同步麾下士兵…";
    /**
     * Incremented for each accepted terrain image and stored in it; a changed value tells the
     * screen the image is new.
     */
    private static long revision;
    /**
     * Incremented for each group result, and restarted at zero by begin.
     */
    private static long groupRevision;
    private static GroupResult groupResult;
    private static List<Reserve> reserves = List.of();
    /**
     * Incremented for each reserve result, and restarted at zero by begin.
     */
    private static long reserveRevision;
    private static ReserveResult reserveResult;
    /**
     * Cached by ship id and kept across updates, so a ship listed again without a shape keeps
     * drawing with the shape received earlier.
     */
    private static final Map<Long, HeadquartersShipMap.Shape> shipShapes = new HashMap<>();
    private static List<HeadquartersShipMap.Ship> ships = List.of();
    /**
     * World position sent with the latest ship list; null until ships arrive or after ship data is
     * cleared.
     */
    private static Vec3 headquartersWorld;
    private static long shipRevision;

    private HeadquartersClientState() {
    }

    public static void begin(int id) {
        // Ship data survives a repeated begin for the same container and is cleared only when the
        // id changes; every other field is reset unconditionally.
        if (containerId != id) clearShips();
        containerId = id;
        expectedRequest = -1;
        units = List.of();
        groups = List.of();
        reserves = List.of();
        terrain = null;
        feedback = "正在同步麾下士兵…";
        revision = 0L;
        groupRevision = 0L;
        reserveRevision = 0L;
        groupResult = null;
        reserveResult = null;
    }

    public static void end(int id) {
        // Only the matching container clears the store, so an end for another id leaves current
        // data alone; feedback, revision counters and the expected terrain request are not reset
        // here.
        if (containerId == id) {
            clearShips();
            containerId = -1;
            units = List.of();
            groups = List.of();
            reserves = List.of();
            terrain = null;
            groupResult = null;
            reserveResult = null;
        }
    }

    public static void expectTerrain(int id, int requestId) {
        if (containerId == id) expectedRequest = requestId;
    }

    private static void clearShips() {
        ships = List.of();
        shipShapes.clear();
        headquartersWorld = null;
        shipRevision = 0L;
    }

    /** Replaces the ship list and drops cached shapes of ships that are no longer listed. */
    public static void acceptShips(int id, Vec3 hq, List<HeadquartersShipMap.Ship> update) {
        if (containerId != id) return;
        headquartersWorld = hq;
        // Shapes are merged before pruning, so a ship whose update has a null shape keeps its
        // cached one.
        for (HeadquartersShipMap.Ship ship : update) if (ship.shape() != null) shipShapes.put(ship.id(), ship.shape());
        Set<Long> visible = update.stream().map(HeadquartersShipMap.Ship::id).collect(Collectors.toSet());
        // Removing ids missing from the update keeps the cache limited to ships currently listed.
        shipShapes.keySet().retainAll(visible);
        ships = List.copyOf(update);
        shipRevision++;
    }

    public static Vec3 headquartersWorld() { return headquartersWorld; }
    public static List<HeadquartersShipMap.Ship> ships() { return ships; }
    public static HeadquartersShipMap.Shape shipShape(long id) { return shipShapes.get(id); }
    public static long shipRevision() { return shipRevision; }

    public static void acceptUnits(int id, List<HeadquartersData.Unit> update) {
        if (containerId == id) units = List.copyOf(update);
    }

    /** Replaces the group list for the current container. */
    public static void acceptGroups(int id, List<HeadquartersGroupsData.Group> update) {
        if (containerId == id) groups = List.copyOf(update);
    }

    /** Stores a group operation result and shows its message as feedback. */
    public static void acceptGroupResult(int id, int action, UUID groupId, boolean success, String message) {
        if (containerId != id) return;
        feedback = message;
        // The pre-increment makes the first result after begin carry revision 1, so a reader still
        // holding 0 sees it as new.
        groupResult = new GroupResult(action, groupId, success, message, ++groupRevision);
    }

    /** Replaces the reserve list, converting each member's saved data into display values. */
    public static void acceptReserves(int id, List<HeadquartersReserveData.ReserveGroup> update) {
        if (containerId != id) return;
        List<Reserve> out = new ArrayList<>();
        for (HeadquartersReserveData.ReserveGroup g : update) {
            List<ReserveMember> ms = new ArrayList<>();
            for (HeadquartersReserveData.Member m : g.members()) {
                float health = m.soldier().m_128457_("Health");
                float max = m.soldier().m_128457_("AwReserveMaxHealth");
                // Non-finite health becomes 0 and negative health is clamped to 0. A non-finite or
                // non-positive max falls back to the larger of health and 20: health 35 gives max
                // 35, and health 8 gives 20.
                health = Float.isFinite(health) ? Math.max(0.0F, health) : 0.0F;
                max = Float.isFinite(max) && max > 0.0F ? max : Math.max(health, 20.0F);
                CompoundTag vehicle = m.vehicle();
                String vehicleType = vehicle == null ? "" : vehicle.m_128461_("AwReserveEntityType");
                double footprint = vehicle == null ? 0.0 : vehicle.m_128459_("AwReserveFootprint");
                // Values below 0.6 or non-finite are replaced by HeadquartersDeployment.footprint
                // for the vehicle type. This includes the 0.0 used when there is no vehicle, in
                // which case the type is the empty string.
                if (!Double.isFinite(footprint) || footprint < 0.6) {
                    footprint = HeadquartersDeployment.footprint(vehicleType);
                }
                float vehicleHealth = vehicle == null ? 0.0F : vehicle.m_128457_("Health");
                // Non-finite vehicle health becomes 0 here, and negative values are clamped to 0
                // when the member is built.
                if (!Float.isFinite(vehicleHealth)) vehicleHealth = 0.0F;
                // Negative stored counts are shown as 0.
                int bombs = vehicle == null ? 0 : Math.max(0, vehicle.m_128451_("AwReserveBombCount"));
                int torpedoes = vehicle == null ? 0 : Math.max(0, vehicle.m_128451_("AwReserveTorpedoCount"));
                ms.add(new ReserveMember(m.id(), m.name(), displayRole(m.type()), m.vehicleName(),
                        health, max, vehicleType, footprint, Math.max(0.0F, vehicleHealth), bombs, torpedoes));
            }
            // The group's role is the first member's resolved role; an empty group gets the
            // fallback role text.
            String role = ms.isEmpty() ? "士兵" : ms.get(0).type();
            out.add(new Reserve(g.id(), g.name(), role, List.copyOf(ms), g.formation(), g.createdAt()));
        }
        reserves = List.copyOf(out);
    }

    /**
     * Values starting with "entity." are looked up as they are. Values containing ':' are split at
     * the first '|'. For "mod:archer|guard", the key "entity.ancientwarfare.combat.guard" is tried
     * first, then "entity.mod.archer". A '|' without ':' yields the fallback text. A plain word
     * tries its combat key and otherwise is returned unchanged.
     */
    private static String displayRole(String value) {
        if (value == null || value.isBlank()) return "士兵";
        if (value.startsWith("entity."))
            return I18n.m_118936_(value) ? I18n.m_118938_(value) : "士兵";
        if (value.contains(":")) {
            String[] parts = value.split("\\|", 2);
            String key = "entity." + parts[0].replace(':', '.');
            if (parts.length > 1 && !parts[1].isBlank()) {
                String role = "entity.ancientwarfare.combat." + parts[1];
                if (I18n.m_118936_(role)) return I18n.m_118938_(role);
            }
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : "士兵";
        }
        if (value.contains("|")) return "士兵";
        String key = "entity.ancientwarfare.combat." + value;
        return I18n.m_118936_(key) ? I18n.m_118938_(key) : value;
    }

    /** Stores a reserve operation result and shows its message as feedback. */
    public static void acceptReserveResult(int id, int action, UUID reserveId, boolean success, String message) {
        if (containerId != id) return;
        feedback = message;
        reserveResult = new ReserveResult(action, reserveId, success, message, ++reserveRevision);
    }

    public static void acceptTerrain(int id, int requestId, int size, double centerX, double centerZ, int span,
            int[] colors, int completed, int total) {
        // Drops stale or malformed terrain. The request id must match expectTerrain, size must be
        // 1 to 256, there must be exactly size*size colors, the center must be finite and the span
        // must be 64 to 4096.
        if (containerId != id || requestId != expectedRequest || size < 1 || size > 256
                || colors.length != size * size || !Double.isFinite(centerX) || !Double.isFinite(centerZ)
                || span < 64 || span > 4096) return;
        // The cloned array keeps later writes to the caller's array out of the stored image, and
        // negative progress counts are clamped to 0.
        terrain = new Terrain(requestId, size, centerX, centerZ, span, colors.clone(),
                Math.max(0, completed), Math.max(0, total), ++revision);
    }

    /**
     * Feedback is overwritten by whichever of this, a group result or a reserve result arrives
     * last for the open container.
     */
    public static void acceptFeedback(int id, String text) {
        if (containerId == id) feedback = text;
    }

    /**
     * Each list returned here was built by List.of or List.copyOf, so callers cannot modify the
     * stored lists.
     */
    public static List<HeadquartersData.Unit> units() { return units; }
    public static List<HeadquartersGroupsData.Group> groups() { return groups; }
    public static GroupResult groupResult() { return groupResult; }
    public static List<Reserve> reserves() { return reserves; }
    public static ReserveResult reserveResult() { return reserveResult; }
    public static Terrain terrain() { return terrain; }
    public static String feedback() { return feedback; }
}
