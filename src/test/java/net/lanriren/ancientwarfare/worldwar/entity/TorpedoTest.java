/*
 * Drives torpedoes through the test pool, released by the player from 3 blocks above the surface,
 * and checks water entry, a level straight run, arming and what a hit does. longPool extends the
 * water so longer runs fit, release starts a torpedo running +z along x = 16.5, and tickUntilGone
 * ticks until the torpedo is removed or a limit runs out. The after-each restore resets the box
 * from (2, -4, -14) to (30, 6, 60) that the tests fill into. A torpedo that hits before arming
 * stops as a dud; an armed one blows up on a block, a creature or a ship hull.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.ShipTestKit;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

class TorpedoTest {
    /**
     * Boots once for the whole class; between tests the after-each restore resets the area
     * instead.
     */
    @BeforeAll
    static void boot() {
        TestStart.boot();
    }

    @AfterEach
    void cleanUp() {
        ShipTestKit.restore(new BlockPos(2, -4, -14), new BlockPos(30, 6, 60));
    }

    /** The pool lengthened to z [-8, 56). */
    private static void longPool() {
        // Water three deep, y -3 to -1, across x 8 to 23, so x = 16.5 runs down the middle of the
        // 16-block width.
        ShipTestKit.fill(new BlockPos(8, -3, 8), new BlockPos(23, -1, 55), Blocks.f_49990_);
    }

    /** Released by the player from 3 blocks up, running north along z = 16.5 from about z = -2. */
    private static TorpedoEntity release(double z) {
        TorpedoEntity torpedo = WorldWarContent.TORPEDO_PROJECTILE.get().m_20615_(TestStart.level());
        // Starts at height 3 moving 0.6 a tick along +z and 0.15 a tick down, so it falls into the
        // water a few blocks past the release point.
        torpedo.configureRelease(TestStart.player(), null, new Vec3(16.5D, 3.0D, z), new Vec3(0.0D, -0.15D, 0.6D));
        TestStart.level().m_7967_(torpedo);
        return torpedo;
    }

    private static void tickUntilGone(TorpedoEntity torpedo, int limit) {
        // Stops early once the torpedo is removed, so the limit only bounds a torpedo that never
        // ends.
        for (int i = 0; i < limit && !torpedo.m_213877_(); i++) TestStart.tick(1);
    }

    @Test
    void droppedTorpedoRunsUnderWaterArmsAndBlowsUpOnABlock() {
        longPool();
        BlockPos rock = new BlockPos(16, -1, 30);
        // A stone block on the run's line, 36 blocks past the release at z -6.
        ShipTestKit.fill(rock, rock, Blocks.f_50069_);
        TorpedoEntity torpedo = release(-6.0D);
        // Twelve ticks are enough to fall 3 blocks and enter the water.
        TestStart.tick(12);
        assertTrue(torpedo.isWaterRunning(), "entered the water");
        assertTrue(torpedo.m_20186_() < 0.0D && torpedo.m_20186_() > -1.0D, "runs just under the surface: " + torpedo.m_20186_());
        double y = torpedo.m_20186_();
        TestStart.tick(20);
        // Twenty more ticks with no change in height or x: the run is level and straight.
        assertEquals(y, torpedo.m_20186_(), 1.0E-9D, "level run");
        assertEquals(16.5D, torpedo.m_20185_(), 1.0E-9D);
        assertTrue(torpedo.isArmed(), "armed after " + torpedo.getWaterDistance());
        tickUntilGone(torpedo, 40);
        assertTrue(torpedo.m_213877_());
        // The torpedo ends short of the rock's near face at z = 30.
        assertTrue(torpedo.m_20189_() < 30.0D && torpedo.m_20189_() > 28.0D, "stopped at the rock: " + torpedo.m_20189_());
        assertTrue(TestStart.level().m_8055_(rock).m_60795_(), "the blast broke the rock");
    }

    @Test
    void unarmedHitsAreDudsAndArmedOnesStrikeCreaturesAndHulls() {
        // A rock 4 blocks into the run: the torpedo stops but does not explode.
        BlockPos rock = new BlockPos(16, -1, 3);
        ShipTestKit.fill(rock, rock, Blocks.f_50069_);
        TorpedoEntity dud = release(-6.0D);
        // The dud still ends on the rock within 40 ticks.
        tickUntilGone(dud, 40);
        assertTrue(dud.m_213877_());
        assertFalse(dud.isArmed());
        assertTrue(TestStart.level().m_8055_(rock).m_60713_(Blocks.f_50069_), "a dud breaks nothing");
        // The rock turns back into water so later runs along the same line are clear.
        ShipTestKit.fill(rock, rock, Blocks.f_49990_);

        // Dropped onto land it just ends.
        TorpedoEntity onLand = WorldWarContent.TORPEDO_PROJECTILE.get().m_20615_(TestStart.level());
        // x = 4.5 lies outside the pool's x 8 to 23 span, so this one comes down on solid ground.
        onLand.configureRelease(TestStart.player(), null, new Vec3(4.5D, 3.0D, 0.5D), new Vec3(0.0D, -0.15D, 0.6D));
        TestStart.level().m_7967_(onLand);
        tickUntilGone(onLand, 40);
        assertTrue(onLand.m_213877_());
        assertFalse(onLand.isWaterRunning());
        // The ground under the drop is still stone: ending on land breaks nothing.
        assertTrue(TestStart.level().m_8055_(new BlockPos(4, -1, 3)).m_60713_(Blocks.f_50069_));

        // A creature in the water across the run.
        longPool();
        Cow cow = AerialBombTest.cow(16.5D, -1.0D, 14.5D);
        // Set floating so the cow stays at y -1 across the run.
        cow.m_20242_(true);
        TorpedoEntity hunter = release(-6.0D);
        tickUntilGone(hunter, 60);
        assertTrue(hunter.m_213877_());
        // It stops between z 12 and 14.5, just before the cow.
        assertTrue(hunter.m_20189_() < 14.5D && hunter.m_20189_() > 12.0D, "stopped at the cow: " + hunter.m_20189_());
        assertFalse(cow.m_6084_(), "the blast kills it");

        // A ship's hull in the water ahead, assembled just before the torpedo gets there (the
        // stand-in ship has no buoyancy, so it starts to sink at once).
        Set<BlockPos> hull = new HashSet<>();
        // A 5 wide, 3 high wall of 15 blocks across the run at z 40, from x 14 to 18 and y -2 to
        // 0.
        for (int x = 14; x <= 18; x++) for (int y = -2; y <= 0; y++) hull.add(new BlockPos(x, y, 40));
        for (BlockPos p : hull) ShipTestKit.fill(p, p, Blocks.f_50705_);
        TorpedoEntity sinker = release(20.0D);
        // Ticks until the torpedo passes z 36, at most 60 ticks, so the hull is assembled only 4
        // blocks ahead of it.
        for (int i = 0; i < 60 && sinker.m_20189_() < 36.0D; i++) TestStart.tick(1);
        ShipAssembler.assembleToShipFull(TestStart.level(), hull, 1.0D);
        // The first ship ShipTestKit reports, the one just assembled.
        LoadedServerShip ship = ShipTestKit.ships().get(0);
        tickUntilGone(sinker, 20);
        assertTrue(sinker.m_213877_());
        assertTrue(sinker.m_20189_() < 40.0D && sinker.m_20189_() > 37.0D, "stopped at the hull: " + sinker.m_20189_());
        // Fewer than the 15 placed hull blocks remain in the ship's box, so the blast broke at
        // least one.
        assertTrue(countIn(ship) < hull.size(), "the blast holed the hull");
    }

    /**
     * Counts blocks of the hull's block type inside the box the ship reports.
     */
    private static int countIn(LoadedServerShip ship) {
        var b = ship.getShipAABB();
        int n = 0;
        for (BlockPos p : BlockPos.m_121976_(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()))
            if (TestStart.level().m_8055_(p).m_60713_(Blocks.f_50705_)) n++;
        return n;
    }
}
