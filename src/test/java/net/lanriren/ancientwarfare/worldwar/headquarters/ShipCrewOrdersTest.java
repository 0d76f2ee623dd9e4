/*
 * Builds a Valkyrien Skies boat, puts a captain at its helm and a gunner in a deck turret, and
 * then drives them with headquarters orders. Move, attack and stop commands are checked against
 * the helm's throttle and rudder, the ship's position and bearing, and the status text each crew
 * member reports. Other tests cover how a ship group may form: the captain aboard, members on the
 * same ship, one captain per group and at most 32 members. Tests that need water call lake(true).
 * After each test the ship area is restored, the shared cleanup runs and the floor is rebuilt, in
 * that order.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import static net.lanriren.ancientwarfare.worldwar.headquarters.HqOrdersKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState;
import net.lanriren.ancientwarfare.worldwar.compat.ShipTestKit;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;
import net.lanriren.ancientwarfare.worldwar.entity.SmallTurretEntity;
import net.lanriren.ancientwarfare.worldwar.menu.ShipHelmMenu;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.LoadedServerShip;

/** J29 ship groups and J31: a captained ship group under headquarters orders. */
class ShipCrewOrdersTest {
    /**
     * The boat's deck runs from here to DECK + (2, 0, 4), that is x 20..22 and z -20..-16 at y 2,
     * which tearDown's restore box (18, 1, -22)..(24, 6, -14) encloses with a margin.
     */
    private static final BlockPos DECK = new BlockPos(20, 2, -20);

    @AfterEach
    void tearDown() {
        ShipTestKit.restore(new BlockPos(18, 1, -22), new BlockPos(24, 6, -14));
        cleanup();
        lake(false);
    }

    /**
     * Turns the floor from x 6..36, z -30..60 into water four deep; or puts the whole floor back
     * (stone and the pool), craters from the turret's shells included.
     */
    private static void lake(boolean water) {
        // With water, x runs 6..35 and z -30..59 (the upper bounds are exclusive), and every layer
        // from y -4 to -1 becomes water. Without water, x and z run -64..63 and only x 8..23, z
        // -8..7, y -3..-1 turns back into water. Everything else, including y -4 under the pool,
        // becomes stone.
        int x0 = water ? 6 : -64, x1 = water ? 36 : 64, z0 = water ? -30 : -64, z1 = water ? 60 : 64;
        for (int x = x0; x < x1; x++) for (int z = z0; z < z1; z++) for (int y = -4; y <= -1; y++) {
            boolean pool = water || x >= 8 && x < 24 && z >= -8 && z < 8 && y >= -3;
            level().m_7731_(new BlockPos(x, y, z), pool ? Blocks.f_49990_.m_49966_() : Blocks.f_50069_.m_49966_(), 3);
        }
    }

    /** A 3x5 plank boat with a buoyancy block and the helm at its stern (bow to +z), assembled at its console. */
    private static LoadedServerShip boat() {
        // Lays the 3x5 plank deck and uses the buoyancy item on its middle (21, 2, -18) and the
        // helm item on the stern centre (21, 2, -20). A click at (21, 3, -20) opens the helm's
        // menu, and the assemble button makes the ship, the first one listed.
        ShipTestKit.fill(DECK, DECK.m_7918_(2, 0, 4), Blocks.f_50705_);
        ShipTestKit.useItemOn(WorldWarContent.SHIP_BUOYANCY_ITEM.get(), DECK.m_7918_(1, 0, 2), 0.0F);
        ShipTestKit.useItemOn(WorldWarContent.SHIP_HELM_ITEM.get(), DECK.m_7918_(1, 0, 0), 0.0F);
        ShipTestKit.useBlock(DECK.m_7918_(1, 1, 0), true);
        ShipTestKit.clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
        return ShipTestKit.ships().get(0);
    }

    @Test
    void captainSteersTheShipAndTheTurretCrewEngages() {
        // The water goes in first, so the ship has water to sail on.
        lake(true);
        LoadedServerShip ship = boat();
        ShipHelmBlockEntity helm = (ShipHelmBlockEntity) level().m_7702_(ShipTestKit.findInShip(ship, WorldWarContent.SHIP_HELM.get()));
        int id = openHeadquarters();
        // The captain starts at (21.5, 3, -19.5) over the helm cell and the gunner at (20.5, 3,
        // -16.5) near the bow. Both are mounted before the group is made.
        PlayerOwnedNpcEntity captain = spawn(WorldWarContent.SHIP_CAPTAIN_ENTITY.get(), 21.5, 3, -19.5);
        captain.setOwner(player().m_20148_());
        assertTrue(captain.m_7998_(helm.ensureMount(), true));
        SmallTurretEntity turret = spawn(WorldWarContent.SMALL_TURRET_ENTITY.get(), 20.5, 3, -16.5);
        PlayerOwnedNpcEntity gunner = soldier(20.5, -16.5);
        assertTrue(gunner.m_7998_(turret, true));
        TestStart.tick(100);

        // A group holding a captain at the helm and crew on the same ship becomes a ship group:
        // its type is ship, its captain is set, and its name matches the 第<number>战斗艇 pattern.
        HeadquartersNetwork.createGroup(id, ids(captain, gunner));
        assertEquals("编组已成为船编组", HeadquartersClientState.groupResult().message());
        HeadquartersGroupsData.Group group = HeadquartersGroupsData.get(level()).list(player().m_20148_()).get(0);
        assertEquals("ship", group.type());
        assertEquals(captain.m_20148_(), group.captain());
        assertTrue(group.name().matches("第\\d+战斗艇"), group.name());

        double startZ = ship.getTransform().getPositionInWorld().z();
        // The target at z 50 lies straight ahead of a helm near z -20, 70 blocks off, so one tick
        // later the throttle is full and the rudder is near 0.
        HeadquartersNetwork.command(id, false, new BlockPos(21, 0, 50), ids(captain, gunner));
        assertEquals("已下达移动命令（2）", feedback());
        TestStart.tick(1);
        assertEquals(1.0F, helm.getThrottle(), "full ahead, the destination lies 70 blocks off the bow");
        assertEquals(0.0F, helm.getRudder(), 0.05F);
        // Ninety-nine more ticks move the ship over 2 blocks along +z. The captain reports
        // sailing, the gunner reports guarding aboard, and the gunner's ship id matches the ship.
        TestStart.tick(99);
        assertTrue(ship.getTransform().getPositionInWorld().z() > startZ + 2.0, "ship at " + ship.getTransform().getPositionInWorld());
        assertTrue(HeadquartersOrders.status(captain).startsWith("航行中"), HeadquartersOrders.status(captain));
        assertEquals("随船警戒", HeadquartersOrders.status(gunner));
        assertEquals(ship.getId(), WorldWarVsCompat.shipIdForCrewMember(gunner), "the gunner's turret rides along");

        // Attack a spot ahead to starboard (bearing about -18): the captain stops and swings the
        // nearer broadside (heading +72, not -108) toward it; the turret lays on the spot.
        HeadquartersNetwork.command(id, true, new BlockPos(30, 0, 10), ids(captain, gunner));
        // From the helm near (21, -20), the point (30, 10) is 9 across and 30 ahead; atan(9 / 30)
        // is about 17 degrees, hence the bearing of about -18.
        double before = WorldWarVsCompat.shipBearing(level(), helm.m_58899_());
        TestStart.tick(1);
        // One tick is enough for the captain to pick broadside side 1 and put the rudder hard
        // over.
        assertEquals(1, captain.getPersistentData().m_128451_("AwBroadside"));
        assertEquals(1.0F, helm.getRudder());
        TestStart.tick(99);
        // After 100 ticks the ship has stopped (throttle 0) and turned more than 5 degrees. The
        // turret has a bombard point, and both crew are still mounted where they were.
        assertEquals("舷侧对敌", HeadquartersOrders.status(captain));
        assertEquals(0.0F, helm.getThrottle());
        assertTrue(WorldWarVsCompat.shipBearing(level(), helm.m_58899_()) > before + 5.0, "turning to port");
        assertEquals("炮击坐标", HeadquartersOrders.status(gunner));
        assertTrue(turret.hasBombardPoint());
        assertTrue(captain.m_6084_() && captain.m_20202_() != null, "the captain is still at the helm");
        assertSame(turret, gunner.m_20202_());
    }

    @Test
    void shipGroupTakesItsCaptainAndCrewOnlyFromAboard() {
        int id = openHeadquarters();
        // A captain standing on the ground cannot form a ship group, and the refused group is not
        // left behind.
        PlayerOwnedNpcEntity ashore = spawn(WorldWarContent.SHIP_CAPTAIN_ENTITY.get(), -10.5, 0, -10.5);
        ashore.setOwner(player().m_20148_());
        PlayerOwnedNpcEntity rifle = soldier(-12.5, -10.5);
        HeadquartersNetwork.createGroup(id, ids(ashore, rifle));
        assertFalse(HeadquartersClientState.groupResult().success());
        assertEquals("船长不在船上，无法组成船编组", HeadquartersClientState.groupResult().message());
        assertTrue(HeadquartersClientState.groups().isEmpty(), "the half-made group is removed again");

        LoadedServerShip ship = boat();
        ShipHelmBlockEntity helm = (ShipHelmBlockEntity) level().m_7702_(ShipTestKit.findInShip(ship, WorldWarContent.SHIP_HELM.get()));
        id = openHeadquarters();
        PlayerOwnedNpcEntity captain = spawn(WorldWarContent.SHIP_CAPTAIN_ENTITY.get(), 21.5, 3, -19.5);
        captain.setOwner(player().m_20148_());
        assertTrue(captain.m_7998_(helm.ensureMount(), true));
        SmallTurretEntity turret = spawn(WorldWarContent.SMALL_TURRET_ENTITY.get(), 20.5, 3, -16.5);
        PlayerOwnedNpcEntity gunner = soldier(20.5, -16.5);
        assertTrue(gunner.m_7998_(turret, true));
        // The captain aboard plus a soldier ashore are not on one ship, so no group is made.
        HeadquartersNetwork.createGroup(id, ids(captain, rifle));
        assertEquals("不属于同一艘船，未更改编组", HeadquartersClientState.groupResult().message());
        assertTrue(HeadquartersClientState.groups().isEmpty());

        // The gunner alone forms a plain group, and the captain alone forms the ship group that
        // the additions below are tested against.
        HeadquartersNetwork.createGroup(id, ids(gunner));
        UUID turrets = HeadquartersClientState.groupResult().groupId();
        HeadquartersNetwork.createGroup(id, ids(captain));
        UUID group = HeadquartersClientState.groupResult().groupId();
        // Adding the soldier ashore is refused for being off the ship, and adding the captain
        // ashore is refused because the group already has a captain. Only the gunner is accepted.
        HeadquartersNetwork.addToGroup(id, group, ids(rifle));
        assertEquals("不属于同一艘船，未更改编组", HeadquartersClientState.groupResult().message());
        HeadquartersNetwork.addToGroup(id, group, ids(ashore));
        assertEquals("该编组已有船长", HeadquartersClientState.groupResult().message());
        HeadquartersNetwork.addToGroup(id, group, ids(gunner));
        assertTrue(HeadquartersClientState.groupResult().success());
        HeadquartersGroupsData.Group ships = HeadquartersGroupsData.get(level()).get(player().m_20148_(), group);
        assertEquals(ids(captain, gunner), ships.members());
        assertEquals(captain.m_20148_(), ships.captain());
        // Moving the gunner leaves its old group in place with an empty member list.
        assertEquals(List.of(), HeadquartersGroupsData.get(level()).get(player().m_20148_(), turrets).members(),
                "the gunner left its turret group");
    }

    @Test
    void aNewOrderOrAStopDropsTheLastFormationsAttackPoint() {
        lake(true);
        LoadedServerShip ship = boat();
        ShipHelmBlockEntity helm = (ShipHelmBlockEntity) level().m_7702_(ShipTestKit.findInShip(ship, WorldWarContent.SHIP_HELM.get()));
        int id = openHeadquarters();
        PlayerOwnedNpcEntity captain = spawn(WorldWarContent.SHIP_CAPTAIN_ENTITY.get(), 21.5, 3, -19.5);
        captain.setOwner(player().m_20148_());
        assertTrue(captain.m_7998_(helm.ensureMount(), true));
        HeadquartersNetwork.createGroup(id, ids(captain));
        // A formation attack to starboard, then a plain attack ahead to port: the captain turns the
        // port side (rudder -1) to the new point, not the starboard side to the old one.
        HeadquartersNetwork.formationCommand(id, true, new Vec3(30.5, 0, 10.5), 0F, HeadquartersFormation.DEFAULT, ids(captain));
        HeadquartersNetwork.command(id, true, new BlockPos(12, 0, 10), ids(captain));
        TestStart.tick(1);
        assertEquals(-1.0F, helm.getRudder());
        // A move order after the attack puts the ship back under way at full throttle.
        HeadquartersNetwork.command(id, false, new BlockPos(21, 0, 50), ids(captain));
        TestStart.tick(1);
        assertTrue(HeadquartersOrders.status(captain).startsWith("航行中"), HeadquartersOrders.status(captain));
        assertEquals(1.0F, helm.getThrottle());

        // The stop comes straight after a formation attack, with no tick between, and still clears
        // the AwHqX tag.
        HeadquartersNetwork.formationCommand(id, true, new Vec3(30.5, 0, 10.5), 0F, HeadquartersFormation.DEFAULT, ids(captain));
        HeadquartersNetwork.stop(id, ids(captain));
        assertFalse(captain.getPersistentData().m_128441_("AwHqX"));
    }

    @Test
    void anOversizeShipGroupIsRefusedAndLeavesNoGroup() {
        // A longer deck, so the crew stands more than 4 blocks from the helm (nearer, each would count as a captain).
        ShipTestKit.fill(DECK.m_7918_(0, 0, 5), DECK.m_7918_(2, 0, 11), Blocks.f_50705_);
        LoadedServerShip ship = boat();
        ShipHelmBlockEntity helm = (ShipHelmBlockEntity) level().m_7702_(ShipTestKit.findInShip(ship, WorldWarContent.SHIP_HELM.get()));
        int id = openHeadquarters();
        PlayerOwnedNpcEntity captain = spawn(WorldWarContent.SHIP_CAPTAIN_ENTITY.get(), 21.5, 3, -19.5);
        captain.setOwner(player().m_20148_());
        assertTrue(captain.m_7998_(helm.ensureMount(), true));
        List<UUID> crew = new ArrayList<>();
        // The 33 sailors stand on an i % 3 by i % 4 grid, x 20.5..22.5 and z -13.5..-10.5, at
        // least 6 blocks from the helm's z -19.5.
        for (int i = 0; i < 33; i++) {
            PlayerOwnedNpcEntity sailor = spawn(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), 20.5 + i % 3, 3, -13.5 + i % 4);
            sailor.setOwner(player().m_20148_());
            crew.add(sailor.m_20148_());
        }
        // Putting the captain at index 1 gives 34 ids, two over the limit of 32.
        crew.add(1, captain.m_20148_());
        HeadquartersNetwork.createGroup(id, crew);
        assertFalse(HeadquartersClientState.groupResult().success());
        assertEquals("船编组最多容纳 32 人", HeadquartersClientState.groupResult().message());
        assertTrue(HeadquartersClientState.groups().isEmpty());

        // The first 32 ids, the captain and 31 sailors, are accepted. Adding the last two is
        // refused, and the group stays at 32.
        HeadquartersNetwork.createGroup(id, crew.subList(0, 32));
        assertTrue(HeadquartersClientState.groupResult().success());
        HeadquartersNetwork.addToGroup(id, HeadquartersClientState.groupResult().groupId(), crew.subList(32, 34));
        assertFalse(HeadquartersClientState.groupResult().success());
        assertEquals(32, HeadquartersClientState.groups().get(0).members().size());
    }
}
