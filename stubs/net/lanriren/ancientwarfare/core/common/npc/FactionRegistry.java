// Replacement for the required mod ancientwarfare (core): FactionRegistry, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.common.npc;

import java.util.Locale;
import java.util.Map;

/** The core's factions and the standing a player starts with towards each. */
public final class FactionRegistry {
    public record Faction(int defaultStanding) {}

    private static final Map<String, Faction> FACTIONS = Map.of(
            "nogg", new Faction(50),
            "shakayana", new Faction(0),
            "empire", new Faction(-50));

    private FactionRegistry() {}

    /** The named faction, or null when there is none by that name. */
    public static Faction get(String name) {
        return name == null ? null : FACTIONS.get(name.toLowerCase(Locale.ROOT));
    }
}
