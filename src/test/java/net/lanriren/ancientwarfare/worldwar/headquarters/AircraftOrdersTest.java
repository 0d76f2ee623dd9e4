/*
 * Tests headquarters orders for aircraft: sending a bomber or torpedo plane out on a formation
 * command, ordering planes home to a chosen landing point, and setting a heavy bomber's bombing
 * strip. Each test opens a headquarters through the HqOrdersKit helpers, spawns planes, seats a
 * soldier in each as pilot, and issues commands through HeadquartersNetwork calls with that
 * headquarters id and the pilots' ids. Results are read from the feedback text, the points each
 * plane stores, and the unit list that requestView fills into HeadquartersClientState for the map.
 * Cleanup after each test is left to the kit.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import static net.lanriren.ancientwarfare.worldwar.headquarters.HqOrdersKit.*;
import static org.junit.jupiter.api.Assertions.*;

import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyBomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TorpedoPlaneEntity;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J28: heavy bomber strips, torpedo attack heading, and sending aircraft home to land. */
class AircraftOrdersTest {
    @AfterEach
    void tearDown() { cleanup(); }

    /**
     * Spawns a soldier at the plane's x and z and seats it; orders go to this pilot's id, not the
     * plane's.
     */
    private static PlayerOwnedNpcEntity crew(BomberEntity plane) {
        PlayerOwnedNpcEntity pilot = soldier(plane.m_20185_(), plane.m_20189_());
        assertTrue(pilot.m_7998_(plane, true));
        return pilot;
    }

    @Test
    void bomberTakesOffAndLandsOnTheChosenLandingZone() {
        int id = openHeadquarters();
        BomberEntity bomber = spawn(WorldWarContent.BOMBER_ENTITY.get(), -50.5, 0.0, -20.5);
        bomber.m_146922_(-90F);
        PlayerOwnedNpcEntity pilot = crew(bomber);
        // Heading -90 points toward +x, so the bomber is sent 91 blocks east to (40.5, 0, -20.5);
        // 300 ticks get it airborne.
        HeadquartersNetwork.formationCommand(id, false, new Vec3(40.5, 0, -20.5), -90F, HeadquartersFormation.DEFAULT, ids(pilot));
        TestStart.tick(300);
        assertTrue(bomber.isFlying());

        HeadquartersNetwork.returnBombersTo(id, ids(pilot), new BlockPos(-40, 0, 40));
        // The feedback ends with the number of planes sent home, 1 here.
        assertEquals("已下达返航命令，降落区已选定（1）", feedback());
        assertTrue(bomber.isReturning());
        TestStart.tick(400);
        assertFalse(bomber.isFlying());
        // It lands on the centre of the clicked column (-40, 40): (-39.5, 0, 40.5).
        assertEquals(new Vec3(-39.5, 0.0, 40.5), bomber.m_20182_());
        assertFalse(HeadquartersOrders.hasOrder(pilot), "the order ends once the plane is down");
        // The pilot stays aboard after landing.
        assertSame(bomber, pilot.m_20202_());
    }

    @Test
    void planesReturningTogetherKeepTheirSpreadUpTo32Blocks() {
        int id = openHeadquarters();
        BomberEntity north = spawn(WorldWarContent.BOMBER_ENTITY.get(), -50.5, 0.0, -40.5);
        BomberEntity south = spawn(WorldWarContent.BOMBER_ENTITY.get(), -50.5, 0.0, 40.5);
        north.m_146922_(-90F);
        south.m_146922_(-90F);
        PlayerOwnedNpcEntity a = crew(north), b = crew(south);
        HeadquartersNetwork.formationCommand(id, false, new Vec3(40.5, 0, -40.5), -90F, HeadquartersFormation.DEFAULT, ids(a));
        HeadquartersNetwork.formationCommand(id, false, new Vec3(40.5, 0, 40.5), -90F, HeadquartersFormation.DEFAULT, ids(b));
        TestStart.tick(300);
        assertTrue(north.isFlying() && south.isFlying());
        // Half the z gap between the two planes.
        double half = (south.m_20189_() - north.m_20189_()) / 2.0;
        assertTrue(half > 32.0, "the planes fly " + 2 * half + " apart");

        // Each keeps its offset from the pair's centre, cut back to 32 blocks, around the clicked column.
        HeadquartersNetwork.returnBombersTo(id, ids(a, b), new BlockPos(-30, 0, 0));
        assertEquals("已下达返航命令，降落区已选定（2）", feedback());
        // The clicked column's centre is (-29.5, 0.5); each offset from the pair's centre exceeds
        // 32 and is cut to 32, giving 0.5 - 32 = -31.5 and 0.5 + 32 = 32.5.
        assertEquals(new Vec3(-29.5, 0, -31.5), north.getReturnPoint());
        assertEquals(new Vec3(-29.5, 0, 32.5), south.getReturnPoint());
        // 600 ticks let both planes land on their own points.
        TestStart.tick(600);
        assertEquals(new Vec3(-29.5, 0, -31.5), north.m_20182_());
        assertEquals(new Vec3(-29.5, 0, 32.5), south.m_20182_());
    }

    @Test
    void bombingStripAndReturnCheckWhatTheyAreGiven() {
        int id = openHeadquarters();
        HeavyBomberEntity heavy = spawn(WorldWarContent.HEAVY_BOMBER_ENTITY.get(), -30.5, 0.0, 30.5);
        PlayerOwnedNpcEntity crew = crew(heavy), walker = soldier(-10.5, -10.5);
        // The strip runs along x = 20.5 for 100 blocks, from z -40.5 to 59.5; the heights 7 and 3
        // are dropped once it is accepted.
        Vec3 start = new Vec3(20.5, 7, -40.5), end = new Vec3(20.5, 3, 59.5);

        // Only 10 blocks long, under the 16-block minimum the feedback names, so it is refused.
        HeadquartersNetwork.bombingStrip(id, start, new Vec3(20.5, 3, -30.5), HeadquartersFormation.DEFAULT, ids(crew));
        assertEquals("请拖出 16～2048 格长的轰炸带", feedback());
        // Refused because the walking soldier rides no heavy bomber, and the heavy bomber gets no
        // strip either.
        HeadquartersNetwork.bombingStrip(id, start, end, HeadquartersFormation.DEFAULT, ids(crew, walker));
        assertEquals("轰炸带命令请只选择大型轰炸机", feedback());
        assertNull(heavy.getBombingStart());

        // The same pilot twice counts once: the feedback reports 1 plane and 100 blocks.
        HeadquartersNetwork.bombingStrip(id, start, end, HeadquartersFormation.DEFAULT, ids(crew, crew));
        assertEquals("已下达持续轰炸带命令 · 1 架 · 100 格", feedback());
        // Both ends are put on the ground.
        assertEquals(new Vec3(20.5, 0, -40.5), heavy.getBombingStart());
        assertEquals(new Vec3(20.5, 0, 59.5), heavy.getBombingEnd());
        assertTrue(HeadquartersOrders.hasOrder(crew));
        // Fetches the map's unit list round the headquarters block; the strip's two ends come back
        // in the attack target and water entry fields.
        HeadquartersNetwork.requestView(id, 1, HQ.m_123341_() + 0.5, HQ.m_123343_() + 0.5, 128);
        HeadquartersData.Unit unit = HeadquartersClientState.units().stream()
                .filter(u -> u.id().equals(crew.m_20148_())).findFirst().orElseThrow();
        assertEquals(heavy.getBombingStart(), unit.attackTarget(), "the map draws the strip");
        assertEquals(heavy.getBombingEnd(), unit.waterEntry());

        // Only the walker is chosen, so no plane can go home.
        HeadquartersNetwork.returnBombers(id, ids(walker));
        assertEquals("所选单位中没有可返航的飞机", feedback());
        // x 15 lies in the x 8 to 23 band that the last test's finally block keeps as water, so
        // there is no land or carrier deck there.
        HeadquartersNetwork.returnBombersTo(id, ids(crew), new BlockPos(15, 0, 0));
        assertEquals("所选位置没有可用的陆地或航母甲板，请重新选择", feedback());
        // A plane still on the ground just stands down.
        HeadquartersNetwork.returnBombers(id, ids(crew));
        assertEquals("所选飞机已在地面，保持停驻（1）", feedback());
        assertFalse(HeadquartersOrders.hasOrder(crew));
        assertNull(heavy.getBombingStart());
    }

    @Test
    void torpedoRunFollowsTheCommandedHeading() {
        // A 120-block channel of water across the floor, as deep as the pool.
        for (int x = -60; x < 60; x++) for (int z = -8; z < 8; z++) for (int y = -3; y <= -1; y++)
            level().m_7731_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_(), 3);
        try {
            int id = openHeadquarters();
            TorpedoPlaneEntity plane = spawn(WorldWarContent.TORPEDO_PLANE_ENTITY.get(), -40.5, 0.0, 30.5);
            plane.m_146922_(-90F);
            plane.m_6836_(0, new ItemStack(WorldWarContent.TORPEDO_ITEM.get()));
            PlayerOwnedNpcEntity pilot = crew(plane);
            // Heading -90 runs towards +x, with the water entry on the clicked point.
            HeadquartersNetwork.formationCommand(id, true, new Vec3(10.5, 0, 0.5), -90F, HeadquartersFormation.DEFAULT, ids(pilot));
            assertEquals(new Vec3(10.5, 0, 0.5), plane.getAttackTarget());
            // Polls every 10 ticks, up to 600 ticks, until the plane has planned its water entry.
            for (int i = 0; i < 60 && plane.getPlannedWaterEntry() == null; i++) TestStart.tick(10);
            Vec3 entry = plane.getPlannedWaterEntry(), release = plane.getPlannedReleasePoint(), target = plane.getAttackTarget();
            assertNotNull(entry, HeadquartersOrders.status(pilot));
            assertEquals(10.5, entry.f_82479_, 1e-6);
            assertEquals(0.5, entry.f_82481_, 1e-6);
            // Release lies west of the entry and the target east, all on z 0.5: the run follows
            // heading -90 toward +x.
            assertTrue(release.f_82479_ < entry.f_82479_ && target.f_82479_ > entry.f_82479_, release + " " + target);
            assertEquals(0.5, release.f_82481_, 1e-6);
            assertEquals(0.5, target.f_82481_, 1e-6);
            // The map shows the run: the unit list carries target, water entry and release point.
            HeadquartersNetwork.requestView(id, 1, HQ.m_123341_() + 0.5, HQ.m_123343_() + 0.5, 128);
            HeadquartersData.Unit unit = HeadquartersClientState.units().stream()
                    .filter(u -> u.id().equals(pilot.m_20148_())).findFirst().orElseThrow();
            // The unit is the pilot, while moverId names the plane it rides.
            assertEquals(plane.m_20148_(), unit.moverId());
            assertEquals(plane.getAttackTarget(), unit.attackTarget());
            assertEquals(plane.getPlannedWaterEntry(), unit.waterEntry());
            assertEquals(plane.getPlannedReleasePoint(), unit.releasePoint());
        } finally {
            // Puts the floor back: water only in x 8 to 23, stone elsewhere in the band.
            for (int x = -60; x < 60; x++) for (int z = -8; z < 8; z++) for (int y = -3; y <= -1; y++)
                level().m_7731_(new BlockPos(x, y, z), x >= 8 && x < 24 ? Blocks.f_49990_.m_49966_() : Blocks.f_50069_.m_49966_(), 3);
        }
    }
}
