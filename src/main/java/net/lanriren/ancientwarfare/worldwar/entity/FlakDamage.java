/*
 * Static helpers for flak damage against entities and blocks. damageSphere searches a box around
 * the source and filters candidates with canAffect. It then checks the true box-to-sphere distance
 * and line of sight through visible and clearLine, and in cumulative mode claims a per-tick hit
 * slot in CLOUD_HITS before applying damage. destroyBlocks gathers solid blocks in the sphere plus
 * ship blocks from WorldWarVsCompat, sorts them nearest first, caps the count and breaks them.
 * Context holds owner and gun identity plus the excluded UUID set, and carries them through NBT
 * and spawn data.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.compat.ShipBlastBlock;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

/** Helpers for flak: sphere damage against entities and block destruction. */
final class FlakDamage {
    /**
     * Holds one CloudHits per Level; WeakHashMap keys let a level's entry go once nothing else
     * references that Level.
     */
    private static final Map<Level, CloudHits> CLOUD_HITS = new WeakHashMap<>();

    /**
     * Rejects the source itself, items, experience orbs, projectiles, other clouds, excluded UUIDs
     * and soldiers protected by an enclosed vehicle. If the gun resolves, it also rejects the gun
     * and any candidate for which gun.m_20367_ is true; if it does not resolve, only the earlier
     * checks apply.
     */
    static boolean canAffect(Entity candidate, Entity source, Context context) {
        if (candidate == source || !candidate.m_6084_() || candidate.m_5833_() || !candidate.m_271807_()
                || candidate instanceof ItemEntity || candidate instanceof ExperienceOrb
                || candidate instanceof Projectile || candidate instanceof FlakCloudEntity
                || context.excluded.contains(candidate.m_20148_())) return false;
        if (candidate instanceof ArmySoldierEntity soldier && soldier.isProtectedByEnclosedVehicle()) return false;
        Entity gun = context.gun(source.m_9236_());
        return gun == null || (candidate != gun && !gun.m_20367_(candidate));
    }

    static boolean isAirborne(Entity candidate) {
        // Judges a ridden entity by its root vehicle, so a rider counts as airborne exactly when
        // its mount does.
        Entity body = candidate.m_20159_() ? candidate.m_20201_() : candidate;
        if (body.m_20096_() || body.m_20072_()) return false;
        if (body instanceof LivingEntity) return true;
        AABB box = body.m_20191_();
        // The probe reaches 0.15 below the box bottom and is inset 0.01 at the sides, so blocks
        // merely beside the body do not count as support; the body is airborne only if nothing
        // collides with the probe.
        AABB support = new AABB(box.f_82288_ + 0.01D, box.f_82289_ - 0.15D, box.f_82290_ + 0.01D,
                box.f_82291_ - 0.01D, box.f_82289_ + 0.01D, box.f_82293_ - 0.01D);
        return !body.m_9236_().m_186434_(body, support).iterator().hasNext();
    }

    /**
     * Clamps each coordinate into the box; e.g. box 0..1 on every axis and origin (3, 0.5, -2)
     * give (1, 0.5, 0), a squared distance of 4 + 0 + 4 = 8.
     */
    static Vec3 closestPoint(AABB box, Vec3 origin) {
        return new Vec3(Mth.m_14008_(origin.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(origin.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(origin.f_82481_, box.f_82290_, box.f_82293_));
    }

    static double distanceSquared(AABB box, Vec3 origin) { return closestPoint(box, origin).m_82557_(origin); }

    /**
     * An origin inside the box is always visible. Otherwise it tries up to three sight lines: to
     * the nearest point, to the box centre, and for living targets to m_146892_, accepting the
     * first clear one.
     */
    static boolean visible(Entity source, Vec3 origin, Entity target) {
        AABB box = target.m_20191_();
        if (box.m_82390_(origin)) return true;
        Vec3 closest = closestPoint(box, origin);
        if (clearLine(source, origin, closest)) return true;
        if (clearLine(source, origin, box.m_82399_())) return true;
        return target instanceof LivingEntity && clearLine(source, origin, target.m_146892_());
    }

    private static boolean clearLine(Entity source, Vec3 start, Vec3 end) {
        // Only block collision shapes stop the ray and fluids are ignored, so water does not
        // shield a target.
        return source.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, source)).m_6662_() == HitResult.Type.MISS;
    }

    static void damageSphere(Entity source, Context context, double radius, float damage, boolean cumulative) {
        // Only runs on a ServerLevel, and zero or negative damage does nothing.
        if (!(source.m_9236_() instanceof ServerLevel level) || damage <= 0.0F) return;
        Vec3 origin = source.m_20182_();
        AABB searchBox = new AABB(origin, origin).m_82400_(radius);
        Entity causeEntity = context.owner(level);
        for (Entity target : level.m_6249_(source, searchBox, candidate -> canAffect(candidate, source, context))) {
            // Uses the nearest point of the target's box, so a large entity is hit if any part
            // lies within the radius. The hit slot is claimed last, so a target out of range or
            // out of sight uses up no slot.
            if (!(distanceSquared(target.m_20191_(), origin) > radius * radius)
                    && visible(source, origin, target)
                    && (!cumulative || claimCloudHit(level, target.m_20148_(),
                    context.gunUuid != null ? context.gunUuid : context.ownerUuid != null
                    ? context.ownerUuid : source.m_20148_()))) {
                target.f_19802_ = 0;
                // causeEntity is null when the owner cannot be resolved.
                target.m_6469_(source.m_269291_().m_269036_(source, causeEntity), damage);
            }
        }
    }

    static void destroyBlocks(Entity source, Vec3 origin, double radius, boolean dropBlocks, int maxBlocks) {
        // A non-finite squared length of origin means some coordinate is NaN or infinite, or the
        // values overflow, and the call does nothing.
        if (!(source.m_9236_() instanceof ServerLevel level) || !Double.isFinite(radius)
                || radius <= 0.0D || !Double.isFinite(origin.m_82556_())) return;
        // Floors give an inclusive block range, e.g. x 10.5 with radius 2 scans blocks 8 through
        // 12.
        int minX = Mth.m_14107_(origin.f_82479_ - radius);
        int maxX = Mth.m_14107_(origin.f_82479_ + radius);
        int minY = Mth.m_14107_(origin.f_82480_ - radius);
        int maxY = Mth.m_14107_(origin.f_82480_ + radius);
        int minZ = Mth.m_14107_(origin.f_82481_ - radius);
        int maxZ = Mth.m_14107_(origin.f_82481_ + radius);
        double radiusSquared = radius * radius;
        Map<BlockPos, Double> candidates = new HashMap<>();
        for (BlockPos pos : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            // Skips positions outside the range from m_141937_ up to m_151558_, and any whose
            // chunk lookup returns null.
            if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) continue;
            LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (chunk == null) continue;
            BlockState state = chunk.m_8055_(pos);
            // Skips states where m_60795_ is true or m_60800_ is negative.
            if (state.m_60795_() || state.m_60800_(level, pos) < 0.0F) continue;
            // Distance from the origin to the nearest point of the block's cube.
            double dx = Mth.m_14008_(origin.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0D) - origin.f_82479_;
            double dy = Mth.m_14008_(origin.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0D) - origin.f_82480_;
            double dz = Mth.m_14008_(origin.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0D) - origin.f_82481_;
            // For origin (10.5, 64.5, 10.5) and block (12, 64, 10), dx = 1.5 and dy = dz = 0,
            // giving 2.25.
            double distSquared = dx * dx + dy * dy + dz * dz;
            // Liquid blocks are never destroyed, even inside the radius.
            if (distSquared > radiusSquared || state.m_60734_() instanceof LiquidBlock) continue;
            candidates.put(pos.m_7949_(), distSquared);
        }
        for (ShipBlastBlock shipBlock : WorldWarVsCompat.shipBlastBlocks(level, origin, radius)) {
            // Where a ship block shares a position with a world block, the smaller squared
            // distance is kept.
            candidates.merge(shipBlock.pos(), shipBlock.distanceSquared(), Math::min);
        }
        List<Map.Entry<BlockPos, Double>> ordered = new ArrayList<>(candidates.entrySet());
        // Nearest blocks come first, and ties are ordered by m_121878_ of the position, so equal
        // distances always break the same way.
        ordered.sort(Map.Entry.<BlockPos, Double>comparingByValue()
                .thenComparing(entry -> entry.getKey().m_121878_()));
        // A maxBlocks of zero or less means no cap; e.g. 500 candidates with maxBlocks 200 keeps
        // only the 200 nearest.
        if (maxBlocks > 0 && ordered.size() > maxBlocks) ordered.subList(maxBlocks, ordered.size()).clear();
        for (Map.Entry<BlockPos, Double> entry : ordered) {
            BlockPos pos = entry.getKey();
            level.m_46953_(pos, dropBlocks, source);
        }
    }

    /** Allows each gun's clouds to hit a given target at most once per game tick. */
    private static boolean claimCloudHit(Level level, UUID target, UUID gun) {
        // The record is cleared whenever the level's game time changes, and add returns true only
        // for the first (target, gun) pair of that tick. With two overlapping clouds from one gun,
        // only the first hits target A in tick 100, while a cloud from another gun still can.
        CloudHits hits = CLOUD_HITS.computeIfAbsent(level, ignored -> new CloudHits());
        long tick = level.m_46467_();
        if (hits.tick != tick) {
            hits.tick = tick;
            hits.targets.clear();
        }
        return hits.targets.computeIfAbsent(target, ignored -> new HashSet<>()).add(gun);
    }

    private static final class CloudHits {
        /**
         * Long.MIN_VALUE makes the first call on a level always take the clearing branch.
         */
        long tick = Long.MIN_VALUE;
        /**
         * Maps a target UUID to the gun keys that have already hit it this tick.
         */
        final Map<UUID, Set<UUID>> targets = new HashMap<>();
    }

    /**
     * Each identity is held as a UUID and a numeric id; resolve tries the id first and falls back
     * to the UUID. excluded lists UUIDs that canAffect always rejects.
     */
    static final class Context {
        @Nullable UUID ownerUuid;
        @Nullable UUID gunUuid;
        /**
         * -1 means there is no id to try.
         */
        private int ownerId = -1;
        private int gunId = -1;
        final Set<UUID> excluded = new HashSet<>();

        void setOwner(@Nullable Entity owner) {
            // A null owner leaves any earlier owner state unchanged.
            if (owner == null) return;
            ownerUuid = owner.m_20148_();
            ownerId = owner.m_19879_();
            excluded.add(ownerUuid);
        }

        void setGun(@Nullable Entity gun) {
            // A null gun clears the gun fields but leaves UUIDs added to excluded by an earlier
            // call.
            gunUuid = gun == null ? null : gun.m_20148_();
            gunId = gun == null ? -1 : gun.m_19879_();
            if (gun != null) {
                excluded.add(gunUuid);
                // Also excludes each entity returned by gun.m_146897_().
                gun.m_146897_().forEach(entity -> excluded.add(entity.m_20148_()));
            }
        }

        @Nullable Entity owner(Level level) { return resolve(level, ownerId, ownerUuid); }
        @Nullable Entity gun(Level level) { return resolve(level, gunId, gunUuid); }

        @Nullable
        private static Entity resolve(Level level, int id, @Nullable UUID uuid) {
            // The id lookup is accepted only when no UUID is known or the UUIDs match. If the id
            // now belongs to another entity, the lookup falls back to the UUID, which only works
            // on a ServerLevel; on a client the result is then null.
            Entity cached = id < 0 ? null : level.m_6815_(id);
            if (cached != null && (uuid == null || uuid.equals(cached.m_20148_()))) return cached;
            return uuid != null && level instanceof ServerLevel server ? server.m_8791_(uuid) : null;
        }

        /**
         * The copy gets its own excluded set, so later changes to either context do not reach the
         * other.
         */
        Context copy() {
            Context result = new Context();
            result.ownerUuid = ownerUuid;
            result.ownerId = ownerId;
            result.gunUuid = gunUuid;
            result.gunId = gunId;
            result.excluded.addAll(excluded);
            return result;
        }

        /**
         * Numeric ids are not saved; load resets them to -1, so after a reload resolve goes by
         * UUID alone.
         */
        void save(CompoundTag tag) {
            if (ownerUuid != null) tag.m_128362_("FlakOwner", ownerUuid);
            if (gunUuid != null) tag.m_128362_("FlakGun", gunUuid);
            ListTag list = new ListTag();
            for (UUID uuid : excluded) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("Entity", uuid);
                list.add(entry);
            }
            tag.m_128365_("FlakExcluded", list);
        }

        void load(CompoundTag tag) {
            ownerUuid = tag.m_128403_("FlakOwner") ? tag.m_128342_("FlakOwner") : null;
            gunUuid = tag.m_128403_("FlakGun") ? tag.m_128342_("FlakGun") : null;
            ownerId = gunId = -1;
            excluded.clear();
            ListTag list = tag.m_128437_("FlakExcluded", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // List entries without an Entity key are skipped.
                if (entry.m_128403_("Entity")) excluded.add(entry.m_128342_("Entity"));
            }
            // Owner and gun are excluded again even if the saved list lacked them.
            if (ownerUuid != null) excluded.add(ownerUuid);
            if (gunUuid != null) excluded.add(gunUuid);
        }

        void writeSpawn(FriendlyByteBuf buffer) {
            // Ids are sent because resolve can look up by UUID only on a ServerLevel, so clients
            // need the id. readSpawn reads the fields in this exact order.
            buffer.writeInt(ownerId);
            buffer.writeInt(gunId);
            buffer.writeBoolean(ownerUuid != null);
            if (ownerUuid != null) buffer.m_130077_(ownerUuid);
            buffer.writeBoolean(gunUuid != null);
            if (gunUuid != null) buffer.m_130077_(gunUuid);
            buffer.m_130130_(excluded.size());
            excluded.forEach(buffer::m_130077_);
        }

        void readSpawn(FriendlyByteBuf buffer) {
            ownerId = buffer.readInt();
            gunId = buffer.readInt();
            ownerUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
            gunUuid = buffer.readBoolean() ? buffer.m_130259_() : null;
            excluded.clear();
            int count = buffer.m_130242_();
            // A count outside 0..1024 aborts the read with an exception instead of reading that
            // many UUIDs.
            if (count < 0 || count > 1024) throw new IllegalArgumentException("Invalid flak passenger count");
            for (int i = 0; i < count; i++) excluded.add(buffer.m_130259_());
        }
    }

    /**
     * Only static helpers are used, so no instance is ever created.
     */
    private FlakDamage() {}
}
