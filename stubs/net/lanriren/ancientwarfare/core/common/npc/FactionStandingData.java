// Replacement for the required mod ancientwarfare (core): FactionStandingData, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.common.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Each player's standing with each faction, kept as level saved data. Unset standings are the faction default. */
public final class FactionStandingData extends SavedData {
    private static final String NAME = "ancientwarfare_faction_standings";
    private final Map<UUID, Map<String, Integer>> standings = new HashMap<>();

    public static FactionStandingData get(ServerLevel level) {
        return level.m_8895_().m_164861_(FactionStandingData::load, FactionStandingData::new, NAME);
    }

    public int getStanding(UUID player, String faction) {
        Integer stored = standings.getOrDefault(player, Map.of()).get(faction);
        if (stored != null) return stored;
        FactionRegistry.Faction known = FactionRegistry.get(faction);
        return known == null ? 0 : known.defaultStanding();
    }

    public void setStanding(UUID player, String faction, int standing) {
        standings.computeIfAbsent(player, id -> new HashMap<>()).put(faction, standing);
        m_77762_();
    }

    private static FactionStandingData load(CompoundTag tag) {
        FactionStandingData data = new FactionStandingData();
        for (String player : tag.m_128431_()) {
            CompoundTag entry = tag.m_128469_(player);
            Map<String, Integer> map = data.standings.computeIfAbsent(UUID.fromString(player), id -> new HashMap<>());
            for (String faction : entry.m_128431_()) map.put(faction, entry.m_128451_(faction));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        standings.forEach((player, map) -> {
            CompoundTag entry = new CompoundTag();
            map.forEach(entry::m_128405_);
            tag.m_128365_(player.toString(), entry);
        });
        return tag;
    }
}
