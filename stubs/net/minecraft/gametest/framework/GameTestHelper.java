// Stand-in for Minecraft (host): GameTestHelper, a game test's level, origin, assertions and scheduled steps.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final Map<Long, List<Runnable>> scheduled = new TreeMap<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos: a position relative to the test's origin, in the level. */
    public BlockPos m_177449_(BlockPos relative) {
        return origin.m_121955_(relative);
    }

    /** absoluteVec: a point relative to the test's origin, in the level. */
    public Vec3 m_177227_(Vec3 relative) {
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** assertFalse */
    public void m_277053_(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    /** succeed */
    public void m_177412_() {
        succeeded = true;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    /** startSequence */
    public GameTestSequence m_177425_() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public List<GameTestSequence> sequences() {
        return sequences;
    }

    /** runAtTickTime: runs the step when the test has run that many ticks. */
    public void m_177127_(long tick, Runnable step) {
        scheduled.computeIfAbsent(tick, t -> new ArrayList<>()).add(step);
    }

    /** The steps scheduled for a tick (whoever drives the test runs them). */
    public List<Runnable> stepsAt(long tick) {
        return scheduled.getOrDefault(tick, List.of());
    }
}
