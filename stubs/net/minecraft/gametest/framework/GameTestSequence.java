// Stand-in for Minecraft (host): GameTestSequence, ordered test steps: wait-until conditions, actions, success.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private final GameTestHelper helper;
    private final List<Runnable> waits = new ArrayList<>();
    private final List<Boolean> isWait = new ArrayList<>();
    private int next;

    public GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    /** thenWaitUntil: the step is retried each tick until it stops throwing. */
    public GameTestSequence m_177552_(Runnable condition) {
        waits.add(condition);
        isWait.add(true);
        return this;
    }

    /** thenExecute */
    public GameTestSequence m_177562_(Runnable action) {
        waits.add(action);
        isWait.add(false);
        return this;
    }

    /** thenSucceed */
    public void m_177543_() {
        waits.add(helper::m_177412_);
        isWait.add(false);
    }

    /** Runs the steps that can run this tick; a waiting step that still fails stops here until next tick. */
    public void tick() {
        while (next < waits.size()) {
            try {
                waits.get(next).run();
            } catch (GameTestAssertException e) {
                if (isWait.get(next)) return;
                throw e;
            }
            next++;
        }
    }
}
