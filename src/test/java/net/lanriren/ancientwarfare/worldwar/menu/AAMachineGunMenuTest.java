/*
 * Exercises the ammo menu used by both the AA machine gun and the AA cannon. The first test opens
 * it from the gun's seat through WorldWarNetwork, fills the ammo slots by shift-click, reads the
 * readouts and packs the gun into its item. The second opens it by sneaking and right-clicking the
 * cannon from the ground, then shows packing refused beyond 8 blocks or with a soldier in the
 * seat. reset removes spawned guns after each test.
 */
package net.lanriren.ancientwarfare.worldwar.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.AACannonEntity;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity;
import net.lanriren.ancientwarfare.worldwar.entity.Guns;
import net.lanriren.ancientwarfare.worldwar.network.WorldWarNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AAMachineGunMenuTest {
    private static final double X = 20.5;
    private static final double Z = -30.5;

    @AfterEach
    void reset() {
        Guns.reset();
    }

    /**
     * Returns a fresh belt whose spent value is set to spent, so its rounds left are 4096 minus
     * spent.
     */
    private static ItemStack belt(int spent) {
        ItemStack belt = new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get());
        belt.m_41721_(spent);
        return belt;
    }

    @Test
    void ammoSlotsTakeOnlyTheGunsAmmoShowReadoutsAndPackIntoTheItem() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        AAMachineGunEntity gun = Guns.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), X, 0, Z, 0F);
        gun.setElevation(12.3F);
        gun.setTurretYaw(-90F);
        // Opened from the seat through the mod's packet.
        Guns.crew(gun);
        WorldWarNetwork.openInventory(gun.m_19879_());
        AAMachineGunMenu menu = assertInstanceOf(AAMachineGunMenu.class, player.f_36096_);
        // Nine menu slots come ahead of the player's 36 inventory slots.
        assertEquals(9 + 36, menu.f_38839_.size());

        player.m_150109_().m_6836_(9, belt(100));
        player.m_150109_().m_6836_(10, new ItemStack(WorldWarContent.ARTILLERY_SHELL.get(), 8));
        player.m_150109_().m_6836_(11, belt(0));
        // Shift-click: belts go into the ammo slots, one a slot; shells stay put.
        menu.m_7648_(player, 9);
        menu.m_7648_(player, 10);
        menu.m_7648_(player, 11);
        // The belt with 100 spent lands in gun slot 0 and the fresh one in slot 1, in the order
        // they were shift-clicked.
        assertEquals(100, gun.m_8020_(0).m_41773_());
        assertEquals(0, gun.m_8020_(1).m_41773_());
        assertEquals(8, player.m_150109_().m_8020_(10).m_41613_());
        // This gun refuses a shell in slot 2, while the cannon in the next test accepts one in
        // slot 1, so the allowed ammo depends on the gun.
        assertFalse(menu.m_38853_(2).m_5857_(new ItemStack(WorldWarContent.ARTILLERY_SHELL.get())));

        // With the menu open the seat's gun keys do nothing.
        WorldWarNetwork.sendInput(gun.m_19879_(), 1, 1, true);
        TestStart.tick(1);
        assertEquals(0, gun.getShotSequence());
        assertEquals(120, menu.getHealth());
        assertEquals(12.3F, menu.getElevation(), 1e-4);
        // A yaw set to -90 is read back as 270, so the readout keeps the yaw within 0 to 360.
        assertEquals(270F, menu.getTurretYaw(), 1e-4);
        // 3996 is 4096 - 100 for the belt in use. The total adds the fresh belt's 4096, for 8092
        // rounds.
        assertEquals(3996, menu.getCurrentBeltRemaining());
        assertEquals(2, menu.getBeltCount());
        assertEquals(3996 + 4096, menu.getAmmoRemaining());
        assertTrue(menu.isBeltFed());

        // Pack: the item carries the gun data, the gun is gone, the menu closed.
        assertTrue(menu.m_6366_(player, AAMachineGunMenu.PACK_BUTTON));
        assertTrue(gun.m_213877_());
        assertSame(player.f_36095_, player.f_36096_);
        // The item lands in inventory slot 0, which the shift-clicks left empty. Its GunData lists
        // both belts as compound tags (list type 10).
        ItemStack packed = player.m_150109_().m_8020_(0);
        assertSame(WorldWarContent.AA_MACHINE_GUN.get(), packed.m_41720_());
        assertEquals(2, packed.m_41783_().m_128469_("GunData").m_128437_("Items", 10).size());
        assertEquals(12.3F, packed.m_41783_().m_128469_("GunData").m_128457_("Elevation"), 1e-4);
        assertEquals(8, player.m_150109_().m_8020_(10).m_41613_(), "shells kept");
        TestStart.tick(1);
        // After a tick no item entity lies within 4 blocks of the gun, so the belts travel only
        // inside the packed item.
        assertTrue(Guns.near(ItemEntity.class, gun, 4).isEmpty(), "no ammo dropped");
    }

    @Test
    void packingIsRefusedFarAwayOrWithSomeoneElseInTheSeat() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        AACannonEntity cannon = Guns.spawn(WorldWarContent.AA_CANNON_ENTITY.get(), X, 0, Z, 0F);
        // 40 shells in slot 0 make one stack, so the readout below shows 40 rounds and a count of
        // 1.
        cannon.m_6836_(0, new ItemStack(WorldWarContent.ARTILLERY_SHELL.get(), 40));
        // Sneak + right-click opens the menu from the ground.
        player.m_6021_(X + 2, 0, Z);
        player.m_20260_(true);
        cannon.m_6096_(player, InteractionHand.MAIN_HAND);
        // Sneak is on only for the interaction, so the later steps act as a plain player.
        player.m_20260_(false);
        AAMachineGunMenu menu = assertInstanceOf(AAMachineGunMenu.class, player.f_36096_);
        assertFalse(menu.isBeltFed());
        assertEquals(40, menu.getAmmoRemaining());
        assertEquals(1, menu.getBeltCount());
        assertTrue(menu.m_38853_(1).m_5857_(new ItemStack(WorldWarContent.ARTILLERY_SHELL.get())));
        assertFalse(menu.m_38853_(1).m_5857_(belt(0)));
        assertEquals(64, menu.m_38853_(1).m_6641_());

        // Beyond 8 blocks: refused, and the menu closes on the next tick.
        player.m_6021_(X + 8.5, 0, Z);
        assertFalse(menu.m_6366_(player, AAMachineGunMenu.PACK_BUTTON));
        assertFalse(cannon.m_213877_());
        TestStart.tick(1);
        assertNotSame(menu, player.f_36096_);

        // A soldier in the seat keeps a stranger from packing the gun.
        player.m_6021_(X + 2, 0, Z);
        ArmySoldierEntity soldier = Guns.spawn(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), X - 2, 0, Z, 0F);
        assertTrue(soldier.m_20329_(cannon));
        // A menu built directly, without a click, shows that the seat rule holds however the menu
        // was opened. packIntoItem refuses on its own as well.
        AAMachineGunMenu direct = new AAMachineGunMenu(1, player.m_150109_(), cannon);
        assertFalse(direct.m_6366_(player, AAMachineGunMenu.PACK_BUTTON));
        assertFalse(cannon.packIntoItem(player));
        assertFalse(cannon.m_213877_());
    }
}
