/*
 * Checks button 3 of the soldier inventory menu, which packs an owned soldier or captain into the
 * core's NPC spawner item. spawnOwned places an owned npc, press opens the menu the way a click
 * does and presses a button, and spawnerInInventory finds the packed item. The tests cover the
 * round trip back to a live soldier with its food, the owner check, the captain type kept in the
 * item, and a mounted soldier packed without its gun and dropped when the inventory is full.
 */
package net.lanriren.ancientwarfare.worldwar.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.core.forge.init.AWCoreItems;
import net.lanriren.ancientwarfare.core.item.NpcSpawnerItem;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipCaptainEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArmySoldierInventoryMenuTest {
    /**
     * Places the npc, sets its owner and adds it to the level. It returns the same object, so
     * callers keep its exact type, such as ShipCaptainEntity.
     */
    private static <T extends ArmySoldierEntity> T spawnOwned(T npc, double x, double z, UUID owner) {
        npc.m_7678_(x, 0.0D, z, 0.0F, 0.0F);
        npc.setOwner(owner);
        TestStart.level().m_7967_(npc);
        return npc;
    }

    /** Opens the soldier's inventory the way a click does, then presses the button. */
    private static boolean press(ServerPlayer player, ArmySoldierEntity npc, int button) {
        player.m_20260_(false);
        player.m_36157_(npc, InteractionHand.MAIN_HAND);
        // The cast throws if the click did not open a soldier menu, so the test fails right there.
        ArmySoldierInventoryMenu menu = (ArmySoldierInventoryMenu) player.f_36096_;
        return menu.m_6366_(player, button);
    }

    /**
     * Scans every inventory slot and returns the first NPC spawner stack, or the empty stack when
     * there is none.
     */
    private static ItemStack spawnerInInventory(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(AWCoreItems.NPC_SPAWNER.get())) return stack;
        }
        return ItemStack.f_41583_;
    }

    @AfterEach
    void reset() {
        TestStart.clearEntities();
        ServerPlayer player = TestStart.player();
        player.m_6915_();
        player.m_150109_().m_6211_();
    }

    @Test
    void buttonThreeRepacksTheSoldierIntoASpawnerThatBringsItBack() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        ArmySoldierEntity soldier = spawnOwned(WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(TestStart.level()), 2.5D, 2.5D, player.m_20148_());
        // These four food items must survive packing and come back when the soldier is respawned.
        soldier.setFoodStack(new ItemStack(Items.f_42406_, 4));

        assertTrue(press(player, soldier, 3));
        assertTrue(soldier.m_213877_());
        assertSame(player.f_36095_, player.f_36096_, "the menu is closed");
        ItemStack packed = spawnerInInventory(player);
        // The spawner records the type modern_soldier, while the captain test records
        // ship_captain.
        assertEquals("modern_soldier", NpcSpawnerItem.getNpcType(packed));

        BlockPos floor = new BlockPos(-3, -1, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, packed);
        // Using the spawner on the top face of (-3,-1,2) brings the soldier back in the block
        // above, found within 1 block of (-3,0,2).
        packed.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false)));
        List<ArmySoldierEntity> back = TestStart.level().m_45976_(ArmySoldierEntity.class, new AABB(floor.m_7494_()).m_82400_(1.0D));
        assertEquals(1, back.size());
        assertSame(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), back.get(0).m_6095_());
        assertEquals(Optional.of(player.m_20148_()), back.get(0).getOwner());
        assertEquals(4, back.get(0).getFoodStack().m_41613_());
    }

    @Test
    void captainRepacksAsCaptainOnlyForItsOwner() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        ShipCaptainEntity captain = spawnOwned(WorldWarContent.SHIP_CAPTAIN_ENTITY.get().m_20615_(TestStart.level()), -2.5D, -2.5D, player.m_20148_());
        ArmySoldierInventoryMenu menu = new ArmySoldierInventoryMenu(7, player.m_150109_(), captain);

        // A random owner makes the player a stranger. The directly built menu then refuses the
        // button, and the captain stays alive with no spawner given.
        captain.setOwner(UUID.randomUUID());
        assertFalse(menu.m_6366_(player, 3), "not the owner");
        assertTrue(captain.m_6084_() && !captain.m_213877_());
        assertTrue(spawnerInInventory(player).m_41619_());

        captain.setOwner(player.m_20148_());
        // Button 1 is the core's follow toggle, not a repack.
        assertTrue(press(player, captain, 1));
        assertFalse(captain.m_213877_());
        assertTrue(press(player, captain, 3));
        assertTrue(captain.m_213877_());
        ItemStack packed = spawnerInInventory(player);
        assertEquals("ship_captain", NpcSpawnerItem.getNpcType(packed));
        // createNpcFromStack rebuilds a ShipCaptainEntity from the packed stack, so the captain
        // class is kept in the item.
        assertTrue(NpcSpawnerItem.createNpcFromStack(TestStart.level(), packed) instanceof ShipCaptainEntity);
    }

    @Test
    void aMountedSoldierIsPackedAloneAndDroppedWhenTheInventoryIsFull() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        AAMachineGunEntity gun = WorldWarContent.AA_MACHINE_GUN_ENTITY.get().m_20615_(TestStart.level());
        gun.m_7678_(4.5D, 0.0D, -4.5D, 0.0F, 0.0F);
        TestStart.level().m_7967_(gun);
        ArmySoldierEntity gunner = spawnOwned(WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(TestStart.level()), 4.5D, -4.5D, player.m_20148_());
        assertTrue(gunner.m_7998_(gun, true));
        // All 36 slots hold a full stack of 64, leaving no room for the spawner.
        for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, new ItemStack(Items.f_42406_, 64));

        assertTrue(press(player, gunner, 3));
        assertTrue(gunner.m_213877_());
        // Packing removes only the rider, and the gun keeps running with no passengers.
        assertTrue(gun.m_6084_() && gun.m_20197_().isEmpty(), "the gun stays where it was");
        assertTrue(spawnerInInventory(player).m_41619_());
        List<ItemEntity> dropped = TestStart.level().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(2.0D));
        assertEquals(1, dropped.size());
        ItemStack packed = dropped.get(0).m_32055_();
        assertEquals("modern_soldier", NpcSpawnerItem.getNpcType(packed));
        // The packed tag has no mountData key, so the gun is not stored with the soldier.
        assertFalse(packed.m_41783_().m_128441_("mountData"));
    }
}
