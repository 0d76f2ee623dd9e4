/*
 * Checks the bombing fall-time and impact helpers against fixed numbers, including the cases where
 * a bomb never reaches the given height and the helpers give NaN or null instead of a value.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LevelBombingMathTest {
    @Test
    void fallTimeInterpolatesTheLastTickAndGivesUpAfter400Ticks() {
        assertEquals(3.79D, LevelBombingMath.fallTicks(1.0D, LevelBombingMath.INITIAL_Y_SPEED), 0.01D);
        assertEquals(0.0D, LevelBombingMath.fallTicks(-5.0D, -1.0D), 1.0E-9D);
        assertTrue(Double.isNaN(LevelBombingMath.fallTicks(Double.NaN, -1.0D)));
        assertTrue(Double.isNaN(LevelBombingMath.fallTicks(1.0D, 1.0E9D)));
    }

    @Test
    void impactKeepsHorizontalSpeedAndIsNullWhenTheBombNeverLands() {
        // A 1-block drop from y 101 to 100 takes about 3.79 ticks, so the horizontal velocity (2,
        // -1) carries the impact to x 7.58 and z -3.79, while y is set to the target height.
        Vec3 impact = LevelBombingMath.impactAtHeight(new Vec3(0, 101, 0), new Vec3(2, LevelBombingMath.INITIAL_Y_SPEED, -1), 100);
        assertEquals(7.58D, impact.f_82479_, 0.02D);
        assertEquals(-3.79D, impact.f_82481_, 0.01D);
        assertEquals(100.0D, impact.f_82480_);
        assertNull(LevelBombingMath.impactAtHeight(new Vec3(0, 101, 0), new Vec3(0, 1.0E9D, 0), 100));
    }
}
