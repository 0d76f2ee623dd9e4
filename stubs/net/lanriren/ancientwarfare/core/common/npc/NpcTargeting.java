// Replacement for the required mod ancientwarfare (core): NpcTargeting, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.common.npc;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.lanriren.ancientwarfare.core.entity.NpcBaseEntity;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;

/** Shared rules for whom NPCs may harm and whom they attack on their own. */
public final class NpcTargeting {
    public enum Disposition { HOSTILE, NEUTRAL, FRIENDLY }

    public static final TagKey<EntityType<?>> FRIENDLY = tag("npc_friendly");
    public static final TagKey<EntityType<?>> NEUTRAL = tag("npc_neutral");
    public static final TagKey<EntityType<?>> HOSTILE = tag("npc_hostile");

    static {
        // The core's tag data: the vanilla creatures it classifies (those not listed fall back to the namespace rule).
        HOSTILE.add(EntityType.f_20501_).add(EntityType.f_20513_);
        NEUTRAL.add(EntityType.f_20499_);
    }

    private NpcTargeting() {}

    private static TagKey<EntityType<?>> tag(String path) {
        return TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("ancientwarfare", path));
    }

    /** Whether attacker may damage target at all: never itself, its owner, same-owner NPCs or protected allies. */
    public static boolean canHarm(LivingEntity attacker, Entity target) {
        if (attacker == null || target == null || attacker == target || !target.m_6084_()) return false;
        if (isProtectedAlly(attacker, target)) return false;
        Optional<UUID> owner = ownerOf(attacker);
        if (owner.isPresent()) {
            if (target instanceof Player player && owner.get().equals(player.m_20148_())) return false;
            if (target instanceof PlayerOwnedNpcEntity npc && npc.getOwner().equals(owner)) return false;
        }
        return true;
    }

    /** True only for a HOSTILE disposition; never NPCs, faction members, armor stands or allies. */
    public static boolean isAutomaticHostile(LivingEntity observer, LivingEntity target) {
        if (target == null || target instanceof NpcFactionAccess || target instanceof NpcBaseEntity
                || target instanceof ArmorStand) return false;
        return canHarm(observer, target) && disposition(target) == Disposition.HOSTILE;
    }

    /** A tamed animal whose owner is the observer's owner (or the observer itself). */
    public static boolean isProtectedAlly(LivingEntity observer, Entity target) {
        if (!(target instanceof TamableAnimal pet) || !pet.m_21824_() || pet.m_21805_() == null) return false;
        return ownerOf(observer).map(pet.m_21805_()::equals).orElse(false);
    }

    /** Whitelist first, then the FRIENDLY, NEUTRAL and HOSTILE tags, then the namespace (minecraft neutral, others hostile). */
    public static Disposition disposition(Entity entity) {
        EntityType<?> type = entity.m_6095_();
        ResourceLocation id = EntityType.m_20613_(type);
        if (NpcTargetWhitelist.contains(id)) return Disposition.FRIENDLY;
        if (type.m_204039_(FRIENDLY)) return Disposition.FRIENDLY;
        if (type.m_204039_(NEUTRAL)) return Disposition.NEUTRAL;
        if (type.m_204039_(HOSTILE)) return Disposition.HOSTILE;
        return id == null || "minecraft".equals(id.m_135827_()) ? Disposition.NEUTRAL : Disposition.HOSTILE;
    }

    private static Optional<UUID> ownerOf(LivingEntity entity) {
        if (entity instanceof PlayerOwnedNpcEntity npc) return npc.getOwner();
        if (entity instanceof Player player) return Optional.of(player.m_20148_());
        if (entity instanceof TamableAnimal pet && pet.m_21824_()) return Optional.ofNullable(pet.m_21805_());
        return Optional.empty();
    }
}
