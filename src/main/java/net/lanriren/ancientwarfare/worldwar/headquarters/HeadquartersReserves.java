/*
 * Moves player-owned soldiers, together with the single vehicle each may ride, out of the world
 * and into saved reserve cards kept per owner and headquarters position, and later rebuilds them
 * at a formation around a chosen target. Recall checks every soldier first. It then captures
 * cleaned entity snapshots, stores and flushes the cards, and only after that removes the entities
 * and prunes them from the owner's groups. Any failed check aborts the recall before anything is
 * removed. Deploy checks the card, target, group limits and formation bounds up front. It then
 * handles each member in turn: it rebuilds the member, finds a free spot on an aircraft deck or on
 * solid support, restores the member's group, spawns the member, mounts it and gives it orders.
 * Members that fail stay in the reserve, and the reasons are counted into the reply. An
 * entity-join listener cancels disk loads of any entity whose UUID the reserve data still holds.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.lanriren.ancientwarfare.core.common.siege.SiegeWeaponControl;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.core.entity.WeaponOperatorNpcEntity;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;

/**
 * Holds only static members and a private constructor. The annotation registers the static
 * listener at the end of the class on the Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "aw_addon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HeadquartersReserves {
    /**
     * Key under which each snapshot stores its entity registry id. restoreEntity reads it back to
     * create the entity, and deploy reads it from a vehicle snapshot to size that member's preview
     * box.
     */
    private static final String TYPE = "AwReserveEntityType";
    /**
     * Written only when the soldier belonged to a group. On deploy it names the group that is
     * recreated for that member, and a blank value falls back to the card name.
     */
    private static final String SOURCE_NAME = "AwReserveGroupName";
    private static final String SOURCE_FORMATION = "AwReserveGroupFormation";
    private HeadquartersReserves() {
    }

    /**
     * reserveId is the first new card after a successful recall, the requested card for every
     * deploy outcome, and null for every recall failure. success is true for a deploy as soon as
     * one member is placed.
     */
    public record Result(UUID reserveId, boolean success, String message) {
    }

    /**
     * Keeps each live soldier and its vehicle next to its captured snapshot. Once the cards are
     * saved, the removal step then touches exactly the entities that were captured.
     */
    private record Transfer(PlayerOwnedNpcEntity npc, Entity vehicle,
                            HeadquartersReserveData.Member member) {
    }

    /**
     * A soldier and its optional vehicle, rebuilt from snapshots but not yet added to the world.
     */
    private record Restored(PlayerOwnedNpcEntity npc, Entity vehicle) {
        /**
         * The entity whose position and bounding box drive placement: the vehicle when there is
         * one, otherwise the soldier.
         */
        Entity mover() {
            return vehicle == null ? npc : vehicle;
        }
    }

    /**
     * Rejects a null list, an empty list or more than 128 ids. The LinkedHashSet drops duplicate
     * ids and keeps the first-seen order. Unlike recallGroup, a single id that does not resolve to
     * an owned soldier fails the whole request, so unavailable is always 0 here.
     */
    public static Result recallSelected(ServerPlayer player, BlockPos hq, List<UUID> ids) {
        if (ids == null || ids.isEmpty() || ids.size() > 128) {
            return failed(null, "请先选择士兵（每次最多128人）");
        }
        List<PlayerOwnedNpcEntity> npcs = new ArrayList<>();
        for (UUID id : new LinkedHashSet<>(ids)) {
            Entity entity = player.m_284548_().m_8791_(id);
            if (!(entity instanceof PlayerOwnedNpcEntity npc)
                    || !HeadquartersOrders.isOwnedSoldier(npc, player)) {
                return failed(null, "所选士兵已不可用，请重新选择");
            }
            npcs.add(npc);
        }
        return recall(player, hq, npcs, 0);
    }

    /**
     * Group members that are not loaded or no longer owned are skipped and counted as unavailable.
     * The call fails only when none resolve. For example, a group of 10 with 7 loaded recalls 7
     * and reports 3. The 3 stay in the group, because recall removes only the recalled ids.
     */
    public static Result recallGroup(ServerPlayer player, BlockPos hq, UUID groupId) {
        HeadquartersGroupsData.Group group = HeadquartersGroupsData
                .get(player.m_284548_()).get(player.m_20148_(), groupId);
        if (group == null) {
            return failed(null, "请先选择有效编组");
        }
        List<PlayerOwnedNpcEntity> npcs = new ArrayList<>();
        for (UUID id : group.members()) {
            Entity entity = player.m_284548_().m_8791_(id);
            if (entity instanceof PlayerOwnedNpcEntity npc
                    && HeadquartersOrders.isOwnedSoldier(npc, player)) {
                npcs.add(npc);
            }
        }
        if (npcs.isEmpty()) {
            return failed(null, "编组成员尚未加载或已不可用，原编组保留");
        }
        return recall(player, hq, npcs, group.members().size() - npcs.size());
    }

    /**
     * Every soldier passes all checks and is captured before anything is stored. Any failure in
     * the first loop returns with the world and the saved data unchanged.
     */
    private static Result recall(ServerPlayer player, BlockPos hq,
                                 List<PlayerOwnedNpcEntity> npcs, int unavailable) {
        ServerLevel level = player.m_284548_();
        HeadquartersGroupsData groups = HeadquartersGroupsData.get(level);
        HeadquartersReserveData reserves = HeadquartersReserveData.get(level);
        UUID owner = player.m_20148_();
        // Maps each member UUID to its group. If a soldier is listed in more than one group, the
        // group listed last overwrites the earlier ones.
        Map<UUID, HeadquartersGroupsData.Group> sources = new HashMap<>();
        for (HeadquartersGroupsData.Group group : groups.list(owner)) {
            for (UUID member : group.members()) {
                sources.put(member, group);
            }
        }
        List<Transfer> transfers = new ArrayList<>();
        // Batches are keyed by source group (or "ungrouped") plus the type key. The LinkedHashMap
        // keeps cards in first-seen order. For example, two types from group A plus some ungrouped
        // soldiers give three batches.
        Map<String, List<HeadquartersReserveData.Member>> batches = new LinkedHashMap<>();
        for (PlayerOwnedNpcEntity npc : npcs) {
            if (!withinRange(player.m_284548_(), npc.m_20201_().m_20182_(), hq)) {
                return failed(null, "所选士兵超出司令部控制范围，本次未收回");
            }
            if (npc.isGuiInteractionPaused()) {
                return failed(null, "请先关闭士兵物品界面，再收回");
            }
            Entity vehicle = npc.m_20202_();
            if (vehicle instanceof BomberEntity bomber && !bomber.canBeRecalledToReserve()) {
                return failed(null, "飞机必须落地后才能收回；本次未收回");
            }

            // The same rejection is repeated in restore, so a snapshot never deploys a soldier and
            // vehicle combination that recall would refuse.
            if ((HeadquartersOrders.mobility(npc) == 3
                    && !(vehicle instanceof BomberEntity)) || npc.isLogicalDragonRider()) {
                return failed(null, "所选士兵的载具暂未接入收回，请先人工下车；本次未收回");
            }
            // Only a lone rider may be recalled. The soldier must carry no passengers, and its
            // vehicle must not itself be riding, must carry exactly one passenger, and that
            // passenger must be the soldier. sanitize later drops Passengers, and this check keeps
            // other riders from being lost that way.
            if (!npc.m_20197_().isEmpty() || (vehicle != null
                    && (vehicle.m_20159_() || vehicle.m_20197_().size() != 1
                    || vehicle.m_146895_() != npc))) {
                return failed(null, "载具有其他乘员，暂不能一起收回；本次未收回" );
            }
            HeadquartersGroupsData.Group source = sources.get(npc.m_20148_());
            HeadquartersReserveData.Member member;
            // A snapshot failure aborts here, before any card is stored or any entity is touched.
            try {
                member = capture(npc, source);
            } catch (RuntimeException ignored) {
                return failed(null, "士兵状态无法保存，本次未收回");
            }
            transfers.add(new Transfer(npc, vehicle, member));
            String batchKey = (source == null ? "ungrouped" : source.id().toString())
                    + "|" + member.type();
            batches.computeIfAbsent(batchKey, ignored -> new ArrayList<>()).add(member);
        }
        List<HeadquartersReserveData.ReserveGroup> cards = new ArrayList<>();
        for (List<HeadquartersReserveData.Member> members : batches.values()) {
            HeadquartersReserveData.Member first = members.get(0);
            HeadquartersGroupsData.Group source = sources.get(first.id());
            // Ungrouped batches get a number made from the cards already at this headquarters,
            // plus the cards built so far in this call, plus one. With 2 existing cards, the first
            // ungrouped batch is named 3 and a second ungrouped batch of another type is named 4.
            String name = source == null
                    ? "预备队 " + (reserves.list(owner, hq).size() + cards.size() + 1)
                    : source.name();
            // A batch is split into cards of at most the type's capacity. With capacity 20 and 45
            // members the loop makes three cards, suffixed 1, 2 and 3, holding 20, 20 and 5. The
            // subList bound keeps the last card short.
            int capacity = HeadquartersGroupsData.capacityForType(first.type());
            for (int start = 0; start < members.size(); start += capacity) {
                String cardName = members.size() <= capacity ? name
                        : name + " · " + (start / capacity + 1);
                cards.add(new HeadquartersReserveData.ReserveGroup(UUID.randomUUID(), cardName,
                        first.type(), members.subList(start, Math.min(members.size(), start + capacity)),
                        source == null ? HeadquartersFormation.DEFAULT : source.formation(),
                        level.m_46467_()));
            }
        }
        // A refusal from storeAll returns before any entity is removed, so the soldiers stay in
        // the world.
        if (!reserves.storeAll(owner, hq, cards)) {
            return failed(null, "预备队容量不足或成员重复，本次未收回");
        }
        // The cards are flushed before any entity is removed. If the write throws, the just-stored
        // cards are deleted again and the soldiers are left in place, so no soldier exists neither
        // in the world nor in a saved card.
        try {
            reserves.flush(level);
        } catch (RuntimeException ignored) {
            for (HeadquartersReserveData.ReserveGroup card : cards) {
                reserves.remove(owner, hq, card.id());
            }
            return failed(null, "预备队存档写入失败，本次未收回");
        }
        Set<UUID> recalled = new HashSet<>();
        // Each soldier's orders are stopped and any siege weapon link is cleared. The soldier is
        // dismounted, then both it and its vehicle are discarded through removeWithoutDrops, so
        // nothing is dropped into the world.
        for (Transfer transfer : transfers) {
            PlayerOwnedNpcEntity npc = transfer.npc();
            HeadquartersOrders.stop(npc);
            if (npc instanceof WeaponOperatorNpcEntity operator) {
                operator.clearSiegeWeapon();
            }
            npc.m_8127_();
            removeWithoutDrops(npc);
            if (transfer.vehicle() != null) {
                removeWithoutDrops(transfer.vehicle());
            }
            recalled.add(npc.m_20148_());
        }
        // Recalled ids are removed from every group the owner has, and any group left with no
        // members is deleted.
        for (HeadquartersGroupsData.Group group : groups.list(owner)) {
            groups.removeMembers(owner, group.id(), recalled);
            HeadquartersGroupsData.Group remaining = groups.get(owner, group.id());
            if (remaining != null && remaining.members().isEmpty()) {
                groups.remove(owner, group.id());
            }
        }
        String message = "已收回 " + recalled.size() + " 人，保存为 " + cards.size() + " 支预备队";
        if (unavailable > 0) {
            message += "；未加载或不可用 " + unavailable + " 人，原编组保留";
        }
        // cards is never empty here. Both callers pass at least one soldier, and every soldier
        // lands in a batch that yields at least one card.
        return new Result(cards.get(0).id(), true, message);
    }

    /**
     * Uses facing 0 and passes no formation, so the card's stored formation is used.
     */
    public static Result deployReserve(ServerPlayer player, BlockPos hq,
                                       UUID reserveId, BlockPos target) {
        return deployReserve(player, hq, reserveId, target, 0.0F, null);
    }

    /**
     * Checks run in order from cheap to costly. Everything before the spawn loop can only fail the
     * whole request without side effects. Inside the loop, each member succeeds or fails on its
     * own.
     */
    public static Result deployReserve(ServerPlayer player, BlockPos hq,
                                       UUID reserveId, BlockPos target, float facing,
                                       HeadquartersFormation.Settings requestedFormation) {
        ServerLevel level = player.m_284548_();
        HeadquartersReserveData reserves = HeadquartersReserveData.get(level);
        HeadquartersGroupsData groups = HeadquartersGroupsData.get(level);
        UUID owner = player.m_20148_();
        HeadquartersReserveData.ReserveGroup card = reserves.get(owner, hq, reserveId);
        if (card == null || card.members().isEmpty()) {
            return failed(reserveId, "预备队不存在，请重新选择");
        }
        // Both target checks return before any group or entity is touched, and the reply says the
        // reserve is kept.
        if (target == null || !HeadquartersDeployment.contains(level, hq, Vec3.m_82539_(target))) {
            return failed(reserveId, "部署地点超出司令部周围128×128范围");
        }
        if (!level.m_46805_(target)) {
            return failed(reserveId, "部署区块尚未加载，请等待地图加载后重试；预备队保留");
        }
        // A non-finite facing becomes 0, so the slot, box and yaw math below stays finite.
        final float sharedYaw = Float.isFinite(facing) ? facing : 0.0F;
        HeadquartersFormation.Settings requested = requestedFormation == null
                ? card.formation() : requestedFormation;
        HeadquartersFormation.Settings placement = HeadquartersDeployment.placement(requested);
        // For each target group, an existing group is reused. Otherwise a new group is prepared
        // with the placement formation, but it is stored only once a member of it actually
        // deploys. A type mismatch against an existing group aborts the whole deploy.
        Map<UUID, HeadquartersGroupsData.Group> desiredGroups = new LinkedHashMap<>();
        for (HeadquartersReserveData.Member member : card.members()) {
            UUID groupId = deploymentGroup(card, member);
            HeadquartersGroupsData.Group current = groups.get(owner, groupId);
            String name = member.sourceGroup() == null ? card.name()
                    : member.soldier().m_128461_(SOURCE_NAME);
            if (name.isBlank()) {
                name = card.name();
            }
            HeadquartersGroupsData.Group desired = current != null ? current
                    : new HeadquartersGroupsData.Group(groupId, name, member.type(), List.of(), placement);
            if (!member.type().equals(desired.type())) {
                return failed(reserveId, "原编组兵种已改变，预备队保留");
            }
            desiredGroups.put(groupId, desired);
        }
        // Counts the target groups that do not exist yet. The owner's current group count plus
        // these new ones must stay within MAX_GROUPS.
        long newGroupCount = desiredGroups.keySet().stream()
                .filter(id -> groups.get(owner, id) == null)
                .count();
        if (groups.list(owner).size() + newGroupCount > HeadquartersGroupsData.MAX_GROUPS) {
            return failed(reserveId, "原编组容量不足，请先整理现役编组；预备队保留");
        }
        // Every slot is sized for the largest footprint on the card, so the widest member fits in
        // any slot.
        double footprint = card.members().stream()
                .mapToDouble(HeadquartersReserveData.Member::footprint)
                .max().orElse(0.6D);
        List<Vec3> slots = HeadquartersFormation.slots(card.size(),
                Vec3.m_82539_(target), sharedYaw, placement, footprint);
        // Members are counted per target group, and each existing group is checked against its
        // type capacity. For example, 18 current members plus 3 incoming against a capacity of 20
        // gives 21 and fails before anything spawns.
        Map<UUID, Integer> desiredCounts = new HashMap<>();
        for (HeadquartersReserveData.Member member : card.members()) {
            desiredCounts.merge(deploymentGroup(card, member), 1, Integer::sum);
        }
        for (Map.Entry<UUID, Integer> entry : desiredCounts.entrySet()) {
            HeadquartersGroupsData.Group current = groups.get(owner, entry.getKey());
            if (current != null && current.members().size() + entry.getValue()
                    > HeadquartersGroupsData.capacityForType(current.type())) {
                return failed(reserveId, "原编组容量不足，请先整理现役编组；预备队保留");
            }
        }
        // Every member's preview box at its slot must lie inside the headquarters area. A
        // formation that spills over fails here, with nothing spawned.
        for (int index = 0; index < card.size(); index++) {
            HeadquartersReserveData.Member member = card.members().get(index);
            String vehicleId = member.hasVehicle()
                    ? member.vehicle().m_128461_(TYPE) : "";
            AABB preview = HeadquartersDeployment.box(slots.get(index), sharedYaw,
                    vehicleId, member.footprint());
            if (!HeadquartersDeployment.contains(level, hq, preview)) {
                return failed(reserveId, "队形超出司令部周围128×128范围，请缩小间距、改变朝向或移动部署中心；预备队保留");
            }
        }
        // occupied collects the boxes of members placed so far, so later members avoid them.
        // createdGroups lets empty new groups be deleted at the end. The LinkedHashMap orders
        // failure reasons by first occurrence.
        List<AABB> occupied = new ArrayList<>();
        List<UUID> createdGroups = new ArrayList<>();
        Map<String, Integer> failures = new LinkedHashMap<>();
        int deployed = 0;
        for (int index = 0; index < card.size(); index++) {
            HeadquartersReserveData.Member member = card.members().get(index);
            UUID groupId = deploymentGroup(card, member);
            Restored restored = null;
            try {
                // A UUID already alive in any level counts as an identity conflict. The member is
                // skipped and stays in the reserve.
                if (findEntity(level, member.id()) != null) {
                    count(failures, "身份冲突"); continue;
                }
                HeadquartersGroupsData.Group current = groups.get(owner, groupId);
                // Capacity is checked again per member, because earlier members of this loop have
                // already filled the group. A member already listed in the group does not count
                // against the limit.
                if (current != null && !current.members().contains(member.id())
                        && current.members().size() >= HeadquartersGroupsData.capacityForType(member.type())) {
                    count(failures, "原编组已满"); continue;
                }
                restored = restore(level, owner, member);
                if (restored == null) { count(failures, "实体或载具不可恢复"); continue; }
                if (restored.vehicle() != null && findEntity(level, restored.vehicle().m_20148_()) != null) {
                    count(failures, "载具身份冲突"); continue;
                }
                Vec3 slot = findPlacement(level, hq, restored, slots.get(index), sharedYaw, occupied);
                if (slot == null) {
                    count(failures, restored.vehicle() instanceof BomberEntity
                            ? "附近无安全停机位或可用跑道" : "附近无安全站位");
                    continue;
                }
                // The group is stored only once a member has a spot. If storing fails, that member
                // is skipped before it spawns.
                if (groups.get(owner, groupId) == null) {
                    HeadquartersGroupsData.Group desired = desiredGroups.get(groupId);
                    if (groups.restore(owner, desired) == null) {
                        count(failures, "原编组无法恢复");
                        continue;
                    }
                    createdGroups.add(desired.id());
                }
                // addToWorld undoes its own partial spawn on failure, so only the count is needed
                // here.
                if (!addToWorld(level, restored)) { count(failures, "生成或乘坐失败"); continue; }
                PlayerOwnedNpcEntity npc = restored.npc();
                String result = groups.add(owner, groupId, List.of(npc.m_20148_()),
                        Map.of(npc.m_20148_(), member.type()));
                // Only the two success replies from add are accepted. Any other reply removes the
                // spawned soldier and vehicle, and the member stays in the reserve.
                if (!(result.equals("已加入编组") || result.equals("士兵已在该编组"))) {
                    rollback(restored); count(failures, "编组无法恢复"); continue;
                }
                groups.setFormation(owner, groupId, placement);
                // Bombers have their orders stopped and are prepared for deployment. Soldiers with
                // mobility 2 get a fixed formation order at the slot, and all others get a normal
                // formation order.
                if (restored.vehicle() instanceof BomberEntity bomber) {
                    HeadquartersOrders.stop(npc);
                    bomber.prepareReserveDeployment();
                } else if (HeadquartersOrders.mobility(npc) == 2) {
                    HeadquartersOrders.issueFixedFormation(player, npc, slot, sharedYaw, false);
                } else {
                    HeadquartersOrders.issueFormation(player, npc, slot, sharedYaw, false);
                }
                // The placed mover's box, grown by 0.1 on x and z, blocks that area for later
                // members.
                occupied.add(restored.mover().m_20191_().m_82377_(0.1D, 0.0D, 0.1D));
                // A member leaves the card only after it is spawned, mounted, grouped and ordered.
                // Any member that fails earlier remains stored.
                reserves.removeMember(owner, hq, card.id(), member.id());
                deployed++;
            } catch (RuntimeException ignored) {
                if (restored != null) rollback(restored);
                groups.removeMembers(owner, groupId, List.of(member.id()));
                count(failures, "恢复失败");
            }
        }
        // Groups created by this call that ended with no members are deleted.
        for (UUID id : createdGroups) {
            HeadquartersGroupsData.Group group = groups.get(owner, id);
            if (group != null && group.members().isEmpty()) {
                groups.remove(owner, id);
            }
        }
        HeadquartersReserveData.ReserveGroup remaining = reserves.get(owner, hq, card.id());
        if (remaining != null && remaining.members().isEmpty()) {
            reserves.remove(owner, hq, card.id());
        }
        String message = "已部署 " + deployed + " 人";
        if (!failures.isEmpty()) {
            // The remaining count is the card size minus those deployed. For example, 10 members
            // with 7 deployed reports 3, followed by each reason and its count.
            message += "；仍在预备队 " + (card.size() - deployed) + " 人（";
            List<String> reasons = new ArrayList<>();
            failures.forEach((reason, amount) -> reasons.add(reason + " " + amount));
            message += String.join("，", reasons) + "）";
        }
        return new Result(card.id(), deployed > 0, message);
    }

    /**
     * Members with a source group go back to that group. Ungrouped members go to a group whose id
     * is the card's id.
     */
    private static UUID deploymentGroup(HeadquartersReserveData.ReserveGroup card,
                                        HeadquartersReserveData.Member member) {
        return member.sourceGroup() == null ? card.id() : member.sourceGroup();
    }

    /**
     * Serializes the whole soldier, then adds its registry id, max health, role text and, when
     * grouped, the source group's name and formation. The vehicle snapshot adds its own registry
     * id and the larger of the vehicle and formation footprints. The type key is taken while the
     * soldier is still mounted, so it carries the vehicle suffix; this is why restore remounts the
     * pair before comparing keys.
     */
    private static HeadquartersReserveData.Member capture(PlayerOwnedNpcEntity npc,
                                                          HeadquartersGroupsData.Group source) {
        CompoundTag soldier = new CompoundTag();
        npc.m_20240_(soldier);
        soldier.m_128359_(TYPE, BuiltInRegistries.f_256780_
                .m_7981_(npc.m_6095_()).toString());
        soldier.m_128350_("AwReserveMaxHealth", npc.m_21233_());
        soldier.m_128359_("AwReserveRole", npc.m_5677_().getString());
        if (source != null) {
            soldier.m_128359_(SOURCE_NAME, source.name());
            soldier.m_128365_(SOURCE_FORMATION, source.formation().save());
        }
        sanitize(soldier);
        CompoundTag vehicle = null;
        Entity mount = npc.m_20202_();
        if (mount != null) {
            vehicle = new CompoundTag();
            mount.m_20240_(vehicle);
            vehicle.m_128359_(TYPE, BuiltInRegistries.f_256780_
                    .m_7981_(mount.m_6095_()).toString());
            double footprint = Math.max(
                    HeadquartersDeployment.footprint(vehicle.m_128461_(TYPE)),
                    HeadquartersOrders.formationFootprint(npc));
            vehicle.m_128347_("AwReserveFootprint", footprint);
            sanitize(vehicle);
        }
        return new HeadquartersReserveData.Member(npc.m_20148_(), soldier, vehicle,
                source == null ? null : source.id(), npc.m_5446_().getString(),
                typeKey(npc), mount == null ? "步行" : mount.m_5446_().getString());
    }

    /**
     * Strips riders, leash, motion and command state, zeroes the fall distance and clears the
     * on-ground flag. It also deletes ForgeData keys that carry the headquarters prefix or appear
     * in the listed set. The loop walks over a copy of the key set because it removes keys while
     * iterating. It runs once at capture and again on a copy at restore.
     */
    private static void sanitize(CompoundTag tag) {
        tag.m_128473_("Passengers");
        tag.m_128473_("Leash");
        tag.m_128473_("Motion");
        tag.m_128350_("FallDistance", 0.0F);
        tag.m_128379_("OnGround", false);
        tag.m_128359_("CurrentCommand", "NONE");
        tag.m_128473_("CommandTarget");
        tag.m_128473_("FollowTarget");
        tag.m_128473_("AttackCommandTarget");
        CompoundTag persistent = tag.m_128469_("ForgeData");
        for (String key : new HashSet<>(persistent.m_128431_())) {
            if (key.startsWith("aw_addon_hq_")
                    || Set.of("x", "y", "z", "status", "vehicle", "last_x", "last_z", "stuck",
                    "slot_x", "slot_y", "slot_z", "slot_yaw", "flight_index", "flight_size",
                    "flight_ox", "flight_oz").contains(key)) {
                persistent.m_128473_(key);
            }
        }
    }

    /**
     * Returns null whenever the pair cannot be rebuilt exactly. The soldier keeps its stored UUID
     * and is reassigned to the owner with cleared follow target and orders. A member that was
     * recorded with a vehicle must get its vehicle back; it is never deployed on foot instead.
     */
    private static Restored restore(ServerLevel level, UUID owner,
                                    HeadquartersReserveData.Member member) {
        Entity entity = restoreEntity(level, member.soldier());
        if (!(entity instanceof PlayerOwnedNpcEntity npc) || !npc.m_6084_()) {
            return null;
        }
        npc.m_20084_(member.id());
        npc.setOwner(owner);
        npc.m_21530_();
        npc.setFollowTarget(null);
        HeadquartersOrders.stop(npc);
        Entity vehicle = member.hasVehicle() ? restoreEntity(level, member.vehicle()) : null;
        if (member.hasVehicle() && (vehicle == null || !vehicle.m_6084_())) {
            return null;
        }
        if (vehicle != null && !npc.m_7998_(vehicle, true)) {
            return null;
        }
        if (!typeKey(npc).equals(member.type())) {
            npc.m_8127_();
            return null;
        }
        if ((HeadquartersOrders.mobility(npc) == 3
                && !(vehicle instanceof BomberEntity)) || npc.isLogicalDragonRider()) {
            npc.m_8127_();
            return null;
        }
        // Mounted only to validate the type key; the pair is re-mounted once both are in the world.
        npc.m_8127_();
        return new Restored(npc, vehicle);
    }

    /**
     * Creates the entity from the stored registry id and loads a cleaned copy of the snapshot, so
     * the stored card is not changed. Pos is removed because findPlacement sets the position
     * later, and velocity is zeroed. An unknown id or a failed creation returns null.
     */
    private static Entity restoreEntity(ServerLevel level, CompoundTag saved) {
        ResourceLocation key = ResourceLocation.m_135820_(saved.m_128461_(TYPE));
        if (key == null) return null;
        Entity entity = BuiltInRegistries.f_256780_.m_6612_(key)
                .map(type -> type.m_20615_(level)).orElse(null);
        if (entity == null) return null;
        CompoundTag tag = saved.m_6426_();
        sanitize(tag);
        tag.m_128473_("Pos");
        entity.m_20258_(tag);
        entity.m_20256_(Vec3.f_82478_);
        return entity;
    }

    /**
     * Searches square rings of growing radius around the wanted slot: up to 8 for bombers, 3
     * otherwise. Only perimeter cells are tried, so radius 2 visits 25 - 9 = 16 cells. For each
     * loaded cell inside the area, a deck is tried first, then supports near the wanted height,
     * then the heightmap surface.
     */
    private static Vec3 findPlacement(ServerLevel level, BlockPos hq, Restored pair, Vec3 wanted,
                                      float yaw, List<AABB> occupied) {
        int searchRadius = pair.mover() instanceof BomberEntity ? 8 : 3;
        for (int radius = 0; radius <= searchRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    Vec3 at = wanted.m_82520_(dx, 0.0D, dz);
                    if (!HeadquartersDeployment.contains(level, hq, at)) {
                        continue;
                    }
                    if (!level.m_46805_(BlockPos.m_274446_(at))) {
                        continue;
                    }
                    Vec3 deckCandidate = placeOnAircraftDeck(level, hq, pair, at, yaw, occupied);
                    if (deckCandidate != null) {
                        return deckCandidate;
                    }
                    int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_));
                    // Support floors alternate below and above the slot. With a wanted y of 64.3
                    // the floors tried are 63, 62, 64, 61, 65, and so on, down to 54 and up to 71.
                    // After that the block under the heightmap top is tried.
                    for (int distance = 0; distance <= 8; distance++) {
                        Vec3 candidate = placeAtSupport(level, hq, pair, at,
                                (int) Math.floor(at.f_82480_) - 1 - distance, yaw, occupied);
                        if (candidate != null) {
                            return candidate;
                        }
                        if (distance > 0) {
                            candidate = placeAtSupport(level, hq, pair, at,
                                    (int) Math.floor(at.f_82480_) - 1 + distance, yaw, occupied);
                            if (candidate != null) {
                                return candidate;
                            }
                        }
                    }
                    Vec3 candidate = placeAtSupport(level, hq, pair, at, top - 1, yaw, occupied);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Applies to bombers only. It locates the deck under the clicked point and probes along the
     * deck's axis, at up to 28 blocks each way, for points on the same ship. At each point it
     * tries the requested yaw, the deck yaw, the deck yaw reversed and both perpendiculars. The
     * mover is moved on every attempt, so a failed search leaves it at the last pose tried.
     */
    private static Vec3 placeOnAircraftDeck(ServerLevel level, BlockPos hq, Restored pair,
                                            Vec3 at, float requestedYaw, List<AABB> occupied) {
        if (!(pair.mover() instanceof BomberEntity)) return null;
        net.lanriren.ancientwarfare.worldwar.compat.AircraftDeckPoint clicked =
                net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat
                        .topAircraftDeck(level, at.f_82479_, at.f_82481_).orElse(null);
        if (clicked == null) return null;
        float deckYaw = net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat
                .aircraftDeckYawToWorld(level, clicked, 0.0F);
        // With yaw 0 the forward vector is (0, 1), pointing toward +z. A deck yaw of 90 gives
        // roughly (-1, 0).
        double forwardX = -Math.sin(Math.toRadians(deckYaw));
        double forwardZ = Math.cos(Math.toRadians(deckYaw));
        // Probe along the deck axis, then try several headings at each deck point.
        for (double offset : new double[]{0.0D, 6.0D, -6.0D, 12.0D, -12.0D,
                18.0D, -18.0D, 24.0D, -24.0D, 28.0D, -28.0D}) {
            net.lanriren.ancientwarfare.worldwar.compat.AircraftDeckPoint deck =
                    net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat
                            .topAircraftDeck(level, at.f_82479_ + forwardX * offset,
                                    at.f_82481_ + forwardZ * offset).orElse(null);
            if (deck == null || deck.shipId() != clicked.shipId()) continue;
            for (float yaw : new float[]{requestedYaw, deckYaw, deckYaw + 180.0F,
                    deckYaw + 90.0F, deckYaw - 90.0F}) {
                if (!Float.isFinite(yaw)) continue;
                Vec3 point = deck.worldPos();
                Entity mover = pair.mover();
                mover.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, yaw, 0.0F);
                mover.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
                double headroom = Math.max(mover.m_20206_(),
                        mover.m_6048_() + pair.npc().m_6049_()
                                + pair.npc().m_20206_());
                AABB box = new AABB(mover.m_20191_().f_82288_, point.f_82480_ + 0.02D,
                        mover.m_20191_().f_82290_, mover.m_20191_().f_82291_,
                        point.f_82480_ + headroom, mover.m_20191_().f_82293_)
                        .m_82377_(0.05D, 0.0D, 0.05D);
                // The box runs from just above the deck surface up to the headroom needed by the
                // vehicle, or by the seated soldier stacked on it, whichever is taller. It must
                // pass the area, level, chunk-load, occupied-slot and entity checks. The airframe
                // clearance test follows.
                if (!HeadquartersDeployment.contains(level, hq, box)
                        || !level.m_6857_().m_61935_(box)
                        || !allChunksLoaded(level, box)
                        || occupied.stream().anyMatch(box::m_82381_)
                        || !level.m_6249_(mover, box, entity ->
                            !entity.m_5833_() && entity.m_6087_()).isEmpty()) continue;
                BomberEntity aircraft = (BomberEntity) pair.mover();
                if (!net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat.isAircraftDeckClear(
                        level, deck, aircraft.airframeHalfWidth() * 2.0D,
                        aircraft.airframeHeight(), aircraft.airframeHalfLength() * 2.0D, yaw)) continue;
                pair.npc().m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, yaw, 0.0F);
                return point;
            }
        }
        return null;
    }

    /**
     * Rejects floors outside the level's height bounds. The support block must pass the state
     * check and have a non-empty collision shape. The standing height is the floor plus the
     * shape's top, so a full block at 63 gives y 64. The box must be free of blocks, colliding
     * entities and earlier slots. Bombers also need a runway for the yaw.
     */
    private static Vec3 placeAtSupport(ServerLevel level, BlockPos hq, Restored pair, Vec3 at, int floor,
                                       float yaw, List<AABB> occupied) {
        if (floor < level.m_141937_() || floor >= level.m_151558_() - 1) return null;
        Entity mover = pair.mover();
        BlockPos support = BlockPos.m_274561_(at.f_82479_, floor, at.f_82481_);
        BlockState state = level.m_8055_(support);
        if (!state.m_60819_().m_76178_()) return null;
        VoxelShape shape = state.m_60812_(level, support);
        if (shape.m_83281_()) return null;
        double y = floor + shape.m_83297_(Direction.Axis.Y);
        Vec3 candidate = new Vec3(at.f_82479_, y, at.f_82481_);
        mover.m_7678_(at.f_82479_, y, at.f_82481_, yaw, 0.0F);
        mover.m_6034_(at.f_82479_, y, at.f_82481_);
        double headroom = pair.vehicle() == null
                ? mover.m_20206_()
                : Math.max(mover.m_20206_(), mover.m_6048_()
                + pair.npc().m_6049_() + pair.npc().m_20206_());
        AABB box = new AABB(mover.m_20191_().f_82288_, y + 0.02D, mover.m_20191_().f_82290_,
                mover.m_20191_().f_82291_, y + headroom, mover.m_20191_().f_82293_)
                .m_82377_(0.05D, 0.0D, 0.05D);
        if (!HeadquartersDeployment.contains(level, hq, box)
                || !level.m_6857_().m_61935_(box)
                || !allChunksLoaded(level, box)
                || level.m_46855_(box)
                || level.m_186434_(mover, box).iterator().hasNext()
                || occupied.stream().anyMatch(box::m_82381_)
                || !level.m_6249_(mover, box, entity ->
                !entity.m_5833_() && entity.m_6087_()).isEmpty()) {
            return null;
        }
        if (mover instanceof BomberEntity bomber && !bomber.hasDeploymentRunway(yaw)) return null;
        pair.npc().m_7678_(at.f_82479_, y, at.f_82481_, yaw, 0.0F);
        return candidate;
    }

    /**
     * Chunk coordinates are found by flooring before the shift. For x = -0.5 the floor is -1,
     * giving chunk -1, whereas truncating would wrongly give chunk 0.
     */
    private static boolean allChunksLoaded(ServerLevel level, AABB box) {
        int minX = (int) Math.floor(box.f_82288_) >> 4;
        int maxX = (int) Math.floor(box.f_82291_) >> 4;
        int minZ = (int) Math.floor(box.f_82290_) >> 4;
        int maxZ = (int) Math.floor(box.f_82293_) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.m_7232_(x, z)) return false;
            }
        }
        return true;
    }

    /**
     * The vehicle is added before the soldier, and a failed soldier add removes the vehicle again.
     * Siege weapons are mounted through beginOperation and linked to operator soldiers; any other
     * vehicle is ridden directly. A failed mount rolls back both entities.
     */
    private static boolean addToWorld(ServerLevel level, Restored pair) {
        if (pair.vehicle() != null && !level.m_7967_(pair.vehicle())) return false;
        if (!level.m_7967_(pair.npc())) {
            rollback(pair);
            return false;
        }
        if (pair.vehicle() != null) {
            boolean mounted = pair.vehicle() instanceof SiegeWeaponControl weapon
                    ? weapon.beginOperation(pair.npc())
                    : pair.npc().m_7998_(pair.vehicle(), true);
            if (!mounted) {
                rollback(pair); return false;
            }
            if (pair.vehicle() instanceof SiegeWeaponControl weapon
                    && pair.npc() instanceof WeaponOperatorNpcEntity operator) {
                operator.setSiegeWeapon(weapon);
            }
        }
        return true;
    }

    /**
     * Dismounts and discards both entities without drops. It is used only for entities from this
     * call.
     */
    private static void rollback(Restored pair) {
        pair.npc().m_8127_();
        removeWithoutDrops(pair.npc());
        if (pair.vehicle() != null) {
            removeWithoutDrops(pair.vehicle());
        }
    }

    // This removal reason discards the entity without death handling or drops.
    private static void removeWithoutDrops(Entity entity) {
        entity.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
    }

    /**
     * Checks every level on the server, so a UUID alive in another dimension also counts as a
     * conflict.
     */
    private static Entity findEntity(ServerLevel preferredLevel, UUID id) {
        for (ServerLevel world : preferredLevel.m_7654_().m_129785_()) {
            Entity entity = world.m_8791_(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The headquarters block centre is converted to world coordinates through the ship-aware
     * compat call. Only the horizontal squared distance is compared, so height is ignored and a
     * non-finite offset fails.
     */
    private static boolean withinRange(ServerLevel level, Vec3 position, BlockPos hq) {
        Vec3 world = WorldWarVsCompat.shipAwareBlockPosition(level, hq, Vec3.m_82512_(hq));
        double x = position.f_82479_ - world.f_82479_;
        double z = position.f_82481_ - world.f_82481_;
        return Double.isFinite(x) && Double.isFinite(z)
                && x * x + z * z <= 4194304.0D;
    }


    /**
     * Built from the registry id and subtype. A soldier on a bomber also gets the aircraft kind,
     * and one on any other vehicle gets "vehicle". A soldier on foot gets the base key only.
     */
    private static String typeKey(PlayerOwnedNpcEntity npc) {
        String base = BuiltInRegistries.f_256780_.m_7981_(npc.m_6095_()) + "|"
                + npc.getNpcSubtype();
        Entity vehicle = npc.m_20202_();
        if (vehicle instanceof BomberEntity aircraft) {
            return base + "|" + aircraft.getAircraftKind();
        }
        if (vehicle != null) {
            return base + "|vehicle";
        }
        return base;
    }

    private static Result failed(UUID id, String message) {
        return new Result(id, false, message);
    }

    /**
     * Increments the count for a reason, starting at 1 the first time it appears.
     */
    private static void count(Map<String, Integer> reasons, String reason) {
        reasons.merge(reason, 1, Integer::sum);
    }

    // Soldiers held in a reserve must not reappear from saved chunks.
    @SubscribeEvent
    public static void onEntityLoad(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are checked. deployReserve adds rebuilt soldiers
        // directly, not from disk, and removes them from the card as each one deploys.
        if (event.loadedFromDisk() && event.getLevel() instanceof ServerLevel level
                && HeadquartersReserveData.get(level).holdsEntity(event.getEntity().m_20148_())) {
            event.setCanceled(true);
        }
    }
}
