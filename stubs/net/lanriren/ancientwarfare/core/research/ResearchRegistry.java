// Replacement for the required mod ancientwarfare (core): ResearchRegistry, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.research;

import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Every registered research goal by id; an id can be registered once. */
public final class ResearchRegistry {
    private static final Map<String, ResearchGoal> GOALS = new LinkedHashMap<>();

    private ResearchRegistry() {}

    public static synchronized void register(ResearchGoal goal) {
        if (GOALS.putIfAbsent(goal.id(), goal) != null) throw new IllegalStateException("Research goal already registered: " + goal.id());
    }

    public static synchronized Optional<ResearchGoal> get(String id) {
        return Optional.ofNullable(GOALS.get(id));
    }

    public static synchronized Collection<ResearchGoal> all() {
        return List.copyOf(GOALS.values());
    }
}
