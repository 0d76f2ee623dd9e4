/*
 * Checks how things in the world meet an assembled ship's hull, using ships built by
 * ShipDriveTest.assembledBoat and positions converted between shipyard and world space through the
 * ship's transform. One test parks a bomber on a deck and shows the bomber and its takeoff point
 * carried along by the moving ship. The others send an armed torpedo and a tank shell into the
 * hull and check that the struck ship block is gone and that the blast sits at the hull's world
 * position. The MIN to MAX box is restored after each test, and each water test restores its own
 * pool region.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import static net.lanriren.ancientwarfare.worldwar.compat.ShipTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TankShellEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TorpedoEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.LoadedServerShip;

class ShipHullHitsTest {
    private static final BlockPos MIN = new BlockPos(-50, 18, -50);
    private static final BlockPos MAX = new BlockPos(-30, 40, -30);

    @BeforeAll
    static void boot() { TestStart.boot(); }

    @AfterEach
    void cleanUp() { restore(MIN, MAX); }

    @Test
    void aBomberPlacedOnADeckWithItsItemRidesWithTheShipAndKeepsItsDeckAsTakeoffPoint() {
        BlockPos deck = new BlockPos(-46, 25, -48);
        // A 9 by 17 plank area, with assembledBoat laying its 3 by 5 deck and helm at the area's
        // corner.
        fill(deck, deck.m_7918_(8, 0, 16), Blocks.f_50705_);
        LoadedServerShip ship = ShipDriveTest.assembledBoat(deck);
        // Holding the ship static keeps it from falling while the bomber is placed and settles.
        ship.setStatic(true);
        // The item is used on the deck block as the player targets it: at its shipyard position.
        Vector3d plank = ship.getTransform().getWorldToShip().transformPosition(new Vector3d(-41.5, 25.5, -38.5));
        useItemOn(WorldWarContent.BOMBER.get(), BlockPos.m_274561_(plank.x, plank.y, plank.z), 0.0F);
        BomberEntity bomber = null;
        // Picks the bomber from all of the level's entities; if there are several, the last one
        // found is kept.
        for (net.minecraft.world.entity.Entity e : level().m_8583_()) if (e instanceof BomberEntity b) bomber = b;
        bomber.prepareReserveDeployment();
        TestStart.tick(5);
        assertTrue(bomber.m_20096_(), "parked on the deck");
        // A parked height of 26 is the top of deck planks lying at y 25.
        assertEquals(26.0, bomber.m_20186_(), 1e-6);
        assertEquals(ship.getId(), bomber.getDraggingInformation().getLastShipStoodOn());
        assertEquals(new Vec3(-41.5, 26.0, -38.5), bomber.getTakeoffPoint());

        // The ship gets under way (2 blocks a second east; it also falls, having nothing under it).
        Vector3d shipStart = new Vector3d(ship.getTransform().getPositionInWorld());
        ship.setStatic(false);
        // Gives the ship an eastward velocity of 2 without moving it; 20 ticks of 1/20 s should
        // carry it 2 blocks.
        org.valkyrienskies.core.impl.world.ServerShipWorld.of(level()).teleportShip(ship,
            new org.valkyrienskies.core.impl.game.ShipTeleportDataImpl(shipStart, ship.getTransform().getShipToWorldRotation(),
                new Vector3d(2, 0, 0), new Vector3d(), org.valkyrienskies.mod.common.VSGameUtilsKt.getDimensionId(level()), 1.0, null));
        TestStart.tick(20);
        Vector3d moved = new Vector3d(ship.getTransform().getPositionInWorld()).sub(shipStart);
        assertEquals(2.0, moved.x, 0.01);
        // The bomber's x and y must shift by the same offset as the ship, within 0.05.
        assertEquals(-41.5 + moved.x, bomber.m_20185_(), 0.05, "carried along");
        assertEquals(26.0 + moved.y, bomber.m_20186_(), 0.05);
        Vec3 takeoff = bomber.getTakeoffPoint();
        assertEquals(-41.5 + moved.x, takeoff.f_82479_, 1e-6, "the takeoff point follows the deck");
        assertEquals(26.0 + moved.y, takeoff.f_82480_, 1e-6);
    }

    @Test
    void anArmedTorpedoBreachesAHullLyingInTheWater() {
        BlockPos min = new BlockPos(6, -4, -10), max = new BlockPos(26, 12, 10);
        try {
            // Built above the pool with its deck at y 6, the boat is then lowered by 8, which puts
            // the deck at -2.
            LoadedServerShip ship = ShipDriveTest.assembledBoat(new BlockPos(16, 6, -2));
            ship.setStatic(true);
            // Lower the hull into the pool: its deck now lies in the water at y = -2.
            org.valkyrienskies.core.impl.world.ServerShipWorld.of(level()).teleportShip(ship,
                new org.valkyrienskies.core.impl.game.ShipTeleportDataImpl(
                    new Vector3d(ship.getTransform().getPositionInWorld()).add(0, -8, 0), ship.getTransform().getShipToWorldRotation(),
                    new Vector3d(), new Vector3d(), org.valkyrienskies.mod.common.VSGameUtilsKt.getDimensionId(level()), 1.0, null));
            BlockPos helm = findInShip(ship, WorldWarContent.SHIP_HELM.get());
            // The plank in the deck's edge column, one row ahead of the helm: a side plank of the
            // hull.
            BlockPos struck = helm.m_7918_(-1, -1, 1);
            Vec3 side = world(ship, struck);
            // The centre of a block at y -2 lies at -1.5.
            assertEquals(-1.5, side.f_82480_, 1e-6);
            TorpedoEntity torpedo = WorldWarContent.TORPEDO_PROJECTILE.get().m_20615_(level());
            // Released 4 blocks west of the struck block's centre and moving 0.6 a tick east
            // towards it.
            torpedo.configureRelease(null, null, side.m_82520_(-4, 0, 0), new Vec3(0.6, 0, 0));
            // Armed as after its run through the water (the entity's own save keys).
            CompoundTag tag = torpedo.m_20240_(new CompoundTag());
            tag.m_128379_("TorpedoWater", true);
            // Sets the water flag and a run one past the arming distance through the entity's own
            // save and load, so it is armed without having travelled.
            tag.m_128347_("TorpedoDistance", TorpedoEntity.armingDistance() + 1.0);
            torpedo.m_20258_(tag);
            assertTrue(torpedo.isArmed());
            level().m_7967_(torpedo);
            TestStart.tick(10);
            assertTrue(torpedo.m_213877_(), "detonated");
            assertTrue(level().m_8055_(struck).m_60795_(), "the hull is breached at the side it struck");
            // The blast must lie within 1.5 of the struck west face, half a block west of the
            // block's centre.
            assertTrue(torpedo.m_20182_().m_82554_(side.m_82520_(-0.5, 0, 0)) < 1.5, "went off at the struck face, in world space: " + torpedo.m_20182_());
        } finally {
            restore(min, max);
        }
    }

    static Vec3 world(LoadedServerShip ship, BlockPos local) {
        // Converts a shipyard block to the world position of its centre.
        Vector3d w = ship.getTransform().getShipToWorld().transformPosition(new Vector3d(local.m_123341_() + .5, local.m_123342_() + .5, local.m_123343_() + .5));
        return new Vec3(w.x, w.y, w.z);
    }

    @Test
    void aShellStrikingTheHullBlowsAHoleInTheShip() {
        LoadedServerShip ship = ShipDriveTest.assembledBoat();
        ship.setStatic(true);
        BlockPos helm = findInShip(ship, WorldWarContent.SHIP_HELM.get());
        // Three rows ahead of the helm on row 1 is row 4, the last row of the 5-row deck.
        BlockPos plank = helm.m_7918_(0, -1, 3);
        assertTrue(level().m_8055_(plank).m_60713_(Blocks.f_50705_));
        Vec3 target = world(ship, plank);
        TankShellEntity shell = WorldWarContent.TANK_SHELL.get().m_20615_(level());
        // The shell starts 4 above the plank and falls 3 a tick, so it reaches the hull within the
        // 2 ticks.
        Vec3 start = target.m_82520_(0, 4, 0);
        shell.m_146884_(start);
        shell.m_20256_(new Vec3(0, -3, 0));
        level().m_7967_(shell);
        TestStart.tick(2);
        assertTrue(shell.m_213877_(), "the shell detonated on the hull");
        assertTrue(level().m_8055_(plank).m_60795_(), "the struck ship block is gone");
        assertTrue(shell.m_20182_().m_82554_(target) < 1.5, "it went off at the hull in world space: " + shell.m_20182_());
    }
}
