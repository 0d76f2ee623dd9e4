// Replacement for the required mod ancientwarfare (core): NpcTargetWhitelist, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.common.npc;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Entity ids the server declares friendly; read live by NpcTargeting on every query. */
public final class NpcTargetWhitelist {
    private static volatile Set<ResourceLocation> ids = Set.of();

    private NpcTargetWhitelist() {}

    public static Set<ResourceLocation> snapshot() {
        return ids;
    }

    /** Ids are trimmed and lower-cased; unparsable entries are dropped, unregistered ids are kept. */
    public static void replace(List<String> entries) {
        Set<ResourceLocation> parsed = new LinkedHashSet<>();
        for (String entry : entries) {
            if (entry == null || entry.isBlank()) continue;
            ResourceLocation id = ResourceLocation.m_135820_(entry.trim().toLowerCase(Locale.ROOT));
            if (id != null) parsed.add(id);
        }
        ids = Set.copyOf(parsed);
    }

    static boolean contains(ResourceLocation id) {
        return id != null && ids.contains(id);
    }
}
