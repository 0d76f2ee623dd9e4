package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Live control state per ship: the throttle the helm demands, the bow direction it holds and the
 * number of engines reporting in. The helm is written every tick and engines register themselves
 * each tick; both expire once they stop being refreshed.
 */
public final class ShipControlState {
    private static final long HELM_TIMEOUT = 5L;
    private static final long ENGINE_TIMEOUT = 5L;

    private static final Map<Long, Entry> STATES = new ConcurrentHashMap<>();

    private ShipControlState() {}

    private static final class Entry {
        volatile long helmTick = Long.MIN_VALUE;
        volatile float throttle = 0f;
        /** Unit bow direction world-space (x = east, z = south). */
        volatile double bowX = 0;
        volatile double bowZ = -1;
        volatile long engineTick = Long.MIN_VALUE;
        volatile int engines = 0;
    }

    private static Entry entry(long shipId) {
        return STATES.computeIfAbsent(shipId, ignored -> new Entry());
    }

    public static void writeHelm(long shipId, long gameTick, float throttle, double bowX, double bowZ) {
        // Negative ids create no entry; readers then see the defaults.
        if (shipId < 0) return;
        Entry entry = entry(shipId);
        entry.throttle = throttle;
        double length = Math.sqrt(bowX * bowX + bowZ * bowZ);
        // A near-zero vector keeps the previous bow instead of dividing by it. Example: (3, 4) is
        // stored as (0.6, 0.8).
        if (length > 1e-6) {
            entry.bowX = bowX / length;
            entry.bowZ = bowZ / length;
        }
        entry.helmTick = gameTick;
    }

    public static void noteEngine(long shipId, long gameTick) {
        if (shipId < 0) return;
        Entry entry = entry(shipId);
        // The first report in a new tick resets the count to 1. So it counts the engines reporting
        // in their latest tick.
        entry.engines = entry.engineTick == gameTick ? entry.engines + 1 : 1;
        entry.engineTick = gameTick;
    }

    /** True while at least one engine on the ship has reported within the timeout. */
    public static boolean hasEngines(long shipId, long gameTick) {
        Entry entry = STATES.get(shipId);
        // Example: engines last seen at tick 100 still count at tick 105 but not at 106.
        return entry != null && entry.engineTick >= gameTick - ENGINE_TIMEOUT && entry.engines > 0;
    }

    /** Throttle the helm last reported, or 0 once it has gone stale. */
    public static float throttle(long shipId, long gameTick) {
        Entry entry = STATES.get(shipId);
        // Same five-tick window as the engines: the throttle drops to 0 once the helm stops
        // writing.
        if (entry == null || entry.helmTick < gameTick - HELM_TIMEOUT) return 0f;
        return entry.throttle;
    }

    /** {@code {x, z}} bow direction, defaulting to north. */
    public static double[] bow(long shipId) {
        Entry entry = STATES.get(shipId);
        return entry == null ? new double[]{0, -1} : new double[]{entry.bowX, entry.bowZ};
    }

    /**
     * Afterwards the ship reads as no engines, zero throttle and bow north.
     */
    public static void forget(long shipId) {
        STATES.remove(shipId);
    }
}
