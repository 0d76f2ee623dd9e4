package net.lanriren.ancientwarfare.worldwar.headquarters;

import static net.lanriren.ancientwarfare.worldwar.headquarters.HqOrdersKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;
import net.lanriren.ancientwarfare.worldwar.test.TestTargetingContent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J26: selected units are moved, attack-moved and stopped from the headquarters map. */
class HeadquartersCommandTest {
    @AfterEach
    void tearDown() { cleanup(); }

    /** Opens the headquarters and its map session (a View request, as the screen sends on opening). */
    private static int openMap() {
        int id = openHeadquarters();
        HeadquartersClientState.expectTerrain(id, 100);
        HeadquartersNetwork.requestView(id, 100, HQ.m_123341_() + 0.5, HQ.m_123343_() + 0.5, 128);
        return id;
    }

    private static void tickUntil(int max, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) TestStart.tick(1);
    }

    @Test
    void selectedSoldiersMoveAttackMoveAndStop() {
        int id = openMap();
        PlayerOwnedNpcEntity a = soldier(-10.5, -10.5), b = soldier(-12.5, -10.5);
        // Move: the target is put on the ground of its column and both walk there, then stand by.
        HeadquartersNetwork.command(id, false, new BlockPos(-20, 5, 30), ids(a, b));
        assertEquals("已下达移动命令（2）", feedback());
        assertEquals("移动中", HeadquartersOrders.status(a));
        assertEquals(new BlockPos(-20, 0, 30), HeadquartersOrders.destination(b));
        tickUntil(600, () -> !HeadquartersOrders.hasOrder(a) && !HeadquartersOrders.hasOrder(b));
        for (PlayerOwnedNpcEntity npc : List.of(a, b)) {
            assertEquals("待机", HeadquartersOrders.status(npc));
            // Arrival is 3 blocks from the block centre; the walk may carry it a little further.
            assertTrue(npc.m_20275_(-19.5, 0, 30.5) <= 3.5 * 3.5, npc.m_20182_().toString());
        }

        // Attack-move: on the way the soldier takes the hostile near it as its target.
        Entity enemy = spawn(TestTargetingContent.CREATURE.get(), -20.5, 0, 45.5);
        HeadquartersNetwork.command(id, true, new BlockPos(-20, 0, 50), ids(a));
        assertEquals("已下达攻击前进命令（1）", feedback());
        TestStart.tick(2);
        assertEquals("交战", HeadquartersOrders.status(a));
        assertSame(enemy, a.m_5448_());

        // Stop: the order and the target are dropped and the soldier stays put.
        HeadquartersNetwork.stop(id, ids(a));
        assertEquals("已停止所选士兵", feedback());
        assertFalse(HeadquartersOrders.hasOrder(a));
        assertEquals("待机", HeadquartersOrders.status(a));
        assertNull(HeadquartersOrders.destination(a));
    }

    @Test
    void ordersReachOnlyOwnSoldiersInRangeAndOnlyWhileTheMapIsOpen() {
        int id = openMap();
        PlayerOwnedNpcEntity own = soldier(-10.5, -10.5);
        PlayerOwnedNpcEntity stranger = spawn(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), -12.5, 0, -10.5);
        stranger.setOwner(UUID.randomUUID());
        PlayerOwnedNpcEntity stray = spawn(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), -14.5, 0, -10.5);
        HeadquartersNetwork.command(id, false, new BlockPos(3000, 0, 0), ids(own));
        assertEquals("目标超出司令部控制范围", feedback());
        assertFalse(HeadquartersOrders.hasOrder(own));
        HeadquartersNetwork.command(id, false, new BlockPos(-20, 0, 30), ids(own, stranger, stray));
        assertEquals("已下达移动命令（1）", feedback());
        assertTrue(HeadquartersOrders.hasOrder(own));
        assertFalse(HeadquartersOrders.hasOrder(stranger) || HeadquartersOrders.hasOrder(stray));

        // A gunner cannot take its fixed gun anywhere: the move fails and it stays at the gun.
        AAMachineGunEntity gun = spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), -30.5, 0, -20.5);
        PlayerOwnedNpcEntity gunner = soldier(-30.5, -22.5);
        assertTrue(gunner.m_7998_(gun, true));
        HeadquartersNetwork.command(id, false, new BlockPos(-20, 0, 30), ids(gunner));
        assertEquals("已下达移动命令（1）", feedback());
        TestStart.tick(1);
        assertFalse(HeadquartersOrders.hasOrder(gunner));
        assertEquals("固定载具", HeadquartersOrders.status(gunner));
        assertSame(gun, gunner.m_20202_());

        // With the map closed the session ends and a stop no longer arrives.
        player().m_6915_();
        TestStart.tick(1);
        HeadquartersNetwork.stop(id, ids(own));
        assertTrue(HeadquartersOrders.hasOrder(own));
    }
}
