/*
 * Opens the headquarters screen with one owned soldier and drives it by mouse and keyboard to
 * check roster selection, move and stop orders, and group renaming. openWithSoldier spawns the
 * soldier, places and uses the headquarters block, then works out the first roster row and the map
 * centre with the same arithmetic as the screen's init. Labelled buttons go through
 * GunAndHelmScreenTest.click. Orders are read from HeadquartersOrders and group names from
 * HeadquartersClientState. cleanUp removes the block and all of the player's groups.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersGroupsData;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HeadquartersScreenTest {
    private static final BlockPos HQ = new BlockPos(-3, 0, -3);
    private HeadquartersScreen screen;
    /**
     * openWithSoldier sets these, so each test calls it before clicking.
     */
    private double rosterX, rosterY, mapCenterX, mapCenterY;

    @AfterEach
    void cleanUp() {
        TestClient.reset();
        TestStart.level().m_46597_(HQ, Blocks.f_50016_.m_49966_());
        HeadquartersGroupsData groups = HeadquartersGroupsData.get(TestStart.level());
        // Removing every group the player owns lets the rename test's get(0) find the group that
        // test creates.
        for (HeadquartersGroupsData.Group group : groups.list(TestStart.player().m_20148_())) groups.remove(TestStart.player().m_20148_(), group.id());
    }

    /** An owned soldier, the headquarters placed and right-clicked; the screen's layout as its init computes it. */
    private PlayerOwnedNpcEntity openWithSoldier() {
        // Calling mc() boots the game before the spawn below uses the level.
        TestClient.mc();
        PlayerOwnedNpcEntity soldier = TestClient.spawn(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), 10.5, 0, 10.5, 0.0F);
        soldier.setOwner(TestStart.player().m_20148_());
        TestStart.level().m_46597_(HQ, WorldWarContent.HEADQUARTERS.get().m_49966_());
        BlockState hq = TestStart.level().m_8055_(HQ);
        hq.m_60734_().m_6227_(hq, TestStart.level(), HQ, TestStart.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(HQ), Direction.UP, HQ, false));
        TestClient.tick(2);
        screen = assertInstanceOf(HeadquartersScreen.class, TestClient.mc().f_91080_);
        int w = screen.f_96543_, h = screen.f_96544_;
        // These lines repeat the screen's layout, so they must change whenever its init does, or
        // the clicks miss. Worked: on a 480 x 270 screen with leftW at 96, rightW = min(max(128,
        // 144), 224) = 144 and rightX = 480 - 144 - 8 = 328.
        int leftW = Mth.m_14045_(w / 5, 74, 156), rightW = Math.min(Math.max(128, w * 3 / 10), 224), rightX = w - rightW - 8;
        // Continuing the example: ax = 116, aw = 328 - 116 - 6 = 206 and ah = 270 - 74 = 196, so
        // mapS = max(32, min(206, 196)) = 196.
        int ax = leftW + 20, aw = rightX - ax - 6, ah = h - 74, mapS = Math.max(32, Math.min(aw, ah));
        rosterX = rightX + 12;
        // Three pixels below the list top lands on the first roster row, which holds the only
        // soldier.
        rosterY = HeadquartersRightPanelLayout.calculate(h, false).listTop() + 3;
        // This centres the square map inside its area: x = 116 + (206 - 196) / 2 + 98 = 219, and
        // below a 38-pixel top, y = 38 + 0 + 98 = 136.
        mapCenterX = ax + (aw - mapS) / 2 + mapS / 2.0;
        mapCenterY = 38 + (ah - mapS) / 2 + mapS / 2.0;
        return soldier;
    }

    /** A mouse click, then a frame (as between two clicks of a player). */
    private void click(double x, double y, int button) {
        // A press and a release at the same point make one click, and the frame after it lets the
        // screen update before the next click.
        screen.m_6375_(x, y, button);
        screen.m_6348_(x, y, button);
        TestClient.frame();
    }

    /**
     * This measures from the soldier to the centre of the headquarters block at y 0; the tests
     * only compare values taken before and after.
     */
    private static double toHq(PlayerOwnedNpcEntity soldier) {
        return soldier.m_20275_(HQ.m_123341_() + 0.5, 0, HQ.m_123343_() + 0.5);
    }

    @Test
    void rosterSelectionAndAMapClickBecomeAMoveOrder() {
        PlayerOwnedNpcEntity soldier = openWithSoldier();
        List<String> texts = GunAndHelmScreenTest.render(screen);
        // The roster counts are checked by their exact rendered strings: one soldier listed and
        // none selected at first.
        assertTrue(texts.contains("\u9ebe\u4e0b\u58eb\u5175 1") && texts.contains("\u5df2\u9009 0"), "one soldier in the roster: " + texts);
        click(rosterX, rosterY, 0);
        assertTrue(GunAndHelmScreenTest.render(screen).contains("\u5df2\u9009 1"), "the roster click selects the soldier");

        GunAndHelmScreenTest.click(screen, "\u79fb\u52a8");
        click(mapCenterX, mapCenterY, 0);
        // With the soldier selected and the command armed by the button, the left map click issues
        // the order, and 60 ticks must bring the soldier more than 20 closer.
        assertTrue(HeadquartersOrders.hasOrder(soldier), "the map click sent a move order");
        double before = toHq(soldier);
        TestClient.tick(60);
        assertTrue(toHq(soldier) < before - 20, "the soldier walks to the map centre (the headquarters)");
    }

    @Test
    void rightClickDisarmsTheCommandAndStopEndsTheOrder() {
        PlayerOwnedNpcEntity soldier = openWithSoldier();
        click(rosterX, rosterY, 0);
        GunAndHelmScreenTest.click(screen, "\u79fb\u52a8");
        // Button 1 is a right click, which cancels the armed command. The left click after it
        // falls on the map away from any unit and clears the selection.
        click(mapCenterX, mapCenterY, 1);
        click(mapCenterX, mapCenterY, 0);
        assertFalse(HeadquartersOrders.hasOrder(soldier), "a right click cancels the armed move");
        assertTrue(GunAndHelmScreenTest.render(screen).contains("\u5df2\u9009 0"), "the plain map click away from units clears the selection");

        click(rosterX, rosterY, 0);
        GunAndHelmScreenTest.click(screen, "\u79fb\u52a8");
        click(mapCenterX, mapCenterY, 0);
        assertTrue(HeadquartersOrders.hasOrder(soldier));
        // The roster text is read after 41 ticks so it shows refreshed state; the same wait
        // follows the stop.
        TestClient.tick(41);
        assertTrue(GunAndHelmScreenTest.render(screen).contains("\u79fb\u52a8\u4e2d"), "the refreshed roster shows the soldier moving");
        click(rosterX, rosterY, 0);
        GunAndHelmScreenTest.click(screen, "\u505c\u6b62");
        assertFalse(HeadquartersOrders.hasOrder(soldier), "stop ends the order");
        TestClient.tick(41);
        assertFalse(GunAndHelmScreenTest.render(screen).contains("\u79fb\u52a8\u4e2d"), "and the roster no longer shows it moving");
    }

    @Test
    void renamePopupTypesTheInventoryLetterIntoTheNameAndEnterSavesIt() {
        openWithSoldier();
        click(rosterX, rosterY, 0);
        GunAndHelmScreenTest.click(screen, "\u65b0\u5efa");
        // Two ticks let the new group reach HeadquartersClientState so its generated name can be
        // read.
        TestClient.tick(2);
        String name = HeadquartersClientState.groups().get(0).name();
        GunAndHelmScreenTest.click(screen, "\u6539\u540d");
        for (char c : "Eve".toCharArray()) {
            // Each upper-case letter is also its GLFW key code, so every letter goes in as a key
            // press and then as a typed character, as real input does. E, the inventory key, is
            // among them.
            screen.m_7933_(Character.toUpperCase(c), 0, 0);
            screen.m_5534_(c, 0);
        }
        assertSame(screen, TestClient.mc().f_91080_, "E is the inventory key, typed into the name box it leaves the screen open");
        // 257 is GLFW's Enter key code; two ticks later the client state holds the old name with
        // Eve appended.
        screen.m_7933_(257, 0, 0);
        TestClient.tick(2);
        assertEquals(name + "Eve", HeadquartersClientState.groups().get(0).name());
    }
}
