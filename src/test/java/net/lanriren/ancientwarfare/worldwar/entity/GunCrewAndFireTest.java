/*
 * Tests gun entities with a player at the controls. It covers seating and dismounting, how fast
 * the gun turns and elevates, rate of fire and ammunition use, spread, twin-barrel salvos, turning
 * the mount itself, and shots stopped by a world block or by the gun's own ship hull. Aiming input
 * always goes through the mod's network channel, one packet per tick from the hold helper and then
 * one server tick. Everything the tests assert is therefore the server's answer to those packets.
 * The Guns helper places and crews the guns, and the after-each step resets it and clears the
 * block area. The ship test also changes a config value and rebuilds its region in a finally
 * block.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.ShipTestKit;
import net.lanriren.ancientwarfare.worldwar.menu.ShipHelmMenu;
import net.lanriren.ancientwarfare.worldwar.network.WorldWarNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GunCrewAndFireTest {
    private static final double X = -20.5;
    private static final double Z = -20.5;

    @AfterEach
    void reset() {
        Guns.reset();
        Guns.clearBlocks(new BlockPos(-26, 0, -26), new BlockPos(-15, 4, -15));
    }

    /** One Input packet per tick through the mod's channel, then a server tick. */
    private static void hold(AAMachineGunEntity gun, int yaw, int pitch, boolean fire, int ticks) {
        for (int i = 0; i < ticks; i++) {
            WorldWarNetwork.sendInput(gun.m_19879_(), yaw, pitch, fire);
            TestStart.tick(1);
        }
    }

    private static ItemStack belt(int spent) {
        ItemStack belt = new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get());
        // The damage value is the number of rounds already spent from this belt, so belt(0) is
        // full.
        belt.m_41721_(spent);
        return belt;
    }

    @Test
    void rightClickSeatsOneRiderAndDismountPutsHimBeside() {
        TestStart.boot();
        AAMachineGunEntity gun = Guns.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), X, 0, Z, 0F);
        ServerPlayer player = Guns.crew(gun);
        assertSame(gun, player.m_20202_());
        assertSame(player, gun.m_6688_());
        TestStart.tick(1);
        // The seat sits behind the barrel (barrel points +z at yaw 0).
        assertEquals(new Vec3(X, AAMachineGunEntity.SEAT_FEET_HEIGHT, Z - 0.903125), player.m_20182_());

        ArmySoldierEntity soldier = Guns.spawn(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), X + 2, 0, Z, 0F);
        // A gun seats one rider. While the player is aboard, the soldier cannot board.
        assertFalse(soldier.m_20329_(gun), "the one seat is taken");

        player.m_8127_();
        assertNull(player.m_20202_());
        assertTrue(gun.m_20197_().isEmpty());
        // First free spot: 1.4 to the side and 0.7 back.
        assertEquals(X + 1.4, player.m_20185_(), 1e-6);
        assertEquals(Z - 0.7, player.m_20189_(), 1e-6);
        // Now the soldier may take it.
        assertTrue(soldier.m_20329_(gun));
    }

    @Test
    void machineGunTurnsElevatesAndFiresOneRoundATickFromTheBelt() {
        TestStart.boot();
        AAMachineGunEntity gun = Guns.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), X, 0, Z, 0F);
        // Slot 0 holds a belt with 4094 rounds spent. Per the assertions below, it holds two more
        // rounds before it runs dry.
        gun.m_6836_(0, belt(4094));
        gun.m_6836_(1, belt(0));
        Guns.crew(gun);
        hold(gun, 1, 1, true, 4);
        // Four ticks at +1 give 4 × 2 = 8 degrees of turret yaw and 4 × 1 = 4 degrees of
        // elevation.
        assertEquals(8F, gun.getTurretYaw(), 1e-4);
        assertEquals(4F, gun.getElevation(), 1e-4);
        // Four ticks with the trigger held give four tracers: one round per tick.
        assertEquals(4, Guns.near(TracerBulletEntity.class, gun, 40).size());
        // The nearly spent belt ran out after two rounds and left its slot; the next belt took over.
        assertTrue(gun.m_8020_(0).m_41619_());
        // The last two of the four rounds came from the belt in slot 1, whose damage value now
        // reads 2.
        assertEquals(2, gun.m_8020_(1).m_41773_());

        // Out-of-range input is clamped to one step a tick; elevation stops at its limits.
        hold(gun, -100, 127, false, 80);
        assertEquals(AAMachineGunEntity.MAX_ELEVATION, gun.getElevation(), 1e-4);
        // Eighty ticks clamped to one step of -2 degrees turn the turret 160 degrees, from 8 to
        // -152. It has no yaw limit like the one elevation has.
        assertEquals(Math.round(8F - 160F), Math.round(gun.getTurretYaw()));
        hold(gun, 0, -1, false, 80);
        assertEquals(0F, gun.getElevation(), 1e-4);

        // Input goes stale after 5 ticks: the trigger is released.
        int before = gun.getShotSequence();
        WorldWarNetwork.sendInput(gun.m_19879_(), 0, 0, true);
        TestStart.tick(10);
        // A single packet with the trigger held keeps the gun firing for five ticks, then the
        // stale input is dropped. So 10 ticks give exactly 5 more shots.
        assertEquals(before + 5, gun.getShotSequence());

        // A player not riding this gun cannot steer it.
        TestStart.player().m_8127_();
        float yaw = gun.getTurretYaw();
        // These packets still arrive, but the gun no longer has this player as its rider, so they
        // must not move or fire it.
        hold(gun, 1, 0, true, 3);
        assertEquals(yaw, gun.getTurretYaw());
        assertEquals(before + 5, gun.getShotSequence());
    }

    @Test
    void shellGunsFireAtTheirIntervalWithSpreadAndTwinCannonsFireSalvos() {
        TestStart.boot();
        AACannonEntity cannon = Guns.spawn(WorldWarContent.AA_CANNON_ENTITY.get(), X, 0, Z, 0F);
        cannon.m_6836_(0, new ItemStack(WorldWarContent.ARTILLERY_SHELL.get(), 5));
        // A belt is not this gun's ammunition.
        cannon.m_6836_(1, belt(0));
        // The cannon refused the belt put into slot 1, which stays empty.
        assertTrue(cannon.m_8020_(1).m_41619_());
        cannon.setElevation(45F);
        Guns.crew(cannon);
        hold(cannon, 0, 0, true, 1);
        List<FlakShellEntity> shells = Guns.near(FlakShellEntity.class, cannon, 20);
        assertEquals(1, shells.size());
        Vec3 bore = cannon.getFiringDirection();
        // The angle between the shell's flight direction and the bore. Math.min keeps rounding
        // from pushing the dot product past 1, where acos would return NaN.
        double off = Math.toDegrees(Math.acos(Math.min(1, shells.get(0).m_20184_().m_82541_().m_82526_(bore))));
        assertTrue(off > 0 && off <= 0.55 + 1e-6, "scattered within flakSpreadDegrees: " + off);
        hold(cannon, 0, 0, true, 20);
        // One tick plus twenty more is 21 ticks. At a 10-tick interval, shots come at ticks 0, 10
        // and 20, using 3 of the 5 shells and leaving 2.
        assertEquals(3, cannon.getShotSequence(), "ticks 0, 10 and 20 of 21");
        assertEquals(2, cannon.m_8020_(0).m_41613_());
        Guns.reset();

        HeavyCannonTwinEntity twin = Guns.spawn(WorldWarContent.HEAVY_CANNON_TWIN_ENTITY.get(), X, 0, Z, 90F);
        twin.m_6836_(0, new ItemStack(WorldWarContent.LARGE_ARTILLERY_SHELL.get(), 3));
        twin.setElevation(30F);
        Guns.crew(twin);
        // Semi-automatic: a held trigger fires one salvo (both barrels), a new press another.
        hold(twin, 1, 0, true, 1);
        // A single trigger tick fires a salvo of two large shells, one per barrel.
        assertEquals(2, Guns.near(LargeShellEntity.class, twin, 20).size());
        hold(twin, 1, 0, true, 69);
        // Holding the trigger for 69 more ticks adds no shot. The trigger must be released before
        // the next salvo.
        assertEquals(1, twin.getShotSequence());
        assertEquals(1, twin.m_8020_(0).m_41613_());
        // One released tick, then one pressed tick, counts as a new press.
        hold(twin, 0, 0, false, 1);
        hold(twin, 0, 0, true, 1);
        // The second salvo ran dry after one shell.
        assertEquals(2, twin.getShotSequence());
        assertTrue(twin.m_8020_(0).m_41619_());
        // The mount itself turns, 12 degrees a second, and keeps within the traverse arc.
        assertEquals(90F + 70 * 0.6F, twin.m_146908_(), 1e-3);
        assertEquals(0F, twin.getTurretYaw());
        hold(twin, 1, 0, false, 200);
        // Another 200 ticks would add 120 degrees, but the traverse arc stops the mount at 210,
        // 120 degrees past its 90-degree spawn facing. The yaw reads back as 210 - 360 = -150.
        assertEquals(Math.round(90F + 120F - 360F), Math.round(twin.m_146908_()));
    }

    @Test
    void aBlockedMuzzleStopsTheShotWithoutSpendingAmmunition() {
        TestStart.boot();
        FixedMachineGunEntity gun = Guns.spawn(WorldWarContent.FIXED_MACHINE_GUN_ENTITY.get(), X, 0, Z, 0F);
        gun.m_6836_(0, belt(0));
        Vec3 muzzle = gun.getMuzzlePosition();
        // The stone goes into the block that contains the muzzle point, so the first round would
        // start inside it.
        BlockPos wall = BlockPos.m_274446_(muzzle);
        TestStart.level().m_46597_(wall, Blocks.f_50069_.m_49966_());
        Guns.crew(gun);
        hold(gun, 0, 0, true, 3);
        assertEquals(0, gun.getShotSequence());
        assertEquals(0, gun.m_8020_(0).m_41773_());
        // The muzzle is blocked by an ordinary world block, not the gun's own ship, so the hull
        // flag stays false.
        assertFalse(gun.isSelfBlockedByHull());
        TestStart.level().m_46597_(wall, Blocks.f_50016_.m_49966_());
        hold(gun, 0, 0, true, 1);
        assertEquals(1, gun.getShotSequence());
        // The fixed gun may depress to -15 degrees.
        hold(gun, 0, -1, false, 30);
        // Thirty ticks of pitch -1 from 1 degree reach FixedMachineGunEntity.MIN_ELEVATION and
        // stay there.
        assertEquals(FixedMachineGunEntity.MIN_ELEVATION, gun.getElevation(), 1e-4);
    }

    @Test
    void theGunsOwnShipHullInTheWayStopsTheShot() {
        TestStart.boot();
        BlockPos deck = new BlockPos(-50, 20, -50);
        // The current clearance is saved so the finally block can restore it, even if an assertion
        // fails after the config has been changed.
        double clearance = WorldWarConfig.gunSelfClearance();
        try {
            // The deck runs x -50..-46, z -50..-40 at y 20.
            ShipTestKit.fill(deck, deck.m_7918_(4, 0, 10), Blocks.f_50705_);
            // A superstructure block 4.5 blocks ahead of the gun.
            ShipTestKit.fill(new BlockPos(-48, 21, -43), new BlockPos(-48, 23, -43), Blocks.f_50705_);
            // The ship is assembled as a player would do it: place the helm on the deck, sneak-use
            // it, click the assemble button, then close the menu.
            ShipTestKit.useItemOn(WorldWarContent.SHIP_HELM_ITEM.get(), deck, 0F);
            ShipTestKit.useBlock(deck.m_7494_(), true);
            ShipTestKit.clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
            TestStart.player().m_6915_();
            assertEquals(1, ShipTestKit.ships().size());
            // The gun stands on the deck at z -47.5 facing +z. The superstructure column at z -43
            // is therefore 4.5 blocks ahead of it.
            AAMachineGunEntity gun = Guns.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), -47.5, 21, -47.5, 0F);
            gun.m_6836_(0, belt(0));
            Guns.crew(gun);
            hold(gun, 0, 0, true, 2);
            assertEquals(0, gun.getShotSequence());
            // The shot was blocked by the gun's own ship hull, and no round was taken from the
            // belt.
            assertTrue(gun.isSelfBlockedByHull());
            assertEquals(0, gun.m_8020_(0).m_41773_());
            // With the check switched off the same shot leaves.
            WorldWarConfig.GUN_SELF_CLEARANCE.set(0.0);
            hold(gun, 0, 0, true, 1);
            assertEquals(1, gun.getShotSequence());
            assertFalse(gun.isSelfBlockedByHull());
        } finally {
            WorldWarConfig.GUN_SELF_CLEARANCE.set(clearance);
            // The restore box (x -52..-43, y 18..26, z -52..-38) covers the deck, the
            // superstructure and the gun. Restoring also deletes the ship.
            ShipTestKit.restore(new BlockPos(-52, 18, -52), new BlockPos(-43, 26, -38));
        }
    }
}
