// Replacement for the required mod ancientwarfare (core): FactionNpcEntity, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.entity;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.core.common.npc.FactionRegistry;
import net.lanriren.ancientwarfare.core.common.npc.FactionStandingData;

/** An NPC of a faction: hostile to a player, and to that player's NPCs, whose standing with the faction is negative. */
public abstract class FactionNpcEntity extends NpcBaseEntity {
    protected FactionNpcEntity(EntityType<? extends FactionNpcEntity> type, Level level) {
        super(type, level);
    }

    public abstract String getFactionName();

    public boolean isHostileTowards(LivingEntity other) {
        UUID player = other instanceof Player p ? p.m_20148_()
                : other instanceof PlayerOwnedNpcEntity npc ? npc.getOwner().orElse(null) : null;
        if (player == null) return false;
        String faction = getFactionName();
        int standing;
        if (this.m_9236_() instanceof ServerLevel level) standing = FactionStandingData.get(level).getStanding(player, faction);
        else {
            FactionRegistry.Faction known = FactionRegistry.get(faction);
            standing = known == null ? 0 : known.defaultStanding();
        }
        return standing < 0;
    }

    /** Besides whoever hurt it, the nearest player or owned NPC within 16 blocks it is hostile towards. */
    @Override
    protected LivingEntity findTarget() {
        LivingEntity attacker = super.findTarget();
        if (attacker != null) return attacker;
        return this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(16.0D),
                        candidate -> candidate != this && candidate.m_6084_() && isHostileTowards(candidate)
                                && !(candidate instanceof Player player && (player.m_7500_() || player.m_5833_())))
                .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
    }
}
