// Stand-in for Minecraft (host): GameTestHelper, a game test's level, origin, assertions and steps (nothing makes one: the tests are registered, not run).
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private ServerLevel level;
    private BlockPos origin;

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
    }

    /** startSequence */
    public GameTestSequence m_177425_() {
        return new GameTestSequence(this);
    }

    /** runAtTickTime: runs the step when the test has run that many ticks. */
    public void m_177127_(long tick, Runnable step) {
    }
}
