// Replacement for the required mod ancientwarfare (core): ResearchResource, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.common.research;

/** An item a research goal consumes: its registry id and how many. */
public record ResearchResource(String itemId, int count) {
    public ResearchResource {
        if (itemId == null || itemId.isBlank() || count <= 0) throw new IllegalArgumentException("Bad research resource " + itemId + " x" + count);
    }
}
