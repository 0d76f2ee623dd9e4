/*
 * Drives the army soldier and ship captain spawn eggs in the booted test world. The cases are a
 * click on a floor block, a use in the air that finds water below, and a plain soldier egg marked
 * as captain through its EntityTag. Each test checks which entity appears, where it stands, who
 * owns it and how many eggs are left. reset clears entities and the inventory, resets an ability
 * flag and moves the player back, so the tests do not depend on each other's order.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipCaptainEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArmySoldierSpawnEggItemTest {
    /**
     * Finds soldiers within 1.5 blocks of the block at pos. Captains turn up here too, since
     * ShipCaptainEntity is found through this ArmySoldierEntity query.
     */
    private static List<ArmySoldierEntity> npcsNear(BlockPos pos) {
        return TestStart.level().m_45976_(ArmySoldierEntity.class, new AABB(pos).m_82400_(1.5D));
    }

    /** Right-click on the top face of the floor block below pos. */
    private static InteractionResult useOnFloor(ServerPlayer player, BlockPos pos) {
        // The clicked block is the one under pos, with the hit point raised 0.5 and the face UP.
        // For pos (3,0,3) the floor is (3,-1,3), and the soldier then stands at (3.5,0,3.5).
        BlockPos floor = pos.m_7495_();
        return player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0.0D, 0.5D, 0.0D), Direction.UP, floor, false)));
    }

    @AfterEach
    void reset() {
        TestStart.clearEntities();
        ServerPlayer player = TestStart.player();
        player.m_150109_().m_6211_();
        // Clears the ability flag that EmplacementPlacementTest sets for its creative case, so egg
        // counts drop here as they do in survival.
        player.m_150110_().f_35937_ = false;
        // Puts the player back at (0.5,0,0.5) with no rotation, since the air-use test moves and
        // turns it.
        player.m_7678_(0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
    }

    @Test
    void eggSpawnsTheNpcOnTheClickedFloorOwnedByTheUser() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(WorldWarContent.ARMY_SOLDIER.get(), 2));
        BlockPos at = new BlockPos(3, 0, 3);
        assertEquals(InteractionResult.CONSUME, useOnFloor(player, at));
        List<ArmySoldierEntity> spawned = npcsNear(at);
        assertEquals(1, spawned.size());
        ArmySoldierEntity soldier = spawned.get(0);
        assertSame(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), soldier.m_6095_());
        assertEquals(new Vec3(3.5D, 0.0D, 3.5D), soldier.m_20182_(), "stands on the clicked floor");
        assertEquals(Optional.of(player.m_20148_()), soldier.getOwner());
        // The owner taken from the user must also pass the soldier's command check.
        assertTrue(soldier.hasCommandPermission(player) && soldier.m_21532_());
        // Two eggs were held, so one is left after a single use.
        assertEquals(1, player.m_21205_().m_41613_());
        // Three ticks run the level with the new soldier in it before its final state is checked.
        TestStart.tick(3);
        assertTrue(soldier.m_6084_() && soldier.m_20096_());
    }

    @Test
    void captainEggAndCaptainMarkedSoldierEggSpawnCaptains() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(WorldWarContent.SHIP_CAPTAIN.get()));
        BlockPos first = new BlockPos(-4, 0, 3);
        useOnFloor(player, first);
        ItemStack marked = new ItemStack(WorldWarContent.ARMY_SOLDIER.get());
        CompoundTag entityTag = new CompoundTag();
        // A plain soldier egg whose EntityTag carries AwShipCaptain=true must still spawn a
        // ShipCaptainEntity, as the loop below checks for both spots.
        entityTag.m_128379_("AwShipCaptain", true);
        marked.m_41784_().m_128365_("EntityTag", entityTag);
        player.m_21008_(InteractionHand.MAIN_HAND, marked);
        BlockPos second = new BlockPos(-4, 0, -3);
        useOnFloor(player, second);
        for (BlockPos pos : List.of(first, second)) {
            List<ArmySoldierEntity> spawned = npcsNear(pos);
            assertEquals(1, spawned.size(), pos.toString());
            assertTrue(spawned.get(0) instanceof ShipCaptainEntity captain && captain.getOwner().equals(Optional.of(player.m_20148_())));
            assertEquals("ship_captain", spawned.get(0).getNpcType());
        }
    }

    @Test
    void usedInTheAirSpawnsOnAWaterSourceOrNowhere() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(WorldWarContent.ARMY_SOLDIER.get(), 3));
        // Looking straight down onto the pool (water from y -3 to -1).
        player.m_7678_(12.5D, 0.0D, 0.5D, 0.0F, 90.0F);
        assertEquals(InteractionResult.CONSUME, player.m_21205_().m_41682_(TestStart.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        List<ArmySoldierEntity> spawned = npcsNear(new BlockPos(12, -1, 0));
        assertEquals(1, spawned.size());
        assertEquals(new Vec3(12.5D, -1.0D, 0.5D), spawned.get(0).m_20182_());
        assertEquals(Optional.of(player.m_20148_()), spawned.get(0).getOwner());
        // Three eggs held and one spawn leave two.
        assertEquals(2, player.m_21205_().m_41613_());

        // Looking down onto stone, or up into the air: nothing spawns, the egg stays.
        player.m_7678_(0.5D, 0.0D, 0.5D, 0.0F, 90.0F);
        // PASS leaves the egg unused for the game's normal handling, and the count stays at two
        // after both misses.
        assertEquals(InteractionResult.PASS, player.m_21205_().m_41682_(TestStart.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        player.m_7678_(0.5D, 0.0D, 0.5D, 0.0F, -90.0F);
        assertEquals(InteractionResult.PASS, player.m_21205_().m_41682_(TestStart.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        assertEquals(2, player.m_21205_().m_41613_());
        // Counts soldiers across a wide box, from y -8 to 64, to prove the two missed uses spawned
        // nothing anywhere, not only near the player.
        assertEquals(1, TestStart.level().m_45976_(Entity.class, new AABB(-64, -8, -64, 64, 64, 64)).stream()
                .filter(ArmySoldierEntity.class::isInstance).count());
    }
}
