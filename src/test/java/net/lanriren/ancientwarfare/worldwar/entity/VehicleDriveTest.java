/*
 * Drives an armored car and a heavy tank through the drive-input network call and checks the
 * motion, steering, turret work and firing that each tick produces. drive sends one packet then
 * ticks, so input arrives before every tick; without fresh input the car stops after 5 ticks. The
 * after-each reset clears Guns state and the area the vehicles use, including the wall one test
 * builds.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.network.WorldWarNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VehicleDriveTest {
    /**
     * Start column at a block centre; x must stay exactly here while a vehicle drives along +z.
     */
    private static final double X = -40.5;
    private static final double Z = 0.5;

    @AfterEach
    void reset() {
        Guns.reset();
        Guns.clearBlocks(new BlockPos(-46, 0, -6), new BlockPos(-35, 3, 20));
    }

    private static void drive(ArmoredCarEntity car, int forward, int turn, int turret, int pitch, boolean fire, int ticks) {
        for (int i = 0; i < ticks; i++) {
            WorldWarNetwork.sendDriveInput(car.m_19879_(), forward, turn, turret, pitch, fire);
            TestStart.tick(1);
        }
    }

    @Test
    void armoredCarDrivesSteersAndWorksItsTurretGun() {
        TestStart.boot();
        ArmoredCarEntity car = Guns.spawn(WorldWarContent.ARMORED_CAR_ENTITY.get(), X, 0, Z, 0F);
        car.m_6836_(0, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get()));
        Guns.crew(car);
        // Full throttle: speed climbs 0.012 a tick, the car rolls along its heading (+z at yaw 0).
        drive(car, 1, 0, 0, 0, false, 20);
        // Speed rises 0.012 each tick and the car moves by the new speed, so 20 ticks cover 0.012
        // times 1+2+...+20 = 210, that is 2.52 blocks.
        assertEquals(0.012 * 210, car.m_20189_() - Z, 1e-6);
        assertEquals(X, car.m_20185_(), 1e-9);
        assertEquals(0.0, car.m_20186_(), 1e-9);
        assertTrue(car.getWheelRotation() > 0F);
        // Steering at full speed turns 2.4 degrees a tick.
        drive(car, 1, 1, 0, 0, false, 5);
        // Five ticks at 2.4 degrees give 12 degrees of yaw.
        assertEquals(12F, car.m_146908_(), 1e-3);
        // Turret and gun keys: the turret turns and the gun fires its belt.
        drive(car, 0, 0, 1, 1, true, 3);
        // Over three ticks the turret turns 2 degrees a tick to 6, elevation rises 1 a tick to 3,
        // and one round fires each tick, so slot 0's stack reads 3.
        assertEquals(6F, car.getTurretYaw(), 1e-4);
        assertEquals(3F, car.getElevation(), 1e-4);
        assertEquals(3, car.getShotSequence());
        assertEquals(3, car.m_8020_(0).m_41773_());
        // The plain gun packet does not steer a car.
        drive(car, 0, 0, 0, 0, false, 1);
        float turret = car.getTurretYaw();
        // The plain gun input asks for a turn and a shot, yet neither the turret nor the shot
        // count changes.
        WorldWarNetwork.sendInput(car.m_19879_(), 1, 0, true);
        TestStart.tick(1);
        assertEquals(turret, car.getTurretYaw());
        assertEquals(3, car.getShotSequence());

        // Without fresh input the car stops dead after 5 ticks.
        TestStart.tick(5);
        assertTrue(car.isNpcStationary());
        double z = car.m_20189_();
        TestStart.tick(5);
        assertEquals(z, car.m_20189_(), 1e-9);

        // A wall ahead stops it.
        int wallZ = (int) Math.floor(z) + 6;
        for (int dx = -4; dx <= 4; dx++) {
            TestStart.level().m_46597_(new BlockPos((int) Math.floor(X) + dx, 0, wallZ), Blocks.f_50069_.m_49966_());
            TestStart.level().m_46597_(new BlockPos((int) Math.floor(X) + dx, 1, wallZ), Blocks.f_50069_.m_49966_());
        }
        drive(car, 1, 0, 0, 0, false, 40);
        double stopped = car.m_20189_();
        // It halts more than 2 blocks on but more than 1.5 blocks before the wall.
        assertTrue(stopped > z + 2 && stopped < wallZ - 1.5, "stopped short of the wall: " + stopped);
        // Further throttle against the wall moves it not at all.
        drive(car, 1, 0, 0, 0, false, 5);
        assertEquals(stopped, car.m_20189_(), 1e-9);
    }

    @Test
    void heavyTankTurnsInPlaceAndFiresShells() {
        TestStart.boot();
        HeavyTankEntity tank = Guns.spawn(WorldWarContent.HEAVY_TANK_ENTITY.get(), X, 0, Z, 0F);
        tank.m_6836_(0, new ItemStack(WorldWarContent.ARTILLERY_SHELL.get(), 2));
        tank.setElevation(20F);
        Guns.crew(tank);
        // Ten ticks of turn with no throttle give 16 degrees, 1.6 a tick, and the tank stays on
        // its starting spot.
        drive(tank, 0, 1, 0, 0, false, 10);
        assertEquals(16F, tank.m_146908_(), 1e-3);
        assertEquals(X, tank.m_20185_(), 1e-9);
        assertEquals(Z, tank.m_20189_(), 1e-9);
        // One shell per press of the trigger.
        drive(tank, 0, 0, 0, 0, true, 5);
        assertEquals(1, Guns.near(TankShellEntity.class, tank, 30).size());
        assertEquals(1, tank.m_8020_(0).m_41613_());
        drive(tank, 0, 0, 0, 0, false, 1);
        // A released tick and then a fresh press fire the second shell, emptying the slot.
        drive(tank, 0, 0, 0, 0, true, 1);
        assertEquals(2, tank.getShotSequence());
        assertTrue(tank.m_8020_(0).m_41619_());
        // Forward at 0.18 a tick at most.
        drive(tank, 1, 0, 0, 0, false, 40);
        double yaw = Math.toRadians(16F);
        double travelled = Math.hypot(tank.m_20185_() - X, tank.m_20189_() - Z);
        // Speed climbs 0.012 a tick to the 0.18 cap at tick 15, covering 0.012 times 120 = 1.44,
        // then 25 ticks at 0.18 add 4.5, for 5.94 blocks.
        assertEquals(0.012 * (15 * 16 / 2) + 0.18 * 25, travelled, 1e-6);
        // At yaw 16 degrees the heading leans toward -x, so the x share of the travel is
        // -sin(16°).
        assertEquals(-Math.sin(yaw), (tank.m_20185_() - X) / travelled, 1e-6);
    }
}
