/*
 * Keeps each owner's unit groups as saved data shared across dimensions, written to and read from
 * NBT under "Owners" and "NextGroupNumbers". Callers get the instance through get, then read
 * immutable Group views or change groups through create, restore, add, designateCaptain and the
 * other mutators, which all act on private MutableGroup objects. Each owner has an
 * insertion-ordered map of groups plus a counter used for automatic names, and the mutators call
 * m_77762_ after altering state. add, restore and designateCaptain keep a unit out of the owner's
 * other groups and hold member counts to the limit capacityForType gives for the group's type.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class HeadquartersGroupsData extends SavedData {
    /**
     * Upper bound on groups per owner; create and restore return null once an owner already has
     * this many.
     */
    public static final int MAX_GROUPS = 64;
    /**
     * Member limit for any type that none of capacityForType's narrower rules match.
     */
    public static final int MAX_MEMBERS = 128;

    /** Maximum number of members a group of the given type may hold. */
    public static int capacityForType(String type) {
        // Checks run in order, so an air type that also carries "|vehicle" gets 8, not 16; a null
        // type falls through every check to MAX_MEMBERS.
        if (type != null
                && (type.contains("bomber") || type.contains("torpedo") || type.contains("fighter")
                || type.contains("轰炸机") || type.contains("鱼雷机") || type.contains("战斗机"))) {
            return 8;
        }
        // Only the exact string "ship" gets 32, the limit designateCaptain enforces.
        if ("ship".equals(type)) {
            return 32;
        }
        // Matches a type whose last or a middle "|"-separated part is "vehicle", such as
        // "x|vehicle" or "x|vehicle|y"; a bare "vehicle" does not match.
        if (type != null && (type.endsWith("|vehicle") || type.contains("|vehicle|"))) {
            return 16;
        }
        return MAX_MEMBERS;
    }

    /**
     * Read-only snapshot handed to callers; isShip depends only on whether a captain is set, not
     * on the type string.
     */
    public record Group(UUID id, String name, String type, List<UUID> members,
                        HeadquartersFormation.Settings formation, UUID captain) {
        public Group {
            // List.copyOf makes an unmodifiable copy and throws on null elements, so a view cannot
            // change after the group it came from does.
            members = List.copyOf(members);
            // A missing formation becomes HeadquartersFormation.DEFAULT, so views never carry null
            // there.
            formation = formation == null ? HeadquartersFormation.DEFAULT : formation;
        }

        /** Convenience 4-arg form for callers without a formation. */
        public Group(UUID id, String name, String type, List<UUID> members) {
            this(id, name, type, members, HeadquartersFormation.DEFAULT, null);
        }

        /** Convenience 5-arg form for callers without a captain. */
        public Group(UUID id, String name, String type, List<UUID> members,
                     HeadquartersFormation.Settings formation) {
            this(id, name, type, members, formation, null);
        }

        public boolean isShip() {
            return captain != null;
        }
    }

    /**
     * Owner UUID to that owner's groups keyed by group id; the LinkedHashMap keeps creation order,
     * which list returns and save writes.
     */
    private final Map<UUID, LinkedHashMap<UUID, MutableGroup>> byOwner = new HashMap<>();
    /**
     * Per owner, the first number an automatic name tries; create and restore only ever raise it.
     */
    private final Map<UUID, Long> nextGroupNumber = new HashMap<>();

    public static HeadquartersGroupsData get(ServerLevel level) {
        // Storage is always taken from the level held in overworld, so every dimension shares one
        // instance; load, the constructor and the fixed name are handed to m_164861_.
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(HeadquartersGroupsData::load,
                HeadquartersGroupsData::new, "aw_addon_headquarters_groups");
    }

    public static HeadquartersGroupsData load(CompoundTag root) {
        HeadquartersGroupsData d = new HeadquartersGroupsData();
        CompoundTag owners = root.m_128469_("Owners");
        // Each key of "Owners" is an owner UUID string; a key UUID.fromString rejects throws
        // IllegalArgumentException, and that whole owner is skipped.
        for (String owner : owners.m_128431_()) {
            try {
                UUID oid = UUID.fromString(owner);
                LinkedHashMap<UUID, MutableGroup> groups = new LinkedHashMap<>();
                for (Tag raw : owners.m_128437_(owner, 10)) {
                    CompoundTag t = (CompoundTag) raw;
                    UUID id = t.m_128342_("Id");
                    MutableGroup g = new MutableGroup(id, t.m_128461_("Name"), t.m_128461_("Type"));
                    // Captain is written only when set, so its absence restores a group with no
                    // captain.
                    if (t.m_128403_("Captain")) {
                        g.captain = t.m_128342_("Captain");
                    }
                    g.formation = HeadquartersFormation.Settings.load(t.m_128469_("Formation"));
                    for (Tag m : t.m_128437_("Members", 11)) {
                        g.members.add(NbtUtils.m_129233_(m));
                    }
                    groups.put(id, g);
                }
                d.byOwner.put(oid, groups);
                // The stored counter is raised to at least 1 and past every name of the form "编组
                // N"; e.g. a stored 3 with a group named "编组 7" gives 8.
                long next = Math.max(1L, root.m_128469_("NextGroupNumbers").m_128454_(owner));
                for (MutableGroup g : groups.values()) {
                    if (!g.name.startsWith("编组 ")) {
                        continue;
                    }
                    try {
                        // substring(3) drops the three-character prefix "编组 "; a suffix that is
                        // not a number is ignored.
                        next = Math.max(next, Long.parseLong(g.name.substring(3)) + 1L);
                    } catch (NumberFormatException ignored) {
                    }
                }
                d.nextGroupNumber.put(oid, next);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        CompoundTag owners = new CompoundTag();
        byOwner.forEach((owner, groups) -> {
            ListTag list = new ListTag();
            groups.values().forEach(g -> {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Id", g.id);
                t.m_128359_("Name", g.name);
                t.m_128359_("Type", g.type);
                if (g.captain != null) {
                    t.m_128362_("Captain", g.captain);
                }
                t.m_128365_("Formation", g.formation.save());
                ListTag members = new ListTag();
                g.members.forEach(u -> members.add(NbtUtils.m_129226_(u)));
                t.m_128365_("Members", members);
                list.add(t);
            });
            owners.m_128365_(owner.toString(), list);
        });
        CompoundTag numbers = new CompoundTag();
        nextGroupNumber.forEach((owner, next) -> numbers.m_128356_(owner.toString(), next));
        root.m_128365_("Owners", owners);
        root.m_128365_("NextGroupNumbers", numbers);
        return root;
    }

    /**
     * Looking up an unknown owner inserts an empty map, so even reads add owners to byOwner,
     * without calling m_77762_.
     */
    private LinkedHashMap<UUID, MutableGroup> groups(UUID owner) {
        return byOwner.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    public List<Group> list(UUID owner) {
        // Fresh immutable views in creation order; later changes do not show up in them.
        return groups(owner).values().stream().map(MutableGroup::view).toList();
    }

    /**
     * Returns null at MAX_GROUPS. A null, blank or "新编组" name gets an automatic name, any other
     * name is trimmed; either is cut to 32 characters, and a blank type becomes "unknown".
     */
    public Group create(UUID owner, String name, String type) {
        LinkedHashMap<UUID, MutableGroup> gs = groups(owner);
        if (gs.size() >= MAX_GROUPS) {
            return null;
        }
        String n;
        if (name == null || name.isBlank() || "新编组".equals(name.trim())) {
            long number = nextGroupNumber.getOrDefault(owner, 1L);
            Set<String> names = new HashSet<>();
            gs.values().forEach(g -> names.add(g.name));
            // Tries numbers from the counter, skipping names this owner already uses; e.g. counter
            // 3 with "编组 3" taken yields "编组 4" and stores 5.
            do {
                n = "编组 " + number++;
            } while (names.contains(n));
            nextGroupNumber.put(owner, number);
        } else {
            n = name.trim();
        }
        MutableGroup g = new MutableGroup(UUID.randomUUID(), n.substring(0, Math.min(32, n.length())), safeType(type));
        gs.put(g.id, g);
        m_77762_();
        return g.view();
    }

    /**
     * Like the other create, but the caller's function turns each candidate number into a name;
     * both forms share one counter, and the loop ends only once naming returns an unused name.
     */
    public Group create(UUID owner, String type, LongFunction<String> naming) {
        LinkedHashMap<UUID, MutableGroup> gs = groups(owner);
        if (gs.size() >= MAX_GROUPS) {
            return null;
        }
        long number = nextGroupNumber.getOrDefault(owner, 1L);
        Set<String> names = new HashSet<>();
        gs.values().forEach(g -> names.add(g.name));
        String n;
        do {
            n = naming.apply(number++);
        } while (names.contains(n));
        nextGroupNumber.put(owner, number);
        MutableGroup g = new MutableGroup(UUID.randomUUID(), n.substring(0, Math.min(32, n.length())), safeType(type));
        gs.put(g.id, g);
        m_77762_();
        return g.view();
    }

    /**
     * Reinserts a Group snapshot under its own id and returns the new view, or null if any check
     * fails; every check runs before anything is changed.
     */
    public Group restore(UUID owner, Group snapshot) {
        // Rejects missing fields, the "unknown" type, and more members than the type's capacity.
        if (owner == null || snapshot == null || snapshot.id() == null
                || snapshot.name() == null || snapshot.name().isBlank()
                || snapshot.type() == null || snapshot.type().isBlank()
                || "unknown".equals(snapshot.type())
                || snapshot.members().size() > capacityForType(snapshot.type())) {
            return null;
        }
        LinkedHashMap<UUID, MutableGroup> owned = groups(owner);
        if (owned.containsKey(snapshot.id()) || owned.size() >= MAX_GROUPS) {
            return null;
        }
        LinkedHashSet<UUID> members = new LinkedHashSet<>(snapshot.members());
        // A null entry or a repeated member makes the set differ from the list, and either rejects
        // the snapshot.
        if (members.contains(null) || members.size() != snapshot.members().size()) {
            return null;
        }
        // A unit already in another of the owner's groups blocks the restore instead of being
        // moved, unlike add.
        for (MutableGroup current : owned.values()) {
            for (UUID member : members) {
                if (current.members.contains(member)) {
                    return null;
                }
            }
        }
        // The name is kept as given, without the 32-character cut that create applies.
        MutableGroup restored = new MutableGroup(snapshot.id(), snapshot.name(), snapshot.type());
        restored.members.addAll(members);
        restored.formation = snapshot.formation();
        restored.captain = snapshot.captain();
        owned.put(restored.id, restored);
        // Moves the counter past a restored automatic name, e.g. "编组 9" makes it at least 10; the
        // MAX_VALUE test keeps number + 1 from overflowing.
        if (restored.name.startsWith("编组 ")) {
            try {
                long number = Long.parseLong(restored.name.substring(3));
                if (number < Long.MAX_VALUE) {
                    nextGroupNumber.merge(owner, number + 1L, Math::max);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        m_77762_();
        return restored.view();
    }

    public boolean rename(UUID owner, UUID id, String name) {
        MutableGroup g = groups(owner).get(id);
        if (g == null || name == null || name.isBlank()) {
            return false;
        }
        // Trims and cuts the name to 32 characters; m_77762_ is called even when the name is
        // unchanged.
        g.name = name.trim().substring(0, Math.min(32, name.trim().length()));
        m_77762_();
        return true;
    }

    public boolean remove(UUID owner, UUID id) {
        MutableGroup g = groups(owner).remove(id);
        if (g == null) {
            return false;
        }
        m_77762_();
        return true;
    }

    public boolean setFormation(UUID owner, UUID id, HeadquartersFormation.Settings settings) {
        MutableGroup g = groups(owner).get(id);
        if (g == null || settings == null) {
            return false;
        }
        // Equal settings leave the group untouched and skip m_77762_, yet still report success.
        if (!g.formation.equals(settings)) {
            g.formation = settings;
            m_77762_();
        }
        return true;
    }

    /**
     * Adds units and returns a status message; every check runs before anything changes, so a
     * rejected call leaves all groups as they were.
     */
    public String add(UUID owner, UUID id, Collection<UUID> members, Map<UUID, String> types) {
        LinkedHashMap<UUID, MutableGroup> owned = groups(owner);
        MutableGroup g = owned.get(id);
        if (g == null) {
            return "编组不存在";
        }
        if (members == null || members.isEmpty()) {
            return "未选择士兵";
        }
        // Duplicates in members collapse here while the caller's order is kept.
        LinkedHashSet<UUID> requested = new LinkedHashSet<>(members);
        String wanted = g.type;
        // Every unit needs a known type in types. An "unknown" group takes the first unit's type
        // and the rest must match it: types A, A give wanted A, while A, B is rejected.
        for (UUID u : requested) {
            String type = types == null ? null : types.get(u);
            if (u == null || type == null || type.isBlank() || "unknown".equals(type)) {
                return "无法确定兵种类型，未更改编组";
            }
            if ("unknown".equals(wanted)) {
                wanted = type;
            } else if (!wanted.equals(type)) {
                return "不同兵种不能编入同一编组";
            }
        }
        LinkedHashSet<UUID> merged = new LinkedHashSet<>(g.members);
        merged.addAll(requested);
        // Capacity is checked on the union with current members, so units already in the group are
        // not counted twice.
        int capacity = capacityForType(wanted);
        if (merged.size() > capacity) {
            return "编组最多容纳 " + capacity + " 人，未更改编组";
        }
        // changed is true if the type was adopted, a unit left another group, or a new unit
        // joined; it picks between the two success messages.
        boolean changed = !g.type.equals(wanted);
        g.type = wanted;
        changed |= leaveOtherGroups(owned, g, requested);
        changed |= g.members.addAll(requested);
        if (changed) {
            m_77762_();
        }
        return changed ? "已加入编组" : "士兵已在该编组";
    }

    /** Sets the group type if it is known; never changes membership or captain. */
    public boolean adoptType(UUID owner, UUID id, String type) {
        MutableGroup g = groups(owner).get(id);
        if (g == null || type == null || type.isBlank() || "unknown".equals(type)) {
            return false;
        }
        if (!g.type.equals(type)) {
            g.type = type;
            m_77762_();
        }
        return true;
    }

    public boolean removeMembers(UUID owner, UUID id, Collection<UUID> members) {
        MutableGroup g = groups(owner).get(id);
        if (g == null) {
            return false;
        }
        // True only if at least one listed unit was a member; captain and type stay as they are.
        boolean c = g.members.removeAll(members);
        if (c) {
            m_77762_();
        }
        return c;
    }

    /** True iff the group has a designated ship captain. */
    public boolean isShipGroup(UUID owner, UUID id) {
        MutableGroup g = groups(owner).get(id);
        return g != null && g.captain != null;
    }

    /**
     * Designates {@code captain} the captain of group {@code id}, forcing the
     * group type to {@code "ship"}. Members in {@code drop} are removed, those
     * in {@code keep} and the captain are added and leave the owner's other
     * groups. Returns a status message
     * (nonzero removals are reported). Rejects if the group already has a
     * different captain or the result would exceed the ship capacity.
     */
    public String designateCaptain(UUID owner, UUID id, UUID captain, Collection<UUID> keep, Collection<UUID> drop) {
        MutableGroup g = groups(owner).get(id);
        if (g == null) {
            return "编组不存在";
        }
        if (g.captain != null && !g.captain.equals(captain)) {
            return "该编组已有船长";
        }
        // Drop is applied before keep and the captain, so a unit listed in both ends up in the
        // group; e.g. 30 members, drop 2, keep 3 new units and a new captain gives 32, the ship
        // limit.
        LinkedHashSet<UUID> next = new LinkedHashSet<>(g.members);
        next.removeAll(drop);
        next.addAll(keep);
        next.add(captain);
        if (next.size() > capacityForType("ship")) {
            return "船编组最多容纳 " + capacityForType("ship") + " 人";
        }
        // Reached only after both checks pass; the member set is replaced, then every unit in next
        // leaves the owner's other groups.
        g.captain = captain;
        g.type = "ship";
        g.members = next;
        leaveOtherGroups(groups(owner), g, next);
        m_77762_();
        // The number reported is drop's size, whether or not those units were members.
        return drop.isEmpty()
                ? "编组已成为船编组"
                : "编组已成为船编组，移出 " + drop.size() + " 名不在船上的成员";
    }

    /**
     * Moves units: they are taken out of the owner's other groups so that each unit stays in one
     * group. Returns whether any group lost a member.
     */
    private static boolean leaveOtherGroups(Map<UUID, MutableGroup> owned, MutableGroup g, Collection<UUID> units) {
        boolean changed = false;
        for (MutableGroup other : owned.values()) {
            // Reference comparison skips the target group itself.
            if (other != g) {
                changed |= other.members.removeAll(units);
            }
        }
        return changed;
    }

    /** Clears a group's captain designation (type reverts to unknown). */
    public boolean clearCaptain(UUID owner, UUID id) {
        MutableGroup g = groups(owner).get(id);
        if (g == null || g.captain == null) {
            return false;
        }
        g.captain = null;
        // Resetting the type to "unknown" lets the next add take the incoming units' type; members
        // stay.
        g.type = "unknown";
        m_77762_();
        return true;
    }

    public Group get(UUID owner, UUID id) {
        MutableGroup g = groups(owner).get(id);
        return g == null ? null : g.view();
    }

    private static String safeType(String t) {
        // Null or blank becomes "unknown", the value that add, adoptType and restore treat as
        // having no type.
        return t == null || t.isBlank() ? "unknown" : t;
    }

    /**
     * Mutable state behind each Group; it leaves this class only through view.
     */
    private static final class MutableGroup {
        UUID id;
        UUID captain;
        String name;
        String type;
        HeadquartersFormation.Settings formation = HeadquartersFormation.DEFAULT;
        /**
         * Insertion-ordered set: members cannot repeat, and views list them in the order they
         * joined.
         */
        LinkedHashSet<UUID> members = new LinkedHashSet<>();

        MutableGroup(UUID i, String n, String t) {
            id = i;
            name = n;
            type = safeType(t);
        }

        Group view() {
            // Copies members so the returned Group stays fixed when this group is edited later.
            return new Group(id, name, type, List.copyOf(members), formation, captain);
        }
    }
}
