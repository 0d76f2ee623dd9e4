/*
 * Keeps a per-world pool of reserve groups, keyed by owner UUID, then by a headquarters position's
 * long key, then by group id in insertion order. Public methods hand out immutable ReserveGroup
 * snapshots made from internal MutableGroup objects. Every successful change calls
 * rebuildHeldEntities and then m_77762_. load and m_7176_ convert the same nested
 * Owners/headquarters/group/member tag layout in both directions. canStoreAll validates a whole
 * batch before storeAll writes any of it.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-authoritative reserve pool. */
public final class HeadquartersReserveData extends SavedData {
    /**
     * MAX_GROUPS applies per headquarters and MAX_TOTAL_MEMBERS per owner across all headquarters.
     * MAX_MEMBERS only caps a group while loading, because adding members uses
     * HeadquartersGroupsData.capacityForType instead.
     */
    public static final int MAX_GROUPS = 64, MAX_MEMBERS = 128, MAX_TOTAL_MEMBERS = 4096;
    public record Member(UUID id, CompoundTag soldier, CompoundTag vehicle, UUID sourceGroup, String name, String type, String vehicleName) {
        public Member {
            // A null soldier tag becomes an empty tag. A null vehicle stays null, which hasVehicle
            // reads as having no vehicle.
            soldier = soldier == null ? new CompoundTag() : soldier.m_6426_(); vehicle = vehicle == null ? null : vehicle.m_6426_();
            // label replaces null or blank text with a default and cuts it to 64 characters. safe
            // only substitutes the default and never truncates.
            name = label(name, "陆军士兵"); type = safe(type, "unknown"); vehicleName = label(vehicleName, "步行");
        }
        public boolean hasVehicle() { return vehicle != null && !vehicle.m_128456_(); }
        /**
         * A member on foot takes 0.6. A vehicle's saved footprint is clamped between the type's
         * minimum and 32. For example, with a minimum of 3, a saved 40 gives 32 and a saved 1
         * gives 3, while NaN, infinity or a value of 0 or less falls back to 3.
         */
        public double footprint() {
            if (!hasVehicle()) return .6D;
            double saved = vehicle.m_128459_("AwReserveFootprint");
            double minimum = HeadquartersDeployment.footprint(vehicle.m_128461_("AwReserveEntityType"));
            return Double.isFinite(saved) && saved > 0 ? Math.max(minimum, Math.min(32D, saved)) : minimum;
        }
    }
    public record ReserveGroup(UUID id, String name, String type, List<Member> members, HeadquartersFormation.Settings formation, long createdAt) {
        /**
         * List.copyOf makes the member list an unmodifiable copy, so later edits to the source
         * MutableGroup do not reach a snapshot that has already been handed out.
         */
        public ReserveGroup { members = members == null ? List.of() : List.copyOf(members); formation = formation == null ? HeadquartersFormation.DEFAULT : formation; name = label(name, "预备队"); type = safe(type, "unknown"); }
        public ReserveGroup(UUID id, String name, String type, List<Member> members, HeadquartersFormation.Settings formation) { this(id, name, type, members, formation, System.currentTimeMillis()); }
        public int size() { return members.size(); }
    }
    /**
     * Internal editable form of a group. view() builds a fresh ReserveGroup each time it is
     * called.
     */
    private static final class MutableGroup {
        final UUID id; final String name, type; final long createdAt; HeadquartersFormation.Settings formation = HeadquartersFormation.DEFAULT; final List<Member> members = new ArrayList<>();
        MutableGroup(UUID id, String name, String type, long createdAt) { this.id=id; this.name=label(name,"预备队"); this.type=safe(type,"unknown"); this.createdAt=createdAt; }
        ReserveGroup view() { return new ReserveGroup(id,name,type,members,formation,createdAt); }
    }
    /**
     * owner → headquarters key → groups. The LinkedHashMap keeps groups in creation order for
     * list().
     */
    private final Map<UUID, Map<Long, LinkedHashMap<UUID, MutableGroup>>> owners = new HashMap<>();
    /**
     * Derived index of every member id and vehicle UUID, rebuilt from owners after each change and
     * never saved.
     */
    private final Set<UUID> heldEntities = new HashSet<>();
    public static HeadquartersReserveData get(ServerLevel level) { return level.m_8895_().m_164861_(HeadquartersReserveData::load, HeadquartersReserveData::new, "aw_addon_headquarters_reserve"); }
    public static HeadquartersReserveData load(CompoundTag root) {
        HeadquartersReserveData data = new HeadquartersReserveData(); CompoundTag owners = root.m_128469_("Owners");
        // Any IllegalArgumentException, including NumberFormatException from a bad headquarters
        // key, drops the whole owner. This works because byHq is only put into data after all of
        // that owner's keys parse.
        for (String ownerKey : owners.m_128431_()) try {
            UUID owner = UUID.fromString(ownerKey); CompoundTag hqs = owners.m_128469_(ownerKey); Map<Long, LinkedHashMap<UUID, MutableGroup>> byHq = new HashMap<>();
            // Duplicate detection and the member total are scoped to one owner, so the same ids
            // may appear under different owners.
            Set<UUID> seenMembers = new HashSet<>(); Set<UUID> seenGroups = new HashSet<>();
            for (String hqKey : hqs.m_128431_()) {
                long hq = Long.parseLong(hqKey); LinkedHashMap<UUID, MutableGroup> groups = new LinkedHashMap<>();
                for (Tag raw : hqs.m_128437_(hqKey, 10)) {
                    CompoundTag gTag = (CompoundTag) raw; if (!gTag.m_128403_("Id")) continue;
                    UUID id = gTag.m_128342_("Id"); if (!seenGroups.add(id)) continue;
                    MutableGroup g = new MutableGroup(id, gTag.m_128461_("Name"), gTag.m_128461_("Type"), gTag.m_128454_("CreatedAt"));
                    g.formation = HeadquartersFormation.Settings.load(gTag.m_128469_("Formation"));
                    for (Tag memberRaw : gTag.m_128437_("Members", 10)) {
                        CompoundTag m = (CompoundTag) memberRaw; if (!m.m_128403_("Id")) continue;
                        // A member is skipped when it repeats an id, belongs to a group typed
                        // "unknown", has a type different from its group's, or would push the
                        // owner past MAX_TOTAL_MEMBERS.
                        UUID memberId = m.m_128342_("Id"); if (seenMembers.size() >= MAX_TOTAL_MEMBERS || seenMembers.contains(memberId) || !g.type.equals(m.m_128461_("Type")) || "unknown".equals(g.type)) continue;
                        CompoundTag soldier = m.m_128469_("Soldier").m_6426_();
                        CompoundTag vehicle = m.m_128425_("Vehicle", 10) ? m.m_128469_("Vehicle").m_6426_() : null;
                        UUID source = m.m_128403_("SourceGroup") ? m.m_128342_("SourceGroup") : null;
                        g.members.add(new Member(memberId, soldier, vehicle, source, m.m_128461_("Name"), m.m_128461_("Type"), m.m_128461_("VehicleName")));
                        // The check comes after the add, so a loaded group holds at most 128
                        // members. The groups check below likewise stops at 64 per headquarters.
                        seenMembers.add(memberId); if (g.members.size() >= MAX_MEMBERS) break;
                    }
                    groups.put(id, g); if (groups.size()>=MAX_GROUPS) break;
                }
                byHq.put(hq, groups);
            }
            data.owners.put(owner, byHq);
        } catch (IllegalArgumentException ignored) { /* malformed owner or headquarters key: skip this owner */ }
        data.rebuildHeldEntities(); return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag root) {
        CompoundTag ownersTag = new CompoundTag();
        owners.forEach((owner, byHq) -> {
            CompoundTag hqs = new CompoundTag();
            byHq.forEach((hq, groups) -> {
                ListTag groupList = new ListTag();
                groups.values().forEach(g -> {
                    CompoundTag out = new CompoundTag(); out.m_128362_("Id", g.id); out.m_128359_("Name", g.name); out.m_128359_("Type", g.type); out.m_128356_("CreatedAt", g.createdAt); out.m_128365_("Formation", g.formation.save()); ListTag members = new ListTag();
                    // Vehicle and SourceGroup are written only when present, which matches the
                    // optional reads in load.
                    g.members.forEach(member -> { CompoundTag m = new CompoundTag(); m.m_128362_("Id", member.id()); m.m_128365_("Soldier", member.soldier().m_6426_()); if (member.hasVehicle()) m.m_128365_("Vehicle", member.vehicle().m_6426_()); if (member.sourceGroup()!=null) m.m_128362_("SourceGroup", member.sourceGroup()); m.m_128359_("Name", member.name()); m.m_128359_("Type", member.type()); m.m_128359_("VehicleName", member.vehicleName()); members.add(m); });
                    out.m_128365_("Members", members); groupList.add(out);
                });
                hqs.m_128365_(Long.toString(hq), groupList);
            });
            ownersTag.m_128365_(owner.toString(), hqs);
        });
        root.m_128365_("Owners", ownersTag); return root;
    }
    public List<ReserveGroup> list(UUID owner, BlockPos headquarters) { return list(owner, headquarters.m_121878_()); }
    /**
     * groups() creates empty maps for an unseen owner or headquarters, so even read-only lookups
     * add entries that m_7176_ later writes out.
     */
    public List<ReserveGroup> list(UUID owner, long headquartersKey) { return groups(owner, headquartersKey).values().stream().map(MutableGroup::view).toList(); }
    public List<ReserveGroup> list(UUID owner) { Map<Long, LinkedHashMap<UUID, MutableGroup>> byHq = owners.get(owner); if (byHq==null) return List.of(); List<ReserveGroup> result = new ArrayList<>(); byHq.values().forEach(groups -> groups.values().forEach(g -> result.add(g.view()))); return List.copyOf(result); }
    public ReserveGroup get(UUID owner, BlockPos headquarters, UUID groupId) { MutableGroup g = groups(owner, headquarters.m_121878_()).get(groupId); return g==null?null:g.view(); }
    /**
     * Returns null once the headquarters already holds MAX_GROUPS groups. A null formation becomes
     * DEFAULT.
     */
    public ReserveGroup create(UUID owner, BlockPos headquarters, String name, String type, HeadquartersFormation.Settings formation) { LinkedHashMap<UUID,MutableGroup> groups=groups(owner, headquarters.m_121878_()); if (groups.size()>=MAX_GROUPS) return null; MutableGroup g=new MutableGroup(UUID.randomUUID(), name, type, System.currentTimeMillis()); g.formation = formation == null ? HeadquartersFormation.DEFAULT : formation; groups.put(g.id,g); m_77762_(); return g.view(); }
    public ReserveGroup create(UUID owner, BlockPos headquarters, String name, String type) { return create(owner, headquarters, name, type, HeadquartersFormation.DEFAULT); }
    public boolean store(UUID owner, BlockPos headquarters, ReserveGroup group) { return group != null && storeAll(owner, headquarters, List.of(group)); }
    /**
     * Does not mutate anything, because getOrDefault is used instead of groups(). A batch is
     * rejected as a whole if any group has a null or repeated id, no members, more members than
     * its type's capacity, the type "unknown", or a member whose id is null, repeated or of
     * another type.
     */
    public boolean canStoreAll(UUID owner, BlockPos headquarters, java.util.Collection<ReserveGroup> batch) {
        if (owner==null || headquarters==null || batch==null || batch.isEmpty()) return false;
        long hq=headquarters.m_121878_(); Map<Long, LinkedHashMap<UUID, MutableGroup>> byHq=owners.getOrDefault(owner,Map.of()); Map<UUID,MutableGroup> target=byHq.getOrDefault(hq,new LinkedHashMap<>());
        Set<UUID> groupIds=new HashSet<>(); Set<UUID> memberIds=new HashSet<>(); int total=totalMembers(owner), count=target.size();
        for (ReserveGroup group : batch) {
            if (group==null || group.id()==null || !groupIds.add(group.id()) || group.members().isEmpty() || group.members().size()>HeadquartersGroupsData.capacityForType(group.type()) || "unknown".equals(group.type())) return false;
            // A group id already present at this headquarters is a replacement, so only the size
            // difference counts. For example, with a total of 100, replacing a 5-member group with
            // 8 members and adding a new 10-member group gives 113, and count rises by one.
            MutableGroup previous=target.get(group.id()); if (previous==null) count++; total += group.size() - (previous==null ? 0 : previous.members.size());
            for (Member member : group.members()) if (member.id()==null || !memberIds.add(member.id()) || !group.type().equals(member.type())) return false;
        }
        if (count>MAX_GROUPS || total>MAX_TOTAL_MEMBERS) return false;
        // Groups being replaced are skipped, so their members may reappear in the batch. A batch
        // group id that exists at another headquarters, or any member held by another stored
        // group, rejects the batch.
        for (var entry : byHq.entrySet()) for (MutableGroup current : entry.getValue().values()) {
            if (entry.getKey()==hq && groupIds.contains(current.id)) continue;
            if (groupIds.contains(current.id)) return false;
            for (Member member : current.members) if (memberIds.contains(member.id())) return false;
        }
        return true;
    }
    public boolean storeAll(UUID owner, BlockPos headquarters, java.util.Collection<ReserveGroup> batch) {
        if (!canStoreAll(owner, headquarters, batch)) return false;
        LinkedHashMap<UUID,MutableGroup> target=groups(owner, headquarters.m_121878_());
        // Putting an existing id into the LinkedHashMap keeps the group's original position and
        // discards its old members.
        for (ReserveGroup group : batch) { MutableGroup stored=new MutableGroup(group.id(), group.name(), group.type(), group.createdAt()); stored.formation=group.formation(); stored.members.addAll(group.members()); target.put(stored.id, stored); }
        rebuildHeldEntities(); m_77762_(); return true;
    }
    public boolean addMember(UUID owner, BlockPos headquarters, UUID groupId, Member member) {
        if (member==null) return false; MutableGroup g=groups(owner, headquarters.m_121878_()).get(groupId);
        // Rejects the member if it is already in any group of this owner. Passing null as the
        // excluded group means no group is skipped.
        if (g==null || member.id()==null || g.members.size()>=HeadquartersGroupsData.capacityForType(g.type) || totalMembers(owner)>=MAX_TOTAL_MEMBERS || !g.type.equals(member.type()) || "unknown".equals(member.type()) || containsMember(owner, member.id(), null)) return false;
        if (!g.members.add(member)) return false; rebuildHeldEntities(); m_77762_(); return true;
    }
    /**
     * groups() may create the headquarters entry just to look it up, so an emptied entry is
     * removed whether or not a group was actually removed.
     */
    public boolean remove(UUID owner, BlockPos headquarters, UUID groupId) { LinkedHashMap<UUID,MutableGroup> groups=groups(owner, headquarters.m_121878_()); boolean removed=groups.remove(groupId)!=null; Map<Long, LinkedHashMap<UUID,MutableGroup>> byHq=owners.get(owner); if (groups.isEmpty() && byHq!=null) byHq.remove(headquarters.m_121878_()); if(removed){rebuildHeldEntities();m_77762_();} return removed; }
    public boolean removeMember(UUID owner, BlockPos headquarters, UUID groupId, UUID memberId) { MutableGroup g=groups(owner, headquarters.m_121878_()).get(groupId); if(g==null) return false; boolean removed=g.members.removeIf(m->Objects.equals(m.id(), memberId)); if(removed){rebuildHeldEntities();m_77762_();} return removed; }
    public int totalMembers(UUID owner) { Map<Long, LinkedHashMap<UUID,MutableGroup>> byHq=owners.get(owner); if(byHq==null) return 0; return byHq.values().stream().mapToInt(gs->gs.values().stream().mapToInt(g->g.members.size()).sum()).sum(); }
    public boolean holdsEntity(UUID id) { return id != null && heldEntities.contains(id); }
    public void flush(ServerLevel level) { level.m_8895_().m_78151_(); }
    /**
     * A vehicle UUID is indexed only when the vehicle tag carries one, so holdsEntity can match
     * both soldiers and their vehicles.
     */
    private void rebuildHeldEntities() { heldEntities.clear(); owners.values().forEach(byHq -> byHq.values().forEach(groups -> groups.values().forEach(group -> { for (Member member : group.members) { if (member.id() != null) heldEntities.add(member.id()); if (member.hasVehicle() && member.vehicle().m_128403_("UUID")) heldEntities.add(member.vehicle().m_128342_("UUID")); } }))); }
    private LinkedHashMap<UUID,MutableGroup> groups(UUID owner, long hq) { return owners.computeIfAbsent(owner, k->new HashMap<>()).computeIfAbsent(hq, k->new LinkedHashMap<>()); }
    /**
     * g.id.equals(excludedGroup) is false for null, so null checks every group of the owner.
     */
    private boolean containsMember(UUID owner, UUID id, UUID excludedGroup) { Map<Long, LinkedHashMap<UUID,MutableGroup>> byHq=owners.get(owner); if(byHq==null) return false; return byHq.values().stream().flatMap(gs->gs.values().stream()).filter(g->!g.id.equals(excludedGroup)).anyMatch(g->g.members.stream().anyMatch(m->id.equals(m.id()))); }
    private static String safe(String value, String fallback) { return value==null || value.isBlank()?fallback:value; }
    private static String label(String value, String fallback) { String text=safe(value,fallback); return text.substring(0, Math.min(64, text.length())); }
}
