/*
 * Fires each projectile type from a set start with a set velocity around (X, Z), then checks
 * damage, where it stops, what it breaks and when the flak fuse fires after a known number of
 * ticks. The cow helper makes tough targets and launch places a projectile with its velocity.
 * airBlocks counts open blocks in one layer so a crater shows as a rise in the count. Each test
 * calls TestStart.boot first, and the after-each reset clears Guns state and the box round (X, Z)
 * so the next test starts on the same ground. Two tests change a WorldWarConfig value and put it
 * back in a finally block.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectileFlightTest {
    /**
     * Test site column; every spawn, launch, layer count and cleanup box is placed relative to it.
     */
    private static final int X = 40;
    private static final int Z = -40;

    @AfterEach
    void reset() {
        Guns.reset();
        // The box reaches 12 blocks round the site and from y -4 to 6, down to the deepest layer
        // the large-shell test counts.
        Guns.clearBlocks(new BlockPos(X - 12, -4, Z - 12), new BlockPos(X + 12, 6, Z + 12));
    }

    /**
     * Both values go to 1000 so each assertion reads as 1000 less the damage dealt; floating is
     * true only for the flak test's target at height 20, which the fuse must treat as airborne.
     */
    private static Cow cow(double x, double y, double z, boolean floating) {
        Cow cow = EntityType.f_20557_.m_20615_(TestStart.level());
        cow.m_21051_(Attributes.f_22276_).m_22100_(1000);
        cow.m_21153_(1000);
        cow.m_20242_(floating);
        cow.m_7678_(x, y, z, 0F, 0F);
        TestStart.level().m_7967_(cow);
        return cow;
    }

    /**
     * Spawns a projectile of the given type, tied to the test player, at from with the given
     * velocity; it moves only when the caller ticks the level.
     */
    private static <P extends Projectile> P launch(EntityType<P> type, Vec3 from, Vec3 velocity) {
        P projectile = type.m_20615_(TestStart.level());
        projectile.m_5602_(TestStart.player());
        projectile.m_146884_(from);
        projectile.m_20256_(velocity);
        TestStart.level().m_7967_(projectile);
        return projectile;
    }

    /**
     * Counts air in the 17 by 17 layer from X-8 to X+8 and Z-8 to Z+8 at height y, 289 blocks in
     * all.
     */
    private static int airBlocks(int y) {
        int air = 0;
        for (BlockPos pos : BlockPos.m_121976_(X - 8, y, Z - 8, X + 8, y, Z + 8)) {
            if (TestStart.level().m_8055_(pos).m_60795_()) air++;
        }
        return air;
    }

    @Test
    void tracerDeals18AndAWallStopsIt() {
        TestStart.boot();
        Cow open = cow(X + 0.5, 0, Z + 0.5, false);
        // At 6 blocks a tick from X-4.5 the bullet sweeps to X+1.5 in one tick, through the cow at
        // X+0.5.
        launch(WorldWarContent.TRACER_BULLET.get(), new Vec3(X - 4.5, 0.7, Z + 0.5), new Vec3(6, 0, 0));
        TestStart.tick(1);
        assertEquals(1000F - 18F, open.m_21223_(), 1e-4);
        // The bullet is spent on the hit: no tracer is left within 10 blocks.
        assertTrue(Guns.near(TracerBulletEntity.class, open, 10).isEmpty());

        Cow sheltered = cow(X + 0.5, 0, Z + 4.5, false);
        // The stone fills x X-2 to X-1 on the sheltered row, so the bullet from X-4.5 meets its
        // near face at x = X-2 after 2.5 blocks.
        TestStart.level().m_46597_(new BlockPos(X - 2, 0, Z + 4), Blocks.f_50069_.m_49966_());
        TracerBulletEntity stopped = launch(WorldWarContent.TRACER_BULLET.get(), new Vec3(X - 4.5, 0.7, Z + 4.5), new Vec3(6, 0, 0));
        TestStart.tick(2);
        // Compared with no tolerance, so any hit at all fails it.
        assertEquals(1000F, sheltered.m_21223_());
        assertTrue(stopped.m_213877_());
        assertEquals(X - 2, stopped.m_20185_(), 1e-6, "stopped on the wall's face");
    }

    @Test
    void tankShellCratersTheFloorButNotBedrockAndItsBlastHurts() {
        TestStart.boot();
        Cow cow = cow(X + 3.5, 0, Z + 0.5, false);
        // Bedrock two layers down under the impact column, inside the blast, to show the crater
        // skips it.
        TestStart.level().m_46597_(new BlockPos(X, -2, Z), Blocks.f_50752_.m_49966_());
        // Open blocks in the three layers before the hit; the final sum check needs only the
        // difference.
        int before = airBlocks(-1) + airBlocks(-2) + airBlocks(-3);
        // Falling 3 a tick from y 2.5, the shell reaches the floor within the first tick and
        // strikes the top face above (X, Z).
        TankShellEntity shell = launch(WorldWarContent.TANK_SHELL.get(), new Vec3(X + 0.5, 2.5, Z + 0.5), new Vec3(0, -3, 0));
        TestStart.tick(1);
        assertTrue(shell.m_213877_());
        // Break radius 1.5 round the impact on the top face: 3x3 at y -1, 3x3 at y -2 less the bedrock.
        assertEquals(9, airBlocks(-1));
        assertEquals(8, airBlocks(-2));
        assertEquals(0, airBlocks(-3));
        // 9 plus 8 gives 17 new air blocks with y -3 untouched, so nothing past the 1.5 radius
        // broke.
        assertEquals(before + 17, airBlocks(-1) + airBlocks(-2) + airBlocks(-3));
        assertTrue(TestStart.level().m_8055_(new BlockPos(X, -2, Z)).m_60713_(Blocks.f_50752_));
        // The cow 3 blocks from the impact takes exactly TankShellEntity.DAMAGE from the blast.
        assertEquals(1000F - TankShellEntity.DAMAGE, cow.m_21223_(), 1e-4);
        assertTrue(Guns.near(FlakCloudEntity.class, cow, 20).isEmpty(), "no cloud from a tank shell");
    }

    @Test
    void largeShellFallsAndBreaksNoMoreThanTheBlockBudget() {
        TestStart.boot();
        // Saved so the finally block can restore it for the other tests.
        int budget = WorldWarConfig.maxBrokenBlocks();
        WorldWarConfig.EXPLOSION_MAX_BLOCKS.set(8);
        try {
            LargeShellEntity shell = launch(WorldWarContent.LARGE_SHELL.get(), new Vec3(X + 0.5, 30, Z + 0.5), new Vec3(0, -5, 0));
            TestStart.tick(1);
            // One tick in, the checked component reads -5 less one GRAVITY_PER_TICK, so gravity
            // adds a fixed step each tick.
            assertEquals(-5 - LargeShellEntity.GRAVITY_PER_TICK, shell.m_20184_().f_82480_, 1e-9);
            TestStart.tick(6);
            assertTrue(shell.m_213877_());
            int broken = 0;
            // Open blocks from y -1 down to -4 must total exactly 8, the budget set above.
            for (int y = -4; y <= -1; y++) broken += airBlocks(y);
            assertEquals(8, broken);
            // Nearest first: the block struck and the ring round it.
            assertTrue(TestStart.level().m_8055_(new BlockPos(X, -1, Z)).m_60795_());
        } finally {
            WorldWarConfig.EXPLOSION_MAX_BLOCKS.set(budget);
        }
    }

    @Test
    void flakShellBurstsNearAnAirborneTargetAndLeavesADamagingCloud() {
        TestStart.boot();
        int duration = WorldWarConfig.cloudDurationTicks();
        // A 5-tick cloud keeps the test short; the old value goes back in the finally block.
        WorldWarConfig.FLAK_CLOUD_DURATION_TICKS.set(5);
        try {
            Cow plane = cow(X + 0.5, 20, Z + 0.5, true);
            // Passing 3 blocks to the side, never touching it.
            FlakShellEntity shell = launch(WorldWarContent.FLAK_SHELL.get(), new Vec3(X - 9.5, 20.7, Z + 3.5), new Vec3(3, 0, 0));
            TestStart.tick(1);
            // After one tick the shell is at X-6.5, 7 short along x and 3 to the side, about 7.6
            // away: outside the fuse.
            assertFalse(shell.m_213877_(), "still out of the 5-block fuse range");
            TestStart.tick(1);
            // On the second tick's move it closes to about 5 blocks and bursts.
            assertTrue(shell.m_213877_());
            assertTrue(shell.m_20185_() < X, "burst before passing the target");
            // The burst deals 50; the cloud then adds 30 a tick.
            assertEquals(1000F - 50F, plane.m_21223_(), 1e-4);
            List<FlakCloudEntity> clouds = Guns.near(FlakCloudEntity.class, plane, 10);
            assertEquals(1, clouds.size());
            // 30 a tick for the cloud's 5 ticks, then it is gone.
            TestStart.tick(1);
            assertEquals(1000F - 50F - 30F, plane.m_21223_(), 1e-4);
            TestStart.tick(6);
            // Seven ticks after the burst but only five of damage, 150 in all, because the cloud
            // lasts the configured 5 ticks.
            assertEquals(1000F - 50F - 5 * 30F, plane.m_21223_(), 1e-4);
            assertTrue(clouds.get(0).m_213877_());
            // A grounded target is not airborne: the fuse ignores it and the shell flies past.
            Cow grazing = cow(X + 0.5, 0, Z + 0.5, false);
            // From height 3 this shell passes about 3 blocks over and 3 to the side of the grazing
            // cow, inside 5 blocks, so only the airborne rule keeps the fuse from firing.
            FlakShellEntity low = launch(WorldWarContent.FLAK_SHELL.get(), new Vec3(X - 9.5, 3, Z + 3.5), new Vec3(3, 0.025, 0));
            TestStart.tick(5);
            assertEquals(1000F, grazing.m_21223_());
            assertFalse(low.m_213877_());
            // At 3 a tick for 5 ticks from X-9.5 it reaches about X+5.5, past the cow.
            assertTrue(low.m_20185_() > X + 3);
        } finally {
            WorldWarConfig.FLAK_CLOUD_DURATION_TICKS.set(duration);
        }
    }
}
