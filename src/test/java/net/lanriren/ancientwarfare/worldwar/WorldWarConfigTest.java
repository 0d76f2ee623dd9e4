/*
 * Verifies WorldWarConfig against its server spec by loading a distinct value into every setting
 * and reading all public no-argument getters back. Because the values are distinct, each getter
 * can be paired with the one setting it returns. The test then checks that unloading brings back
 * each pair's default and that out-of-range loads are held to a bound.
 */
package net.lanriren.ancientwarfare.worldwar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorldWarConfigTest {
    private static ModConfig config() {
        // Finds the mod config by identity with SERVER_SPEC; orElseThrow fails the test if none is
        // registered.
        return ModList.get().getConfigs().stream().filter(c -> c.getSpec() == WorldWarConfig.SERVER_SPEC).findFirst().orElseThrow();
    }

    /** Every public static getter of WorldWarConfig, called now, by name. */
    private static Map<String, Double> getters() throws Exception {
        Map<String, Double> out = new LinkedHashMap<>();
        for (Method m : WorldWarConfig.class.getDeclaredMethods()) {
            // Only public zero-argument methods are called, through invoke with a null receiver,
            // so each must be static. Booleans become 1 or 0, and any other result must be a
            // Number or the cast throws.
            if (!Modifier.isPublic(m.getModifiers()) || m.getParameterCount() != 0) continue;
            Object v = m.invoke(null);
            out.put(m.getName(), v instanceof Boolean b ? (b ? 1.0 : 0.0) : ((Number) v).doubleValue());
        }
        return out;
    }

    private static double number(Object v) {
        return v instanceof Boolean b ? (b ? 1.0 : 0.0) : ((Number) v).doubleValue();
    }

    private static boolean near(double a, double b) {
        // Relative tolerance: for b = 0.5 the allowed gap is 1e-5, and for b = 200 it is 2e-3.
        // This absorbs small rounding, such as a getter that narrows the value to float.
        return Math.abs(a - b) <= 1e-5 * Math.max(1.0, Math.abs(b));
    }

    @AfterEach
    void restore() {
        // Calls the no-argument load() after each test, even a failing one, whatever values that
        // test loaded.
        config().load();
    }

    @Test
    void gettersGiveDefaultsUntilLoadedThenEachItsOwnLoadedValue() throws Exception {
        TestStart.boot();
        Map<String, ForgeConfigSpec.ConfigValue<?>> values = WorldWarConfig.SERVER_SPEC.getValues();
        Map<String, Double> defaults = new LinkedHashMap<>();
        Map<String, Object> stored = new LinkedHashMap<>();
        int i = 0;
        for (Map.Entry<String, ForgeConfigSpec.ConfigValue<?>> e : values.entrySet()) {
            ForgeConfigSpec.ValueSpec spec = e.getValue().getSpec();
            Object def = e.getValue().getDefault();
            assertTrue(spec.test(def), e.getKey() + " default within its bounds");
            defaults.put(e.getKey(), number(def));
            if (def instanceof Boolean b) {
                stored.put(e.getKey(), !b);
            } else {
                ForgeConfigSpec.Range<?> range = spec.getRange();
                assertNotNull(range, e.getKey() + " has bounds");
                double min = number(range.getMin()), max = number(range.getMax());
                assertTrue(min < max, e.getKey());
                // Picks a point inside the range: with bounds 0 and 10, i = 0 gives 1.3 and i = 1
                // gives 1.47. The fraction reaches 1.0, the max, only at i = 51, and only numeric
                // settings advance i.
                double v = min + (max - min) * (0.13 + 0.017 * i++);
                stored.put(e.getKey(), def instanceof Integer ? (Object) (int) Math.round(v) : (Object) v);
            }
        }
        List<Double> chosen = stored.values().stream().map(WorldWarConfigTest::number).toList();
        // Distinct values let a getter's result name its setting. A flipped boolean, stored as 0
        // or 1, could still collide with a numeric value and would fail here.
        assertEquals(chosen.size(), chosen.stream().distinct().count(), "test values are distinct");

        config().load(stored);
        Map<String, Double> after = getters();
        assertEquals(values.size(), after.size(), "one getter per setting");
        // Each getter reads exactly one setting, and each setting is read by exactly one getter.
        Map<String, String> read = new LinkedHashMap<>();
        for (Map.Entry<String, Double> g : after.entrySet()) {
            List<String> matches = stored.keySet().stream().filter(k -> near(g.getValue(), number(stored.get(k)))).toList();
            assertEquals(1, matches.size(), g.getKey() + " = " + g.getValue() + " matches " + matches);
            assertFalse(read.containsValue(matches.get(0)), matches.get(0) + " read twice");
            read.put(g.getKey(), matches.get(0));
        }

        config().unload();
        assertFalse(WorldWarConfig.SERVER_SPEC.isLoaded());
        // Uses the getter-to-setting pairs found above, so each getter is checked against its own
        // setting's default.
        getters().forEach((getter, v) -> assertTrue(near(v, defaults.get(read.get(getter))), getter + " before loading: " + v));
        config().load(stored);
        assertEquals(number(stored.get("flak.blastRadius")), WorldWarConfig.blastRadius());
        assertEquals(number(stored.get("torpedo.blastRadius")), WorldWarConfig.torpedoBlastRadius());
        // Booleans were stored as the negation of their default, so this passes only if
        // explosionBlockDrops defaults to false.
        assertTrue(WorldWarConfig.explosionBlockDrops());
        // Out of range on load: the nearest of the setting's own bounds.
        config().load(Map.of("flak.blastRadius", 1e9, "torpedo.blastRadius", -1e9));
        assertEquals(number(values.get("flak.blastRadius").getSpec().getRange().getMax()), WorldWarConfig.blastRadius());
        assertEquals(number(values.get("torpedo.blastRadius").getSpec().getRange().getMin()), WorldWarConfig.torpedoBlastRadius());
    }
}
