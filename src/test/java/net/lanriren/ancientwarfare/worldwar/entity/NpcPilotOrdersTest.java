/*
 * Drives soldier-piloted aircraft through headquarters orders in the shared test level and checks
 * whole missions: take-off, dive or level bombing, formation keeping, air combat, torpedo route
 * planning and the flight home. Each test builds its planes with crewed, reads the seated soldier
 * back with pilot, and advances the server with tickUntil until a condition holds or a tick budget
 * runs out. The level is booted once for the class, so cleanUp puts the player back at the spawn,
 * removes every entity and restores the floor after each test, or wrecks and craters would carry
 * into later tests.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NpcPilotOrdersTest {

    @BeforeAll
    static void boot() {
        TestStart.boot();
    }

    @AfterEach
    void cleanUp() {
        TestStart.player().m_6021_(0.5D, 0.0D, 0.5D);
        TestStart.clearEntities();
        // The floor is repaired over the whole -64..63 square so the next test starts on an
        // undamaged floor.
        AerialBombTest.restoreFloor(-64, 63, -64, 63);
    }

    /** A soldier of the player's, seated in a fresh aircraft parked on the floor. */
    static <T extends BomberEntity> T crewed(EntityType<T> type, double x, double z, float yaw) {
        T plane = type.m_20615_(TestStart.level());
        plane.m_7678_(x, 0.0D, z, yaw, 0.0F);
        // The plane is placed and reset to its ground state before it joins the level, so its
        // first tick already finds it parked.
        plane.resetGroundState();
        TestStart.level().m_7967_(plane);
        ArmySoldierEntity pilot = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(TestStart.level());
        // Ownership by the player's UUID marks the soldier as the player's; the fighter test later
        // gives the enemy pilot a random owner to make it hostile.
        pilot.setOwner(TestStart.player().m_20148_());
        pilot.m_6034_(x, 0.0D, z);
        TestStart.level().m_7967_(pilot);
        // The seating result is asserted, so a refused seat fails here rather than surfacing later
        // as a null from pilot().
        assertTrue(pilot.m_7998_(plane, true));
        return plane;
    }

    static ArmySoldierEntity pilot(BomberEntity plane) {
        // The cast lets a null pass through as null, but any passenger that is not an
        // ArmySoldierEntity throws ClassCastException.
        return (ArmySoldierEntity) plane.m_146895_();
    }

    static int tickUntil(int limit, java.util.function.BooleanSupplier done) {
        // The condition is tested before each tick, so a condition that is already true returns 0
        // without ticking, and at most limit ticks run; after the last tick the condition is not
        // tested again, which is why callers assert it once more afterwards.
        for (int i = 0; i < limit; i++) {
            if (done.getAsBoolean()) return i;
            TestStart.tick(1);
        }
        return limit;
    }

    @Test
    void orderedBomberTakesOffDiveBombsTheTargetThenReturnsAndLands() {
        // Parked at z -55.5 at yaw 0 with a single bomb, about 95 blocks short of the target at z
        // 40.
        BomberEntity bomber = crewed(WorldWarContent.BOMBER_ENTITY.get(), -30.5D, -55.5D, 0.0F);
        bomber.m_6836_(0, new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(), 1));
        BlockPos target = new BlockPos(-30, 0, 40);
        assertTrue(HeadquartersOrders.issue(TestStart.player(), pilot(bomber), target, true));
        // The position is captured before any tick, so the later equality proves the takeoff point
        // is where the plane stood when it was ordered.
        Vec3 takeoff = bomber.m_20182_();
        tickUntil(400, bomber::isFlying);
        assertTrue(bomber.isFlying(), "took off: " + bomber.getFlightNavigationStatus());
        assertTrue(bomber.hasTakeoffPoint());
        assertEquals(takeoff, bomber.getTakeoffPoint());
        // One-element arrays let the lambda, which may only capture effectively final locals,
        // record whether a dive ever happened and the peak height across ticks.
        boolean[] dived = {false};
        double[] highest = {0.0D};
        tickUntil(900, () -> {
            dived[0] |= bomber.isDiving();
            highest[0] = Math.max(highest[0], bomber.m_20186_());
            // The loop ends on the tick the bomb leaves, so the bomb is still close enough to be
            // found within 12 blocks of the plane's box.
            return bomber.getAmmoRemaining() == 0;
        });
        assertTrue(dived[0], "dove on the target");
        assertEquals(0, bomber.getAmmoRemaining(), "released its bomb");
        // A peak above 10 and at most 36 shows the plane climbed before the dive without going
        // past 36.
        assertTrue(highest[0] > 10.0D && highest[0] <= 36.0D, "climbed toward cruise height before the dive: " + highest[0]);
        AerialBombEntity bomb = TestStart.level().m_45976_(AerialBombEntity.class, bomber.m_20191_().m_82400_(12.0D)).get(0);
        assertSame(pilot(bomber), bomb.m_19749_());
        tickUntil(100, bomb::m_213877_);
        Vec3 impact = bomb.m_20182_();
        // The threshold is 4.0 * 4.0, so the burst point at ground level must lie within 4 blocks
        // of the target block's centre (x + 0.5, z + 0.5).
        assertTrue(bomb.m_213877_() && impact.m_82531_(target.m_123341_() + 0.5D, 0.0D, target.m_123343_() + 0.5D) < 4.0D * 4.0D,
                "bomb bursts near the target: " + impact);

        // The return order is given only after the burst; the plane must then land exactly on the
        // captured takeoff x and z at height 0, and its order must be gone.
        assertTrue(HeadquartersOrders.issueReturn(TestStart.player(), pilot(bomber)));
        assertTrue(bomber.isReturning(), bomber.getFlightMode() + " at " + bomber.m_20182_());
        tickUntil(1200, () -> bomber.getFlightMode() == BomberEntity.FlightMode.GROUND);
        assertEquals(BomberEntity.FlightMode.GROUND, bomber.getFlightMode(), bomber.getFlightNavigationStatus());
        assertEquals(takeoff.f_82479_, bomber.m_20185_(), 1.0E-6D);
        assertEquals(takeoff.f_82481_, bomber.m_20189_(), 1.0E-6D);
        assertEquals(0.0D, bomber.m_20186_(), 1.0E-6D);
        assertFalse(HeadquartersOrders.hasOrder(pilot(bomber)), "the order ends once home");
    }

    /** Airborne at 26 blocks, heading north, as if it had taken off already. */
    static void airborne(BomberEntity plane, double x, double z) {
        plane.m_7678_(x, 26.0D, z, 0.0F, 0.0F);
        plane.mode(BomberEntity.FlightMode.FLIGHT);
        plane.m_20242_(true);
        plane.speed = 0.55D;
    }

    @Test
    void formationFlightFollowsItsLeaderAndEveryPlaneBombsOnTheLeadersRun() {
        // The wingman starts 12 blocks lower in x than the lead (-42.5 against -30.5), matching
        // its slot offset of -12 and the 12.0 spacing passed below.
        BomberEntity lead = crewed(WorldWarContent.BOMBER_ENTITY.get(), -30.5D, -50.5D, 0.0F);
        BomberEntity wing = crewed(WorldWarContent.BOMBER_ENTITY.get(), -42.5D, -50.5D, 0.0F);
        for (BomberEntity plane : List.of(lead, wing)) plane.m_6836_(0, new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(), 1));
        airborne(lead, -30.5D, -50.5D);
        airborne(wing, -42.5D, -50.5D);
        // What the headquarters does for a two-plane attack formation facing north.
        Vec3 center = new Vec3(-30.0D, 0.0D, 30.0D);
        java.util.UUID flight = java.util.UUID.randomUUID();
        BomberEntity[] planes = {lead, wing};
        // Slot 0 is the centre itself and slot 1 is 12 lower in x, so the offsets passed as
        // slots[i] minus center are (0, 0, 0) and (-12, 0, 0).
        Vec3[] slots = {center, center.m_82520_(-12.0D, 0.0D, 0.0D)};
        for (int i = 0; i < 2; i++) {
            ArmySoldierEntity npc = pilot(planes[i]);
            assertTrue(HeadquartersOrders.issueFormation(TestStart.player(), npc, slots[i], 0.0F, true));
            // Both planes get the same flight UUID, the lead pilot's UUID as leader, their index i
            // out of 2 members and spacing 12, so the lead's own call names itself as leader.
            HeadquartersOrders.configureAircraftMission(npc, flight, pilot(lead).m_20148_(), i, 2, 12.0D,
                    slots[i].m_82546_(center), center, null, 0.0F);
        }
        double[] widest = {0};
        tickUntil(900, () -> {
            // Separation is sampled only while the lead is out of its bombing cycle, so the spread
            // during the run is left out; its square root is what gets compared with 24.
            if (!lead.isBombingCycleBusy()) widest[0] = Math.max(widest[0], lead.m_20280_(wing));
            return lead.getAmmoRemaining() == 0 && wing.getAmmoRemaining() == 0;
        });
        assertEquals(0, lead.getAmmoRemaining(), "leader bombed");
        assertEquals(0, wing.getAmmoRemaining(), "wingman bombed on the leader's run");
        assertTrue(Math.sqrt(widest[0]) < 24.0D, "wingman kept station: " + Math.sqrt(widest[0]));
        List<AerialBombEntity> bombs = TestStart.level().m_45976_(AerialBombEntity.class, lead.m_20191_().m_82400_(60.0D));
        // Exactly two bombs within 60 blocks of the lead shows each plane released once; the match
        // then ties one bomb to the wingman's pilot and to the wingman as source gun.
        assertEquals(2, bombs.size());
        assertTrue(bombs.stream().anyMatch(b -> b.m_19749_() == pilot(wing) && b.getSourceGun() == wing));
    }

    @Test
    void fighterOnAnAttackOrderHuntsAndShootsAnEnemyBomber() {
        // Fighter and enemy start 111 blocks apart in z (-55.5 and 55.5), with the enemy turned to
        // yaw 180, so they close head-on.
        FighterEntity fighter = crewed(WorldWarContent.FIGHTER_ENTITY.get(), -30.5D, -55.5D, 0.0F);
        fighter.m_6836_(0, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get(), 1));
        airborne(fighter, -30.5D, -55.5D);
        // A friendly bomber nearby is never engaged; the enemy one (another owner) is.
        BomberEntity friend = crewed(WorldWarContent.BOMBER_ENTITY.get(), -50.5D, -40.5D, 0.0F);
        airborne(friend, -50.5D, -40.5D);
        // The enemy comes head-on, flying south on its own order; nothing moves it by hand.
        BomberEntity enemy = crewed(WorldWarContent.BOMBER_ENTITY.get(), -20.5D, 55.5D, 0.0F);
        airborne(enemy, -20.5D, 55.5D);
        enemy.m_146922_(180.0F);
        // The enemy's order is issued while its pilot still belongs to the player; only afterwards
        // does the random owner make it hostile to the fighter.
        assertTrue(HeadquartersOrders.issue(TestStart.player(), pilot(enemy), new BlockPos(-20, 0, -300), false));
        pilot(enemy).setOwner(java.util.UUID.randomUUID());
        float startHealth = enemy.getHealth();
        assertTrue(HeadquartersOrders.issue(TestStart.player(), pilot(fighter), new BlockPos(-30, 0, 20), true));
        int rounds = fighter.getAmmoRemaining();
        // Up to 2000 ticks are allowed for the fighter to find, reach and first hit the enemy.
        tickUntil(2000, () -> enemy.getHealth() < startHealth);
        assertTrue(fighter.getAmmoRemaining() < rounds, "opened fire: " + fighter.getAircraftStatus());
        assertTrue(enemy.getHealth() < startHealth, "rounds hit the enemy");
        // The target its scan found is kept, so it goes on firing every tick.
        int before = fighter.getAmmoRemaining();
        TestStart.tick(20);
        // At least 15 rounds spent in 20 ticks shows fire goes on through most ticks after the
        // first hit.
        assertTrue(before - fighter.getAmmoRemaining() >= 15, "keeps firing: " + fighter.getAircraftStatus());
        // The friendly bomber belongs to the player throughout and must still be at full health.
        assertEquals(friend.getMaximumHealth(), friend.getHealth(), "the friendly bomber is left alone");
    }

    @Test
    void heavyBomberLevelBombsAlongItsStripAndGoesHomeWhenEmpty() {
        // Sixty-four bombs in one stack let the test count the whole stick from the ammunition
        // that is left.
        HeavyBomberEntity heavy = crewed(WorldWarContent.HEAVY_BOMBER_ENTITY.get(), 0.5D, -60.5D, 0.0F);
        heavy.m_6836_(0, new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(), 64));
        // The strip runs over the spawn: the player stands aside, or the bombs kill him for every later test.
        TestStart.player().m_6021_(40.5D, 0.0D, 0.5D);
        Vec3 start = new Vec3(0.5D, 0.0D, -40.5D);
        Vec3 end = new Vec3(0.5D, 0.0D, 39.5D);
        // The order targets the strip's start block; configureBombingStrip then sets the 80-block
        // run from z -40.5 to 39.5 along x 0.5.
        assertTrue(HeadquartersOrders.issue(TestStart.player(), pilot(heavy), BlockPos.m_274446_(start), true));
        HeadquartersOrders.configureBombingStrip(pilot(heavy), start, end);
        TestStart.tick(1);
        assertTrue(heavy.hasTakeoffPoint(), "the order given on the ground fixes the base");
        // Skip the long climb-out: put it on its way, far behind the strip.
        airborne(heavy, 0.5D, -250.5D);
        heavy.m_6034_(0.5D, 72.0D, -250.5D);
        List<Vec3> impacts = new ArrayList<>();
        java.util.Set<AerialBombEntity> seen = new java.util.HashSet<>();
        // Each new bomb near the plane is recorded once through the seen set, and its landing
        // point at height 0 is projected from its position and velocity with the same helper
        // LevelBombingMathTest checks.
        tickUntil(1000, () -> {
            for (AerialBombEntity bomb : TestStart.level().m_45976_(AerialBombEntity.class, heavy.m_20191_().m_82400_(6.0D)))
                if (seen.add(bomb)) impacts.add(LevelBombingMath.impactAtHeight(bomb.m_20182_(), bomb.m_20184_(), 0.0D));
            assertFalse(heavy.isDiving(), "a heavy bomber never dives");
            // The loop ends when the aircraft status contains the given marker text, or after 1000
            // ticks.
            return heavy.getAircraftStatus().contains("脱离");
        });
        assertTrue(impacts.size() > 6, "a stick of bombs, not a single drop: " + impacts.size() + " " + heavy.getAircraftStatus());
        // The ammunition left must equal 64 minus the bombs seen, so every release used one item
        // and the 6-block scan caught each bomb.
        assertEquals(64 - impacts.size(), heavy.getAmmoRemaining(), "one item per bomb");
        for (Vec3 impact : impacts) {
            // along is measured from start in the +z direction, so -1 to 80.5 is the 80-block
            // strip with a little slack at each end; cross must stay within 2.01 blocks of the
            // strip line.
            double along = LevelBombingMath.along(impact, start, new Vec3(0, 0, 1));
            assertTrue(along >= -1.0D && along <= 80.5D, "lands on the strip: " + along);
            assertTrue(Math.abs(LevelBombingMath.cross(impact, start, new Vec3(0, 0, 1))) <= 2.01D);
        }
        // With the bay empty it turns for home by itself.
        heavy.m_6836_(0, ItemStack.f_41583_);
        TestStart.tick(2);
        assertTrue(heavy.isReturning());
        assertEquals(null, heavy.getBombingStart());
    }

    @Test
    void torpedoAttackPlanningNeedsOpenWaterAndAClearApproach() {
        // The plane is created but never added to the level; the planner is called with it
        // directly.
        TorpedoPlaneEntity plane = WorldWarContent.TORPEDO_PLANE_ENTITY.get().m_20615_(TestStart.level());
        var level = TestStart.level();
        // x -30.5 lies outside the pool at x 8 to 24, so the check fails at the candidate water
        // entry.
        assertEquals("候选入水点没有水面", TorpedoAttackPlanner.planManualRoute(level, plane, new Vec3(-30.5D, 0.0D, 0.5D), 0.0F, 0.0D).failureMessage());
        // The pool is 16 blocks long: the armed leg from its middle runs into the stone bank.
        TorpedoAttackPlanner.ManualPlan shortWater = TorpedoAttackPlanner.planManualRoute(level, plane, new Vec3(16.5D, 0.0D, 0.5D), 0.0F, 0.0D);
        assertEquals(null, shortWater.route());
        assertEquals("水道深度不足或存在障碍", shortWater.failureMessage());
        // Lengthened to z 56 the same request plans a route.
        PlayerFlightTest.longPool(true);
        BlockPos tower = null;
        try {
            // manualRoute gives the route itself, while planManualRoute wraps a route or a failure
            // message; the asserts below pin its geometry for yaw 0.
            TorpedoAttackPlanner.Route route = TorpedoAttackPlanner.manualRoute(level, plane, new Vec3(16.5D, 0.0D, 0.5D), 0.0F, 0.0D);
            assertNotNull(route);
            assertEquals(0.0F, route.yaw(), 1.0E-4F);
            assertEquals(route.waterY() + 5.0D, route.release().f_82480_, 1.0E-9D, "released at the configured height");
            assertTrue(route.release().f_82481_ < route.waterEntry().f_82481_, "released short of the entry point");
            // The approach point lies 120 blocks before the release in z and 25 higher, so with
            // the release at water height + 5 the approach is at water height + 30.
            assertEquals(120.0D, route.release().f_82481_ - route.approach().f_82481_, 1.0E-9D);
            assertEquals(25.0D, route.approach().f_82480_ - route.release().f_82480_, 1.0E-9D);
            assertFalse(route.sharedLane());
            // A tower on the approach blocks it.
            tower = BlockPos.m_274561_(16.5D, 0.0D, route.release().f_82481_ - 40.0D);
            for (int y = 0; y < 30; y++) level.m_7731_(tower.m_6630_(y), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 2);
            assertEquals("水道可用，空中进场或脱离路线受阻",
                    TorpedoAttackPlanner.planManualRoute(level, plane, new Vec3(16.5D, 0.0D, 0.5D), 0.0F, 0.0D).failureMessage());
        } finally {
            // The pool goes back to stone, and the tower loop is skipped when tower was never set
            // because an earlier assert failed.
            PlayerFlightTest.longPool(false);
            for (int y = 0; tower != null && y < 30; y++) level.m_7731_(tower.m_6630_(y), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
        }
    }

    @Test
    void torpedoPlaneFliesItsPlannedRunAndDropsIntoTheWater() {
        // The long pool is laid before the plane is built and put back in finally, so a failed
        // assert still leaves the short pool for later tests.
        PlayerFlightTest.longPool(true);
        try {
            TorpedoPlaneEntity plane = crewed(WorldWarContent.TORPEDO_PLANE_ENTITY.get(), -30.5D, -50.5D, 0.0F);
            plane.m_6836_(0, new ItemStack(WorldWarContent.TORPEDO_ITEM.get(), 1));
            ArmySoldierEntity npc = pilot(plane);
            Vec3 target = new Vec3(16.5D, 0.0D, 0.5D);
            assertTrue(HeadquartersOrders.issue(TestStart.player(), npc, BlockPos.m_274446_(target), true));
            // A one-plane mission: the pilot is its own leader, index 0 of 1, with zero spacing
            // and a zero offset, aimed at the target.
            HeadquartersOrders.configureAircraftMission(npc, java.util.UUID.randomUUID(), npc.m_20148_(), 0, 1, 0.0D,
                    Vec3.f_82478_, target, null, 0.0F);
            // One tick lets the order and mission take effect before the plane is put in the air
            // 200 blocks short of the target in z, on the target's x.
            TestStart.tick(1);
            airborne(plane, 16.5D, -200.5D);
            TorpedoEntity[] dropped = {null};
            tickUntil(900, () -> {
                // Any torpedo within 8 blocks of the plane counts as its drop, and the first one
                // found is kept.
                List<TorpedoEntity> found = TestStart.level().m_45976_(TorpedoEntity.class, plane.m_20191_().m_82400_(8.0D));
                if (!found.isEmpty()) dropped[0] = found.get(0);
                return dropped[0] != null;
            });
            assertNotNull(dropped[0], "released on its run: " + plane.getAircraftStatus());
            assertEquals(0, plane.getAmmoRemaining());
            assertSame(npc, dropped[0].m_19749_());
            tickUntil(20, dropped[0]::isWaterRunning);
            assertTrue(dropped[0].isWaterRunning(), "the torpedo enters the water");
            // The torpedo must run within 1 block of the target's x, showing the plane released on
            // line.
            assertEquals(16.5D, dropped[0].m_20185_(), 1.0D);
        } finally {
            TestStart.clearEntities();
            PlayerFlightTest.longPool(false);
        }
    }
}
