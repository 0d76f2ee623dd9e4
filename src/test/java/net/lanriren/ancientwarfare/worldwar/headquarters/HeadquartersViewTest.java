/*
 * Sends the tactical map's View requests through HeadquartersNetwork.requestView and checks what
 * HeadquartersClientState receives: units with their relation, order, mobility and group type,
 * terrain colours that fill in over several ticks, ships and groups. The view helper tells the
 * client state which request id to expect before sending. In these tests a repeated or older
 * request id, or one for another menu id, gets no fresh reply. The server limits the window's span
 * and centre, and sends a ship's shape only while the ship is new to the window. Positions are
 * measured from CX and CZ, the centre of the HQ block.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import static net.lanriren.ancientwarfare.worldwar.headquarters.HqOrdersKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState;
import net.lanriren.ancientwarfare.worldwar.compat.ShipTestKit;
import net.lanriren.ancientwarfare.worldwar.menu.ShipHelmMenu;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J25: the tactical map's View requests and what the server sends back. */
class HeadquartersViewTest {
    /**
     * Centre of the HQ block on x and z: -2.5 each, since HQ sits at (-3, 0, -3).
     */
    private static final double CX = HQ.m_123341_() + 0.5, CZ = HQ.m_123343_() + 0.5;

    @AfterEach
    void tearDown() { cleanup(); }

    /**
     * Finds the unit reported for an entity by its UUID, or null when the last view sent none for
     * it.
     */
    private static HeadquartersData.Unit unit(Entity entity) {
        return HeadquartersClientState.units().stream().filter(u -> u.id().equals(entity.m_20148_())).findFirst().orElse(null);
    }

    /** Request ids above the ones the opened screen used for its first views. */
    private static void view(int id, int request, double x, double z, int span) {
        // The expected request id is set in the client state before the request goes out.
        HeadquartersClientState.expectTerrain(id, request);
        HeadquartersNetwork.requestView(id, request, x, z, span);
    }

    /**
     * Ticks until terrain has arrived and all parts are complete, or until the ticks run out, then
     * returns whatever terrain the client holds, which may be incomplete or null.
     */
    private static HeadquartersClientState.Terrain terrainAfterTicks(int ticks) {
        for (int i = 0; i < ticks && (HeadquartersClientState.terrain() == null
                || HeadquartersClientState.terrain().completed() < HeadquartersClientState.terrain().total()); i++) {
            TestStart.tick(1);
        }
        return HeadquartersClientState.terrain();
    }

    @Test
    void viewBringsTerrainColoursUnitsShipsAndGroups() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity walker = soldier(-10.5, 6.5);
        AAMachineGunEntity gun = spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), -20.5, 0, 12.5);
        PlayerOwnedNpcEntity gunner = soldier(-20.5, 10.5);
        assertTrue(gunner.m_7998_(gun, true));
        PlayerOwnedNpcEntity stranger = spawn(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), 30.5, 0, 30.5);
        stranger.setOwner(UUID.randomUUID());
        // Placed 2100 blocks east of the centre, past the 2048-block reach checked below.
        PlayerOwnedNpcEntity far = soldier(CX + 2100, CZ);
        // The group is written straight into server data rather than sent as a packet, so the
        // client only sees it on the regular group sync.
        HeadquartersGroupsData.get(level()).create(player().m_20148_(), "Alpha", "aw_addon:army_soldier|modern_soldier");

        view(id, 101, CX, CZ, 128);
        assertEquals(Vec3.m_82512_(HQ), HeadquartersClientState.headquartersWorld());
        assertTrue(HeadquartersClientState.ships().isEmpty());
        HeadquartersData.Unit w = unit(walker), g = unit(gunner), s = unit(stranger);
        assertEquals(HeadquartersData.OWN, w.relation());
        assertTrue(w.soldier());
        assertEquals("步行", w.vehicle());
        assertEquals("待机", w.order());
        // Mobility 0 marks a soldier on foot; the gunner at its gun reports 2.
        assertEquals(0, w.mobility());
        assertEquals("aw_addon:army_soldier|modern_soldier", w.groupType());
        assertEquals(-10.5, w.x(), 1e-6);
        assertEquals(6.5, w.z(), 1e-6);
        // A gunner is mapped at its gun, as a fixed weapon.
        assertEquals(gun.m_20148_(), g.moverId());
        assertEquals(2, g.mobility());
        assertEquals(-20.5, g.x(), 1e-6);
        // The group type gains a vehicle suffix for a soldier at a gun.
        assertEquals("aw_addon:army_soldier|modern_soldier|vehicle", g.groupType());
        assertEquals(gun.m_7755_().getString(), g.vehicle());
        // Another player's soldier is shown as hostile and is no unit of ours.
        assertEquals(HeadquartersData.HOSTILE, s.relation());
        assertFalse(s.soldier());
        assertEquals(0, s.mobility());
        assertNull(unit(far), "beyond 2048 blocks of the headquarters");

        HeadquartersClientState.Terrain terrain = terrainAfterTicks(200);
        assertEquals(terrain.total(), terrain.completed());
        assertEquals(101, terrain.requestId());
        assertEquals(128, terrain.span());
        // Pixel p samples world coordinate p - 66 on both axes (centre -2.5, one block a pixel).
        int stone = terrain.colors()[(-20 + 66) * 128 + (-20 + 66)];
        int water = terrain.colors()[(66) * 128 + (16 + 66)];
        // Column 0 maps to world -66, past the ground, and must get the fixed background colour.
        int beyond = terrain.colors()[(-20 + 66) * 128 + 0];
        int r = stone >> 16 & 255, gr = stone >> 8 & 255, b = stone & 255;
        // Stone must be a grey with equal channels brighter than 40; water must have a blue
        // channel more than 40 above its red.
        assertTrue(r == gr && gr == b && r > 40, Integer.toHexString(stone));
        assertTrue((water & 255) > (water >> 16 & 255) + 40, Integer.toHexString(water));
        assertEquals(0xFF11171B, beyond, "no ground beyond the floor");
        // Groups follow on the tick loop's ten-tick beat.
        TestStart.tick(10);
        assertTrue(HeadquartersClientState.groups().stream().anyMatch(group -> group.name().equals("Alpha")));
    }

    @Test
    void retriedOrForeignRequestsSendNothingAndTheWindowStaysNearTheHeadquarters() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity first = soldier(-10.5, 6.5);
        view(id, 101, CX, CZ, 128);
        assertNotNull(unit(first));
        // late is spawned after the first view, so only a later answered request can report it.
        PlayerOwnedNpcEntity late = soldier(-12.5, 6.5);
        view(id, 101, CX, CZ, 128);
        view(id, 100, CX, CZ, 128);
        // id + 1 is not the open menu's id, so this request is foreign.
        HeadquartersNetwork.requestView(id + 1, 102, CX, CZ, 128);
        assertNull(unit(late), "a repeated, older or foreign request only keeps the session");
        view(id, 102, CX, CZ, 128);
        assertNotNull(unit(late));

        // Too wide and too far: the span is held to 4096 and the centre to 2048 blocks off.
        view(id, 103, CX + 3000, CZ - 100, 10000);
        TestStart.tick(5);
        HeadquartersClientState.Terrain wide = HeadquartersClientState.terrain();
        assertEquals(103, wide.requestId());
        assertEquals(4096, wide.span());
        // x is cut to exactly 2048 off while z keeps its -100, so the limit does not scale the
        // whole offset.
        assertEquals(CX + 2048, wide.centerX(), 1e-9);
        assertEquals(CZ - 100, wide.centerZ(), 1e-9);
        // Far beyond reach the centre goes back to the headquarters; too narrow becomes 64.
        view(id, 104, CX + 9000, CZ, 10);
        TestStart.tick(5);
        HeadquartersClientState.Terrain home = HeadquartersClientState.terrain();
        assertEquals(104, home.requestId());
        assertEquals(64, home.span());
        assertEquals(CX, home.centerX(), 1e-9);
    }

    @Test
    void aShipComesWithItsShapeOnceThenWithoutItUntilItLeavesTheWindow() {
        // The deck runs three blocks along x from -40 to -38 at height 20; the finally block
        // restores the area even if an assertion fails.
        BlockPos deck = new BlockPos(-40, 20, 20);
        try {
            // A ship is built by filling the deck, using the helm item at it, using the block at
            // deck.m_7494_() and clicking assemble; exactly one ship must result.
            ShipTestKit.fill(deck, deck.m_7918_(2, 0, 0), Blocks.f_50705_);
            ShipTestKit.useItemOn(WorldWarContent.SHIP_HELM_ITEM.get(), deck, 0F);
            ShipTestKit.useBlock(deck.m_7494_(), true);
            ShipTestKit.clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
            assertEquals(1, ShipTestKit.ships().size());
            TestStart.tick(1);
            int id = openHeadquarters();
            view(id, 101, CX, CZ, 128);
            // Ship columns are sampled under a time budget, so the ship may come a few ticks later.
            for (int i = 0; i < 200 && HeadquartersClientState.ships().isEmpty(); i++) TestStart.tick(1);
            HeadquartersShipMap.Ship ship = HeadquartersClientState.ships().get(0);
            assertNotNull(ship.shape());
            // The ship is expected near the deck's middle, x -38.5 and z 20.5, within 2 blocks.
            assertEquals(-38.5, ship.x(), 2.0);
            assertEquals(20.5, ship.z(), 2.0);
            // The tick loop resends the ship every other tick, its shape only while new.
            TestStart.tick(2);
            assertNull(HeadquartersClientState.ships().get(0).shape());
            assertNotNull(HeadquartersClientState.shipShape(ship.id()), "the client keeps the shape it has");
            // A window 1000 blocks east no longer holds the ship, so the ship list empties.
            view(id, 102, CX + 1000, CZ, 128);
            assertTrue(HeadquartersClientState.ships().isEmpty());
            view(id, 103, CX, CZ, 128);
            assertNotNull(HeadquartersClientState.ships().get(0).shape(), "back in view, the shape is sent again");
        } finally {
            // Restores from two blocks before and one below the deck to the far corner, covering
            // the deck and everything placed above it.
            ShipTestKit.restore(deck.m_7918_(-2, -1, -2), deck.m_7918_(4, 3, 2));
        }
    }
}
