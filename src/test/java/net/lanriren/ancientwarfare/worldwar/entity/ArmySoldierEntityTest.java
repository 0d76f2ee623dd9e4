/*
 * Checks how a player interacts with army soldiers. One test covers the rules for an unowned,
 * owned and foreign soldier. The other covers clicks on vehicles that soldiers are riding. Each
 * test sets up a click by putting a stack in the player's main hand and setting the sneak flag,
 * then calls the player's entity interaction and inspects its result. It also checks the soldier's
 * owner and food slot, the baton's stored selection, and which container menu the player has open.
 * The player is shared and keeps whatever state a test leaves. The after-each step dismounts,
 * moves, unsneaks, closes menus and empties the inventory, so each test starts from the same
 * player.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lanriren.ancientwarfare.core.forge.init.AWCoreItems;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.menu.ArmySoldierInventoryMenu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArmySoldierEntityTest {
    static ArmySoldierEntity spawn(double x, double z) {
        ArmySoldierEntity soldier = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(TestStart.level());
        soldier.m_7678_(x, 0.0D, z, 0.0F, 0.0F);
        TestStart.level().m_7967_(soldier);
        return soldier;
    }

    private static InteractionResult rightClick(ServerPlayer player, ArmySoldierEntity soldier, ItemStack held, boolean sneaking) {
        // The held stack is the same object the test keeps, so the test can see it being consumed.
        // For example, bread is used up by the feed step below.
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        // The sneak flag stays set after the call. Later clicks set it again, and the after-each
        // reset clears it.
        player.m_20260_(sneaking);
        return player.m_36157_(soldier, InteractionHand.MAIN_HAND);
    }

    @AfterEach
    void reset() {
        TestStart.clearEntities();
        ServerPlayer player = TestStart.player();
        player.m_8127_();
        player.m_7678_(0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        player.m_6915_();
        player.m_20260_(false);
        // This empties the inventory so stacks moved by one test, such as bread or the baton, do
        // not carry over into the next.
        player.m_150109_().m_6211_();
    }

    @Test
    void claimFeedSelectAndOpenTheInventory() {
        // There is no before-all hook in this class, so each test boots the shared test world
        // itself.
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        ArmySoldierEntity soldier = spawn(2.5D, 0.5D);

        // Not owned: a plain click does nothing; a sneaking click with a full hand does not claim.
        assertEquals(InteractionResult.PASS, rightClick(player, soldier, ItemStack.f_41583_, false));
        // Claiming needs an empty hand. Holding bread while sneaking on an unowned soldier must
        // change neither the owner nor the food slot.
        rightClick(player, soldier, new ItemStack(Items.f_42406_, 5), true);
        assertTrue(soldier.getOwner().isEmpty() && soldier.getFoodStack().m_41619_());
        // While no extra menu is open, the open container menu is the player's own inventory menu.
        // Comparing the two by identity therefore shows that nothing opened.
        assertSame(player.f_36095_, player.f_36096_);

        // A sneaking click with an empty hand on an unowned soldier claims it for the clicking
        // player and is consumed.
        assertEquals(InteractionResult.CONSUME, rightClick(player, soldier, ItemStack.f_41583_, true));
        assertEquals(Optional.of(player.m_20148_()), soldier.getOwner());

        // Owner, sneaking: food goes into the food slot, the baton toggles the selection.
        ItemStack bread = new ItemStack(Items.f_42406_, 5);
        assertEquals(InteractionResult.CONSUME, rightClick(player, soldier, bread, true));
        assertEquals(5, soldier.getFoodStack().m_41613_());
        // All five loaves left the held stack, so the whole stack moved into the soldier's food
        // slot.
        assertTrue(bread.m_41619_());
        ItemStack baton = new ItemStack(AWCoreItems.COMMAND_BATON.get());
        assertEquals(InteractionResult.CONSUME, rightClick(player, soldier, baton, true));
        // The selection is stored on the baton as the list "SelectedNpcs" of NBT type 11 (int
        // arrays), the form a UUID takes in NBT. Its first entry must read back as this soldier's
        // UUID.
        assertEquals(soldier.m_20148_(), NbtUtils.m_129233_(baton.m_41783_().m_128437_("SelectedNpcs", 11).get(0)));
        rightClick(player, soldier, baton, true);
        // A second sneaking baton click on the same soldier removes it again. The selection is a
        // toggle, not an add.
        assertTrue(baton.m_41783_().m_128437_("SelectedNpcs", 11).isEmpty());
        assertSame(player.f_36095_, player.f_36096_, "no menu opened so far");

        // Owner, plain click: the soldier's inventory menu opens.
        assertEquals(InteractionResult.CONSUME, rightClick(player, soldier, ItemStack.f_41583_, false));
        // The inventory menu records which entity it belongs to, and this must be the clicked
        // soldier's network id.
        assertTrue(player.f_36096_ instanceof ArmySoldierInventoryMenu menu && menu.getNpcEntityId() == soldier.m_19879_());

        // Someone else's soldier: no claim, no food, no menu.
        player.m_6915_();
        soldier.setOwner(UUID.randomUUID());
        assertEquals(InteractionResult.PASS, rightClick(player, soldier, ItemStack.f_41583_, false));
        assertEquals(InteractionResult.PASS, rightClick(player, soldier, ItemStack.f_41583_, true));
        rightClick(player, soldier, new ItemStack(Items.f_42406_, 3), true);
        // The count is still the 5 loaves from before, so the three new loaves were refused.
        assertEquals(5, soldier.getFoodStack().m_41613_());
        assertFalse(player.f_36096_ instanceof ArmySoldierInventoryMenu);
    }

    @Test
    void clickingACarOpensItsSoldierCrewsInventory() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        ArmoredCarEntity car = WorldWarContent.ARMORED_CAR_ENTITY.get().m_20615_(TestStart.level());
        car.m_7678_(-6.5D, 0.0D, -6.5D, 0.0F, 0.0F);
        TestStart.level().m_7967_(car);
        AAMachineGunEntity gun = WorldWarContent.AA_MACHINE_GUN_ENTITY.get().m_20615_(TestStart.level());
        gun.m_7678_(-6.5D, 0.0D, 6.5D, 0.0F, 0.0F);
        TestStart.level().m_7967_(gun);
        ArmySoldierEntity driver = spawn(-6.5D, -6.5D);
        ArmySoldierEntity gunner = spawn(-6.5D, 6.5D);
        for (ArmySoldierEntity soldier : new ArmySoldierEntity[] {driver, gunner}) soldier.setOwner(player.m_20148_());
        // Forced riding puts the driver in the car and the gunner in the gun directly. The
        // interaction clicks below then run on vehicles that already have crews.
        assertTrue(driver.m_7998_(car, true) && gunner.m_7998_(gun, true));

        player.m_20260_(true);
        // The player is sneaking for this click, so the car keeps its own interaction and no
        // soldier menu opens.
        player.m_36157_(car, InteractionHand.MAIN_HAND);
        assertFalse(player.f_36096_ instanceof ArmySoldierInventoryMenu, "sneaking leaves the car its own interaction");
        player.m_20260_(false);
        player.m_36157_(gun, InteractionHand.MAIN_HAND);
        assertFalse(player.f_36096_ instanceof ArmySoldierInventoryMenu, "a gun does not hand the click to its crew");
        // Closes any menu the car or gun may have opened, so the next check sees only the plain
        // car click.
        player.m_6915_();
        assertEquals(InteractionResult.CONSUME, player.m_36157_(car, InteractionHand.MAIN_HAND));
        assertTrue(player.f_36096_ instanceof ArmySoldierInventoryMenu menu && menu.getNpcEntityId() == driver.m_19879_());
        // The plain click is handed to the driver's inventory. The player stays on foot instead of
        // boarding the car.
        assertFalse(player.m_20159_(), "the click opened the crew's inventory instead of boarding");
    }
}
