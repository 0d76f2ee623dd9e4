/*
 * Drives aerial bomb entities in the flat test world and checks what they leave behind: how they
 * fall, the crater, fires, damage to cows, shelter behind a wall and the damping effect of the
 * pool. Each test spawns cows and a bomb with the helpers, advances the server with fixed tick
 * counts, then reads block states and entity state. The tests share the level and the player. The
 * after-each step therefore removes all entities and rebuilds the two floor rectangles the tests
 * use, so whatever one test cratered or burned is back to stone, water and air before the next
 * test runs.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AerialBombTest {
    @BeforeAll
    static void boot() {
        TestStart.boot();
    }

    @AfterEach
    void cleanUp() {
        TestStart.clearEntities();
        // The first rectangle covers the dry-floor tests around (-30.5, 30.5) with 15 blocks to
        // spare on each side. The second covers the pool around (16.5, 0.5).
        restoreFloor(-45, -15, 15, 45);
        restoreFloor(4, 28, -12, 12);
    }

    /** Puts the flat world back over a rectangle: stone floor, the pool's water, air above. */
    static void restoreFloor(int x0, int x1, int z0, int z1) {
        ServerLevel level = TestStart.level();
        // The box runs from y -4 to 12. This covers the four floor layers and enough air above
        // them for a bomb dropped from y 12.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = -4; y <= 12; y++) {
            // The pool spans x 8..23, z -8..7 and y -3..-1. Its bottom layer at y -4 stays stone,
            // and the under-water crater check depends on that.
            boolean pool = x >= 8 && x < 24 && z >= -8 && z < 8 && y >= -3 && y <= -1;
            var block = y >= 0 ? Blocks.f_50016_ : pool ? Blocks.f_49990_ : Blocks.f_50069_;
            // Flag 2 sends the change to clients without neighbour updates, so placing blocks here
            // does not set off water flow or other block reactions.
            level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 2);
        }
    }

    static Cow cow(double x, double y, double z) {
        Cow cow = EntityType.f_20557_.m_20615_(TestStart.level());
        cow.m_6034_(x, y, z);
        TestStart.level().m_7967_(cow);
        return cow;
    }

    static AerialBombEntity drop(double x, double y, double z) {
        AerialBombEntity bomb = WorldWarContent.AERIAL_BOMB_PROJECTILE.get().m_20615_(TestStart.level());
        bomb.m_146884_(new Vec3(x, y, z));
        // A small downward start velocity of -0.15 per tick. The first test asserts the bomb ends
        // up falling faster than this.
        bomb.m_20256_(new Vec3(0.0D, -0.15D, 0.0D));
        TestStart.level().m_7967_(bomb);
        return bomb;
    }

    private static int fires(BlockPos center, int radius) {
        int fires = 0;
        // The box is a cube with side 2·radius+1, so radius 6 checks 13³ = 2197 cells for fire
        // blocks.
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-radius, -radius, -radius), center.m_7918_(radius, radius, radius)))
            if (TestStart.level().m_8055_(p).m_60713_(Blocks.f_50083_)) fires++;
        return fires;
    }

    @Test
    void droppedBombFallsBlowsACraterKillsAndSetsFires() {
        Cow near = cow(-27.5D, 0.0D, 30.5D);
        AerialBombEntity bomb = drop(-30.5D, 12.0D, 30.5D);
        TestStart.tick(5);
        assertFalse(bomb.m_213877_());
        // Starting at y 12 and already moving at -0.15, five ticks of gravity must take the bomb
        // below y 11 and make its vertical speed more negative than its starting value.
        assertTrue(bomb.m_20186_() < 11.0D && bomb.m_20184_().f_82480_ < -0.15D, "falls faster and faster");
        TestStart.tick(20);
        assertTrue(bomb.m_213877_(), "detonated on the floor");
        assertEquals(0.0D, bomb.m_20186_(), 0.05D, "at the actual impact point");
        // The block under the impact point: x -30.5 rounds down to -31, and y -1 is the top floor
        // layer.
        BlockPos ground = new BlockPos(-31, -1, 30);
        // Cratered cells are air, or fire where the blast lit the crater floor.
        assertFalse(TestStart.level().m_8055_(ground).m_60713_(Blocks.f_50069_), "crater under the impact");
        // Taken together, these two checks place the crater edge between 4 blocks out (at x -27,
        // removed) and 7 blocks out (at x -24, still stone).
        assertFalse(TestStart.level().m_8055_(ground.m_7918_(4, 0, 0)).m_60713_(Blocks.f_50069_), "four blocks out is cratered");
        assertTrue(TestStart.level().m_8055_(ground.m_7918_(7, 0, 0)).m_60713_(Blocks.f_50069_), "beyond the radius survives");
        // The cow was placed 3 blocks east of the impact point.
        assertFalse(near.m_6084_(), "100 damage kills the cow");
        int fires = fires(ground, 6);
        // The upper bound of 48 keeps the blast from filling the 13-block cube with fire.
        assertTrue(fires > 0 && fires <= 48, "fires: " + fires);
    }

    @Test
    void wallsShelterAndWaterDampsTheBlast() {
        // A wall 6 blocks out (beyond the 5-block crater) shelters a cow inside the 8-block blast.
        for (int z = 26; z <= 35; z++) for (int y = 0; y <= 3; y++)
            TestStart.level().m_7731_(new BlockPos(-37, y, z), Blocks.f_50069_.m_49966_(), 2);
        // The cow is 8 blocks from the bomb, on the far side of the wall at x -37.
        Cow sheltered = cow(-38.5D, 0.0D, 30.5D);
        // This cow is 6 blocks east of the bomb with nothing in the way.
        Cow exposed = cow(-24.5D, 0.0D, 30.5D);
        drop(-30.5D, 6.0D, 30.5D);
        TestStart.tick(20);
        assertTrue(sheltered.m_6084_());
        assertEquals(sheltered.m_21233_(), sheltered.m_21223_(), "untouched behind the wall");
        // No remaining fire ticks: the sheltered cow was not set alight.
        assertEquals(0, sheltered.m_20094_());
        assertFalse(exposed.m_6084_());
        // The wall block sits 6.5 blocks from the impact, outside the crater, so it must still be
        // stone.
        assertTrue(TestStart.level().m_8055_(new BlockPos(-37, 1, 30)).m_60713_(Blocks.f_50069_));

        // Into the pool: it sinks to the bottom, still blows a crater, but lights nothing.
        AerialBombEntity wet = drop(16.5D, 4.0D, 0.5D);
        TestStart.tick(30);
        assertTrue(wet.m_213877_());
        // Below y -1 means the bomb sank into the water column before it went off. It did not
        // detonate at the surface.
        assertTrue(wet.m_20186_() < -1.0D, "detonated under water at " + wet.m_20186_());
        assertFalse(TestStart.level().m_8055_(new BlockPos(16, -4, 0)).m_60713_(Blocks.f_50069_), "pool floor cratered");
        assertEquals(0, fires(new BlockPos(16, 0, 0), 6));
    }
}
