/*
 * Checks the ship captain's helm-seeking goal. placeHelm builds a console at HELM by using its
 * item on the floor and returns the seat vehicle that appears beside it, and captain spawns a
 * captain, owned by the test player or not. Tests tick the level, often in loops of up to 400
 * ticks that stop as soon as the captain is seated, then check who holds the seat. The after-each
 * reset frees the player, removes the helm and all entities and empties the player's hand, so each
 * test calls TestStart.boot and placeHelm again.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J23: a ship captain boards a free helm seat. */
class ShipCaptainBoardingGoalTest {
    /**
     * Helm block position; captains are spawned and distances judged relative to it.
     */
    private static final BlockPos HELM = new BlockPos(-50, 0, 45);

    @AfterEach
    void reset() {
        // Lets the player out of the seat in case a test ends with them still in it.
        TestStart.player().m_8127_();
        TestStart.clearEntities();
        // Replacing the helm with air removes the console; the tick lets that take effect, and the
        // second clear removes any entities that tick leaves.
        TestStart.level().m_46597_(HELM, Blocks.f_50016_.m_49966_());
        TestStart.tick(1);
        TestStart.clearEntities();
        ServerPlayer player = TestStart.player();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Back to the origin so the next test starts with the player away from the helm.
        player.m_6021_(0, 0, 0);
    }

    /** Places the helm console from its item, as a player clicking the floor does. */
    static ShipHelmSeatVehicle placeHelm() {
        ServerPlayer player = TestStart.player();
        ItemStack stack = new ItemStack(WorldWarContent.SHIP_HELM_ITEM.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = HELM.m_7495_();
        // Uses the item on the top face of the block under HELM, at its centre, so the console
        // lands in HELM itself.
        stack.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false)));
        assertInstanceOf(ShipHelmBlockEntity.class, TestStart.level().m_7702_(HELM));
        // The seat is looked for only after a tick; get(0) throws if none lies within 2 blocks of
        // the helm.
        TestStart.tick(1);
        return TestStart.level().m_45976_(ShipHelmSeatVehicle.class, new AABB(HELM).m_82400_(2)).get(0);
    }

    static ShipCaptainEntity captain(Vec3 at, boolean owned) {
        ShipCaptainEntity captain = WorldWarContent.SHIP_CAPTAIN_ENTITY.get().m_20615_(TestStart.level());
        // Unowned captains get no owner; the second test uses one to show that it ignores the
        // seat.
        if (owned) captain.setOwner(TestStart.player().m_20148_());
        captain.m_146884_(at);
        TestStart.level().m_7967_(captain);
        return captain;
    }

    @Test
    void ownedCaptainWalksToTheFreeHelmSeatAndTakesTheWheel() {
        TestStart.boot();
        ShipHelmSeatVehicle seat = placeHelm();
        ShipCaptainEntity captain = captain(new Vec3(HELM.m_123341_() + 40.5, 0, HELM.m_123343_() + 0.5), true);
        // A distance measure to the seat; later checks compare it with 35*35, so it is squared.
        double start = captain.m_20280_(seat);
        // Twenty ticks are too few to cover 40 blocks, so the captain is still on foot but must be
        // closer than at the start.
        TestStart.tick(20);
        assertNull(captain.m_20202_());
        assertTrue(captain.m_20280_(seat) < start, "the captain heads for the wheel");
        for (int i = 0; i < 400 && captain.m_20202_() == null; i++) {
            TestStart.tick(1);
        }
        assertSame(seat, captain.m_20202_());
        assertEquals("ship_captain", captain.getNpcType());
        assertNotNull(seat.resolveHelm());
    }

    @Test
    void onlyAnOwnedCaptainWithoutOrdersGoesForASeatNobodyHolds() {
        TestStart.boot();
        ShipHelmSeatVehicle seat = placeHelm();
        ServerPlayer player = TestStart.player();
        // The player takes the seat first, so it is held when the captains start looking.
        seat.m_6096_(player, InteractionHand.MAIN_HAND);
        assertSame(seat, player.m_20202_());
        // All three stand about 40 blocks off, inside the 48 block search.
        ShipCaptainEntity owned = captain(new Vec3(-9.5, 0, 45.5), true);
        ShipCaptainEntity stray = captain(new Vec3(-21.5, 0, 16.5), false);
        ShipCaptainEntity ordered = captain(new Vec3(-14.5, 0, 25.5), true);
        // Orders the third captain to its own position, so it carries orders and has a weapon
        // deployment.
        assertTrue(HeadquartersOrders.issue(player, ordered, ordered.m_20183_(), true));
        TestStart.tick(60);
        // After 60 ticks the player still holds the seat and the owned captain neither took it nor
        // set out for it.
        assertSame(seat, player.m_20202_());
        assertNull(owned.m_20202_());
        assertFalse(owned.hasActiveWeaponDeployment(), "a held seat is no boarding target");
        // Freeing the seat is what makes it a boarding target for the owned captain.
        player.m_8127_();
        for (int i = 0; i < 400 && owned.m_20202_() == null; i++) {
            TestStart.tick(1);
        }
        assertSame(seat, owned.m_20202_());
        for (ShipCaptainEntity other : new ShipCaptainEntity[] {stray, ordered}) {
            assertNull(other.m_20202_());
            assertEquals(other == ordered, other.hasActiveWeaponDeployment());
            // Both are still more than 35 blocks from the seat, by squared distance, so neither
            // walked toward it.
            assertTrue(other.m_20280_(seat) > 35 * 35, other.m_20182_().toString());
        }
    }

    @Test
    void aCaptainPassesANearerFreeGunAndTakesTheWheel() {
        TestStart.boot();
        ShipHelmSeatVehicle seat = placeHelm();
        ShipCaptainEntity captain = captain(new Vec3(HELM.m_123341_() + 13.5, 0, HELM.m_123343_() + 0.5), true);
        // A free gun 2 blocks from the captain, much nearer than the helm 13 blocks off, which the
        // captain must not choose.
        ArmyVehicleBoardingGoalTest.gun(captain.m_20182_().m_82520_(2, 0, 0));
        for (int i = 0; i < 400 && captain.m_20202_() == null; i++) {
            TestStart.tick(1);
        }
        assertSame(seat, captain.m_20202_());
    }
}
