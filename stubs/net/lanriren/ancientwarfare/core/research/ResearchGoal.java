// Replacement for the required mod ancientwarfare (core): ResearchGoal, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.research;

import java.util.List;
import java.util.Set;

import net.lanriren.ancientwarfare.core.common.research.ResearchResource;

/** A research goal: id, display name, research time in ticks, prerequisite goal ids and the resources it uses. */
public record ResearchGoal(String id, String name, int time, Set<String> prerequisites, List<ResearchResource> resources) {
    public ResearchGoal {
        prerequisites = Set.copyOf(prerequisites);
        resources = List.copyOf(resources);
    }
}
