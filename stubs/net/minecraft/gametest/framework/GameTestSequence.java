// Stand-in for Minecraft (host): GameTestSequence, ordered test steps: wait-until conditions, actions, success (never run here).
package net.minecraft.gametest.framework;

public class GameTestSequence {
    public GameTestSequence(GameTestHelper helper) {
    }

    /** thenWaitUntil: the step is retried each tick until it stops throwing. */
    public GameTestSequence m_177552_(Runnable condition) {
        return this;
    }

    /** thenExecute */
    public GameTestSequence m_177562_(Runnable action) {
        return this;
    }

    /** thenSucceed */
    public void m_177543_() {
    }
}
