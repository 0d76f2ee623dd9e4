// Stand-in for Minecraft (host): GoalSelector, only the members the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Runs goals by priority: each tick, running goals that can't continue (or lost a flag) stop; then each
 * goal that can start takes its flags from lower-priority (higher number) interruptable holders; running goals tick.
 */
public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean m_8036_() { return false; }
    }) {
        @Override public boolean m_7620_() { return false; }
    };

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    /**
     * Nothing here ever adds to this set, so it stays empty; Minecraft's selector has methods to
     * disable and re-enable flags.
     */
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {}

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** removeAllGoals(filter) */
    public void m_262460_(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> {
            if (!filter.test(w.m_26015_())) return false;
            if (w.m_7620_()) w.m_8041_();
            lockedFlags.values().removeIf(held -> held == w);
            return true;
        });
    }

    /** removeGoal */
    public void m_25363_(Goal goal) {
        m_262460_(g -> g == goal);
    }

    private boolean flagsFree(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            if (disabledFlags.contains(flag)) return false;
            WrappedGoal holder = lockedFlags.getOrDefault(flag, NO_GOAL);
            // Unlike Minecraft, a free flag skips the placeholder's priority check, so here even a
            // goal at Integer.MAX_VALUE can take it.
            if (holder != NO_GOAL && !holder.m_26002_(goal)) return false;
        }
        return true;
    }

    /** tick */
    public void m_25373_() {
        for (WrappedGoal w : availableGoals) {
            if (w.m_7620_() && (!w.m_8045_() || w.m_7684_().stream().anyMatch(disabledFlags::contains))) {
                w.m_8041_();
            }
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().m_7620_());
        // Looping over a copy lets goals be added or removed mid-pass; Minecraft loops over the
        // set itself, where that throws ConcurrentModificationException.
        for (WrappedGoal w : availableGoals.toArray(new WrappedGoal[0])) {
            if (!w.m_7620_() && flagsFree(w) && w.m_8036_()) {
                for (Goal.Flag flag : w.m_7684_()) {
                    WrappedGoal holder = lockedFlags.getOrDefault(flag, NO_GOAL);
                    if (holder != NO_GOAL) holder.m_8041_();
                    lockedFlags.put(flag, w);
                }
                w.m_8056_();
            }
        }
        m_186081_(true);
    }

    /** tickRunningGoals */
    public void m_186081_(boolean all) {
        for (WrappedGoal w : availableGoals.toArray(new WrappedGoal[0])) {
            if (w.m_7620_() && (all || w.m_183429_())) w.m_8037_();
        }
    }

    /** getAvailableGoals */
    public Set<WrappedGoal> m_148105_() { return availableGoals; }
}
