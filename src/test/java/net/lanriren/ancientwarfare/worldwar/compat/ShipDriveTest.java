/*
 * Drives assembled ships end to end inside a booted test server. assembledBoat lays a plank deck,
 * places machinery and the helm, and assembles them through the helm console; the other ship tests
 * reuse it to get a ship. Each test here seats the player with takeTheHelm where needed, sends
 * helm input through the network helper, advances the server some ticks and reads the ship's
 * velocity, spin or tilt. All building happens inside the MIN to MAX box, which cleanUp restores
 * after each test so the next one starts from the same terrain.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import static net.lanriren.ancientwarfare.worldwar.compat.ShipTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle;
import net.lanriren.ancientwarfare.worldwar.menu.ShipHelmMenu;
import net.lanriren.ancientwarfare.worldwar.network.WorldWarNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.LoadedServerShip;

class ShipDriveTest {
    /**
     * MIN and MAX bound the region that is built in and restored; DECK lies inside it.
     */
    private static final BlockPos MIN = new BlockPos(-50, 18, -50);
    private static final BlockPos MAX = new BlockPos(-30, 40, -30);
    private static final BlockPos DECK = new BlockPos(-40, 30, -40);

    @BeforeAll
    static void boot() { TestStart.boot(); }

    @AfterEach
    void cleanUp() { restore(MIN, MAX); }

    /** A 3x5 plank deck at DECK with the helm (bow towards +z). */
    static LoadedServerShip assembledBoat(net.minecraft.world.item.Item... machinery) {
        return assembledBoat(DECK, machinery);
    }

    /** The deck, the helm one row from the stern (its seat on deck behind it), machinery ahead of it; assembled from the console. */
    static LoadedServerShip assembledBoat(BlockPos deck, net.minecraft.world.item.Item... machinery) {
        // The ship list must grow by exactly one, and the new ship is then taken at the old size
        // as its index.
        int before = ships().size();
        fill(deck, deck.m_7918_(2, 0, 4), Blocks.f_50705_);
        // Machinery goes down the middle column from deck row 2 onward, one row per item, so on
        // the 5-row deck three items fit; a gyro, for example, lands at offset (1, 0, 2).
        for (int i = 0; i < machinery.length; i++) useItemOn(machinery[i], deck.m_7918_(1, 0, 2 + i), 0.0F);
        useItemOn(WorldWarContent.SHIP_HELM_ITEM.get(), deck.m_7918_(1, 0, 1), 0.0F);
        // Using the helm with the true flag opens its console menu, as ShipHelmConsoleTest checks,
        // while takeTheHelm's false use seats the player instead.
        useBlock(deck.m_7918_(1, 1, 1), true);
        clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
        assertEquals(before + 1, ships().size());
        return ships().get(before);
    }

    /** Right-clicks the ship's helm: the player takes the seat. */
    static ShipHelmSeatVehicle takeTheHelm(LoadedServerShip ship) {
        useBlock(findInShip(ship, WorldWarContent.SHIP_HELM.get()), false);
        // The player must now ride a helm seat, or the test fails here rather than later.
        return assertInstanceOf(ShipHelmSeatVehicle.class, player().m_20202_());
    }

    @Test
    void helmInputFromTheSeatPushesAndTurnsTheShip() {
        LoadedServerShip ship = assembledBoat();
        ShipHelmSeatVehicle seat = takeTheHelm(ship);
        ShipHelmBlockEntity helm = seat.resolveHelm();
        double startZ = ship.getTransform().getPositionInWorld().z();

        // Throttle 1 and rudder 0 for this seat's entity id; the helm takes the throttle at once,
        // before any tick passes.
        WorldWarNetwork.sendHelmInput(seat.m_19879_(), 1, 0);
        assertEquals(1.0F, helm.getThrottle());
        TestStart.tick(10);
        // With the bow on +z and no turn, the whole forward speed shows up in z velocity and none
        // in x.
        assertEquals(WorldWarConfig.helmForwardSpeed(), ship.getVelocity().z(), 1e-6, "full ahead along the bow (+z)");
        assertEquals(0.0, ship.getVelocity().x(), 1e-6);
        assertTrue(ship.getTransform().getPositionInWorld().z() > startZ + 0.2);
        assertSame(seat, player().m_20202_(), "the driver stays at the helm");

        // Reversing with rudder 1 turns the ship, so astern speed is measured along the rotated
        // bow rather than along z.
        WorldWarNetwork.sendHelmInput(seat.m_19879_(), -1, 1);
        TestStart.tick(10);
        assertEquals(-WorldWarConfig.helmReverseSpeed(), velocityAlongBow(ship), 1e-3, "astern");
        assertEquals(-WorldWarConfig.helmTurnRate(), ship.getAngularVelocity().y(), 1e-6, "rudder 1 turns clockwise seen from above");
    }

    @Test
    void theHelmTakesInputOnlyFromItsSeatedDriverAndIdlesWhenTheyLeave() {
        LoadedServerShip ship = assembledBoat();
        ShipHelmSeatVehicle seat = takeTheHelm(ship);
        ShipHelmBlockEntity helm = seat.resolveHelm();
        // An id that is not this seat's is not heard, so the throttle stays at its idle 0.
        WorldWarNetwork.sendHelmInput(seat.m_19879_() + 1000, 1, 1);
        assertEquals(0.0F, helm.getThrottle(), "another seat's id is ignored");
        // Out-of-range inputs 5 and -3 come back clamped to 1 and -1.
        WorldWarNetwork.sendHelmInput(seat.m_19879_(), 5, -3);
        assertEquals(1.0F, helm.getThrottle(), "clamped");
        assertEquals(-1.0F, helm.getRudder());

        // The driver gets up: a few ticks later the helm drops the controls and stops pushing.
        player().m_8127_();
        // The player is moved off the seat, so input sent now is ignored and the held throttle of
        // 1 lingers until the helm notices, within six ticks.
        player().m_6021_(0.5, 0.0, 0.5);
        WorldWarNetwork.sendHelmInput(seat.m_19879_(), 1, 0);
        assertEquals(1.0F, helm.getThrottle(), "only the seated driver is heard");
        TestStart.tick(6);
        assertEquals(0.0F, helm.getThrottle());
        assertEquals(0.0F, helm.getRudder());
        // Once idle, z velocity must hold to within 1e-9 over five more ticks, showing that
        // nothing pushes any more.
        double speed = ship.getVelocity().z();
        TestStart.tick(5);
        assertEquals(speed, ship.getVelocity().z(), 1e-9, "no more push");
    }

    @Test
    void aThrusterAboardTakesOverTheThrottleFromTheHelm() {
        // Placed looking aft it pushes towards the bow at full power; placed looking forward it
        // pushes the other way and only helps as a reverse thruster, capped by the reverse factor.
        float[] placingYaw = {180.0F, 0.0F};
        double[] power = {1.0, WorldWarConfig.thrusterReverseFactor()};
        for (int k = 0; k < 2; k++) {
            // The deck is laid first so the thruster, placed with this pass's yaw at row 3, has a
            // plank to sit on before assembledBoat adds the helm and assembles both.
            fill(DECK, DECK.m_7918_(2, 0, 4), Blocks.f_50705_);
            useItemOn(WorldWarContent.SHIP_THRUSTER_ITEM.get(), DECK.m_7918_(1, 0, 3), placingYaw[k]);
            LoadedServerShip ship = assembledBoat();
            ShipHelmSeatVehicle seat = takeTheHelm(ship);
            TestStart.tick(2);
            WorldWarNetwork.sendHelmInput(seat.m_19879_(), 1, 0);
            TestStart.tick(20);
            assertTrue(ShipControlState.hasEngines(ship.getId(), level().m_46467_()));
            // The helm's own pull would reach its target speed in one tick; the engine accelerates
            // at thrusterAccel (m/s^2) for 20 ticks of 1/20 s, less the force pipeline's tick of delay and the shrinking shortfall.
            double along = velocityAlongBow(ship);
            double expected = WorldWarConfig.thrusterAccel() * power[k];
            // For k 0 the expected speed is thrusterAccel times 1; the measured speed must fall
            // between 75% of that and the value itself.
            assertTrue(along > 0.75 * expected && along <= expected + 1e-9, "thruster " + k + " speed " + along);
            if (k == 0) {
                // Throttle released: the helm stays manned and the engine brakes towards zero.
                WorldWarNetwork.sendHelmInput(seat.m_19879_(), 0, 0);
                TestStart.tick(10);
                assertTrue(velocityAlongBow(ship) < along, "braking, now " + velocityAlongBow(ship));
            }
            // Each pass clears the box itself so the second thruster starts on fresh terrain;
            // cleanUp runs only after the whole test.
            restore(MIN, MAX);
        }
    }

    @Test
    void aGyroRightsATiltedHullAndStopsWhenRemoved() {
        LoadedServerShip plain = assembledBoat();
        // The second boat sits 8 blocks further along +z, clear of the first one's 5-row deck, and
        // carries a gyro at its row 2.
        LoadedServerShip steadied = assembledBoat(DECK.m_7918_(0, 0, 8), WorldWarContent.SHIP_GYRO_ITEM.get());
        tilt(plain, 0.3);
        tilt(steadied, 0.3);
        TestStart.tick(20);
        // With no gyro, the 0.3 radian roll is unchanged after 20 ticks.
        assertEquals(0.3, tilt(plain), 1e-9, "nothing rights a hull without a gyro");
        double righted = tilt(steadied);
        assertTrue(righted < 0.25, "gyro tilt " + righted);

        BlockPos gyro = findInShip(steadied, WorldWarContent.SHIP_GYRO.get());
        // Replacing the gyro's block removes it from the ship; the spin about z must then stay the
        // same for three ticks.
        level().m_7731_(gyro, Blocks.f_50016_.m_49966_(), 3);
        double spin = steadied.getAngularVelocity().z();
        TestStart.tick(3);
        assertEquals(spin, steadied.getAngularVelocity().z(), 1e-9, "no righting torque once the gyro is gone");
    }

    @Test
    void buoyancyBlocksFloatAHullOnTheWater() {
        // This box holds the pool and lies outside MIN to MAX, so it is restored in finally, even
        // when an assertion fails.
        BlockPos min = new BlockPos(6, -4, -10), max = new BlockPos(26, 12, 10);
        try {
            // The two boats stand 9 blocks apart in x, and only the first carries a buoyancy
            // block.
            LoadedServerShip floating = assembledBoat(new BlockPos(9, 2, -6), WorldWarContent.SHIP_BUOYANCY_ITEM.get());
            LoadedServerShip sinking = assembledBoat(new BlockPos(18, 2, -6));
            // A hundred ticks let the hull settle; then on each of the next hundred ticks the keel
            // must stay between -5 and 0.5.
            TestStart.tick(100);
            for (int i = 0; i < 100; i++) {
                TestStart.tick(1);
                double keel = floating.getWorldAABB().minY();
                assertTrue(keel > -5.0 && keel < 0.5, "floats in the pool, keel at " + keel);
            }
            assertTrue(sinking.getWorldAABB().minY() < -50.0, "without buoyancy the hull just falls");
        } finally {
            restore(min, max);
        }
    }

    /**
     * Teleports the ship in place with a pure roll of the given radians about z and zero linear
     * and angular velocity, replacing any earlier rotation.
     */
    static void tilt(LoadedServerShip ship, double roll) {
        org.valkyrienskies.core.impl.world.ServerShipWorld.of(level()).teleportShip(ship,
            new org.valkyrienskies.core.impl.game.ShipTeleportDataImpl(ship.getTransform().getPositionInWorld(),
                new org.joml.Quaterniond().rotateZ(roll), new org.joml.Vector3d(), new org.joml.Vector3d(),
                org.valkyrienskies.mod.common.VSGameUtilsKt.getDimensionId(level()), 1.0, null));
    }

    static double tilt(LoadedServerShip ship) {
        // Tilt is the angle between the ship's up axis in world space and world up, taken as the
        // acos of the rotated up vector's y; after a roll of 0.3, y is cos 0.3, so 0.3 comes back.
        return Math.acos(ship.getTransform().getShipToWorldRotation().transform(new org.joml.Vector3d(0, 1, 0)).y);
    }

    static double velocityAlongBow(LoadedServerShip ship) {
        // Projects the velocity onto the bow's world direction (the ship's +z rotated) using only
        // x and z; unturned, the bow is (0, 0, 1) and the result is just z velocity.
        org.joml.Vector3d bow = ship.getTransform().getShipToWorldRotation().transform(new org.joml.Vector3d(0, 0, 1));
        return ship.getVelocity().x() * bow.x + ship.getVelocity().z() * bow.z;
    }
}
