/*
 * Exercises the helm console that turns a connected block structure into a ship and puts it back
 * on the grid. A helm is placed on planks, openConsole stands the player by it and opens its menu,
 * and button clicks assemble or disassemble while the helm's status text reports each outcome. The
 * tests check the ship count, what is left on the world grid, the world box, the refusals and the
 * size limit, that the floor stays behind, and how a turned ship is put down by quarter turns. The
 * MIN to MAX box is restored after each test.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import static net.lanriren.ancientwarfare.worldwar.compat.ShipTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;
import net.lanriren.ancientwarfare.worldwar.menu.ShipHelmMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.joml.primitives.AABBdc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.LoadedServerShip;

class ShipHelmConsoleTest {
    private static final BlockPos MIN = new BlockPos(-50, 18, -50);
    private static final BlockPos MAX = new BlockPos(-30, 40, -30);

    @BeforeAll
    static void boot() { TestStart.boot(); }

    @AfterEach
    void cleanUp() { restore(MIN, MAX); }

    /**
     * Casts the block entity at pos; a block entity of another kind there fails the cast.
     */
    private static ShipHelmBlockEntity helmAt(BlockPos pos) { return (ShipHelmBlockEntity) level().m_7702_(pos); }

    /** The player, standing on {@code standOn} in the world, opens the helm's console; a tick passes before any click. */
    private static ShipHelmBlockEntity openConsole(BlockPos helm, BlockPos standOn) {
        // Stands the player over the centre of standOn, so a shipyard helm's console can be opened
        // while the player stays at the old world spot.
        player().m_6034_(standOn.m_123341_() + 0.5D, standOn.m_123342_() + 1.0D, standOn.m_123343_() + 0.5D);
        useBlock(helm, true);
        ShipHelmMenu menu = assertInstanceOf(ShipHelmMenu.class, player().f_36096_);
        assertEquals(helm, menu.getHelmPos());
        // A tick passes after opening and before any click, and the helm is read only after it.
        TestStart.tick(1);
        return helmAt(helm);
    }

    @Test
    void consoleAssemblesTheHullIntoAShipAndPutsItBackOnTheGrid() {
        BlockPos deck = new BlockPos(-40, 20, -40);
        // Three planks run along +x; with the helm on the first, they make the 4 blocks the status
        // reports.
        fill(deck, deck.m_7918_(2, 0, 0), Blocks.f_50705_);
        useItemOn(WorldWarContent.SHIP_HELM_ITEM.get(), deck, 0.0F);
        // The helm lands one block above the plank it was used on.
        BlockPos helmPos = deck.m_7494_();
        assertTrue(level().m_8055_(helmPos).m_60713_(WorldWarContent.SHIP_HELM.get()));

        openConsole(helmPos, helmPos);
        clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
        assertEquals(1, ships().size());
        LoadedServerShip ship = ships().get(0);
        assertTrue(level().m_8055_(deck).m_60795_() && level().m_8055_(helmPos).m_60795_(), "the hull left the world grid");
        AABBdc box = ship.getWorldAABB();
        // The three planks span x -40 to -37, and the helm's block at y 21 takes the top to 22.
        assertEquals(-40, box.minX(), 1e-9);
        assertEquals(-37, box.maxX(), 1e-9);
        assertEquals(22, box.maxY(), 1e-9);

        // The helm now in the shipyard carries the flag and the status; its console, open over a tick, refuses a
        // second assembly and takes the ship apart again.
        BlockPos shipHelm = findInShip(ship, WorldWarContent.SHIP_HELM.get());
        assertNotNull(shipHelm);
        ShipHelmBlockEntity shipyardHelm = openConsole(shipHelm, helmPos);
        // The status written during assembly is read back from the helm's new place in the
        // shipyard.
        assertEquals("Assembled 4 blocks into ship " + ship.getSlug(), shipyardHelm.getStatus());
        assertTrue(shipyardHelm.isAssembled());
        clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
        assertEquals("This ship is already assembled.", shipyardHelm.getStatus());
        assertEquals(1, ships().size());
        clickButton(ShipHelmMenu.BUTTON_DISASSEMBLE);
        assertTrue(ships().isEmpty());
        // Quarter turns 0 means the planks go back at exactly their old spots.
        for (int x = 0; x < 3; x++) assertTrue(level().m_8055_(deck.m_7918_(x, 0, 0)).m_60713_(Blocks.f_50705_));
        assertEquals("Disassembled 4 blocks onto the grid (quarter turns 0)", helmAt(helmPos).getStatus());
        assertFalse(helmAt(helmPos).isAssembled());
    }

    @Test
    void consoleRefusalsAndTheTerrainRule() {
        // A helm with nothing around it is no ship; one not on a ship cannot be taken apart.
        BlockPos lone = new BlockPos(-40, 20, -40);
        // A temporary stone under the spot lets the helm be placed, and is then cleared so the
        // helm stands alone.
        level().m_7731_(lone.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        useItemOn(WorldWarContent.SHIP_HELM_ITEM.get(), lone.m_7495_(), 0.0F);
        level().m_7731_(lone.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
        ShipHelmBlockEntity helm = openConsole(lone, lone);
        clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
        // Only the helm itself is found, 1 block, so assembly is refused.
        assertEquals("Nothing connected to the core (found 1 blocks)", helm.getStatus());
        clickButton(ShipHelmMenu.BUTTON_DISASSEMBLE);
        assertEquals("This core is not part of a ship", helm.getStatus());
        // Button id 7 is neither assemble nor disassemble, so the menu returns false.
        assertFalse(player().f_36096_.m_6366_(player(), 7), "unknown button");
        assertFalse(helm.isAssembled());

        // A structure reaching the 4096 block limit is refused and stays where it is.
        fill(lone.m_7918_(-8, 1, -8), lone.m_7918_(7, 16, 7), Blocks.f_50705_);
        clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
        assertEquals("Structure is larger than the 4096 block limit", helm.getStatus());
        assertTrue(ships().isEmpty());
        assertTrue(level().m_8055_(lone.m_7918_(7, 16, 7)).m_60713_(Blocks.f_50705_));
        // Clears the cube before the next case so its planks cannot join the next hull.
        restore(MIN, MAX);

        // A hull resting on the stone floor takes none of the floor with it.
        BlockPos floor = new BlockPos(-40, 0, -40);
        // The floor case at y 0 lies outside MIN to MAX, so it restores its own area in finally.
        try {
            fill(floor, floor.m_7918_(2, 0, 0), Blocks.f_50705_);
            useItemOn(WorldWarContent.SHIP_HELM_ITEM.get(), floor, 0.0F);
            openConsole(floor.m_7494_(), floor.m_7494_());
            clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
            assertEquals(1, ships().size());
            String status = helmAt(findInShip(ships().get(0), WorldWarContent.SHIP_HELM.get())).getStatus();
            assertTrue(status.startsWith("Assembled 4 blocks"), status);
            // The stone under the deck row was not taken into the ship.
            assertTrue(level().m_8055_(floor.m_7495_()).m_60713_(Blocks.f_50069_), "the floor stays");
        } finally {
            restore(floor.m_7918_(-1, -4, -1), floor.m_7918_(3, 2, 1));
        }
    }

    @Test
    void aTurnedShipIsPutDownTurnedByWholeQuarters() {
        BlockPos deck = new BlockPos(-40, 25, -40);
        fill(deck, deck.m_7918_(2, 0, 0), Blocks.f_50705_);
        useItemOn(WorldWarContent.SHIP_HELM_ITEM.get(), deck, 0.0F);
        openConsole(deck.m_7494_(), deck.m_7494_());
        clickButton(ShipHelmMenu.BUTTON_ASSEMBLE);
        LoadedServerShip ship = ships().get(0);
        BlockPos shipHelm = findInShip(ship, WorldWarContent.SHIP_HELM.get());
        // Turned 80 degrees to port (north towards west) about its centre: rounds to one quarter turn.
        org.valkyrienskies.core.impl.world.ServerShipWorld.of(level()).teleportShip(ship,
            new org.valkyrienskies.core.impl.game.ShipTeleportDataImpl(ship.getTransform().getPositionInWorld(),
                new org.joml.Quaterniond().rotateY(Math.toRadians(80)), new org.joml.Vector3d(), new org.joml.Vector3d(),
                org.valkyrienskies.mod.common.VSGameUtilsKt.getDimensionId(level()), 1.0, null));
        // The console of the shipyard helm is opened from the helm's old world spot.
        openConsole(shipHelm, deck.m_7494_());
        clickButton(ShipHelmMenu.BUTTON_DISASSEMBLE);
        // The deck ran east from the helm's block; a quarter turn to port makes it run north.
        BlockPos newHelm = null;
        // Scans the whole box for the helm, since its new grid position depends on the rounding;
        // the last match found is kept.
        for (BlockPos p : BlockPos.m_121940_(MIN, MAX)) {
            if (level().m_8055_(p).m_60713_(WorldWarContent.SHIP_HELM.get())) newHelm = p.m_7949_();
        }
        assertNotNull(newHelm);
        assertEquals("Disassembled 4 blocks onto the grid (quarter turns 1)", helmAt(newHelm).getStatus());
        // A turn of 80 degrees rounds to 90, one quarter turn, so the helm now faces west.
        assertEquals(net.minecraft.core.Direction.WEST, level().m_8055_(newHelm).m_61143_(net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlock.FACING));
        for (int i = 0; i < 3; i++) {
            // After the turn, the deck runs from the helm's column towards -z, north, one plank
            // for each i from 0 to 2.
            assertTrue(level().m_8055_(newHelm.m_7918_(0, -1, -i)).m_60713_(Blocks.f_50705_), "deck block " + i);
        }
        // Nothing is left along the old eastward direction.
        assertTrue(level().m_8055_(newHelm.m_7918_(1, -1, 0)).m_60795_());
    }
}
