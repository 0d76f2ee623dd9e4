/*
 * Places the headquarters block from its item as the shared test player, then checks its facing
 * and its block entity. It uses the block to open the headquarters menu on the server and builds
 * the client copy. It then checks when the menu stays valid. The after-each reset puts back the
 * player, its hand and the block position, so other tests on the same booted server start alike.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.menu.HeadquartersMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J24: place and open the headquarters. */
class HeadquartersBlockTest {
    /**
     * Fixed position for the block; reset sets it to Blocks.f_50016_'s default state after each
     * test.
     */
    private static final BlockPos HQ = new BlockPos(4, 0, -5);

    @AfterEach
    void reset() {
        ServerPlayer player = TestStart.player();
        player.m_6915_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_7678_(0.5, 0, 0.5, 0F, 0F);
        TestStart.level().m_46597_(HQ, Blocks.f_50016_.m_49966_());
    }

    @Test
    void placedHeadquartersFacesThePlayerAndOpensItsMenuOnUse() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        player.m_146922_(90F); // looking west
        ItemStack stack = new ItemStack(WorldWarContent.HEADQUARTERS_ITEM.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = HQ.m_7495_();
        // The hit is on the UP face of the block below HQ, and the placed block is expected at HQ
        // itself.
        assertTrue(stack.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false))).m_19077_());
        BlockState state = TestStart.level().m_8055_(HQ);
        assertTrue(state.m_60713_(WorldWarContent.HEADQUARTERS.get()));
        // With yaw 90 the block faces EAST, which is opposite to the player's look, so its front
        // points back at the player.
        assertEquals(Direction.EAST, state.m_61143_(HeadquartersBlock.FACING));
        assertInstanceOf(HeadquartersBlockEntity.class, TestStart.level().m_7702_(HQ));

        InteractionResult used = state.m_60734_().m_6227_(state, TestStart.level(), HQ, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(HQ), Direction.UP, HQ, false));
        assertTrue(used.m_19077_());
        HeadquartersMenu menu = assertInstanceOf(HeadquartersMenu.class, player.f_36096_);
        assertEquals(HQ, menu.getHeadquartersPos());
        // The menu reports both the block position and the centre point from Vec3.m_82512_(HQ).
        assertEquals(Vec3.m_82512_(HQ), menu.getHeadquartersWorldPosition());
        assertTrue(menu.m_6875_(player));
        // The client builds its copy of the menu from the position sent with the opening.
        NetworkHooks.OpenScreen open = NetworkHooks.lastOpened();
        // The opening must carry the server menu's container id, so the client copy is paired with
        // it.
        assertEquals(menu.f_38840_, open.containerId());
        assertSame(WorldWarContent.HEADQUARTERS_MENU.get(), open.type());
        assertEquals("Headquarters", open.title().getString());
        HeadquartersMenu client = assertInstanceOf(HeadquartersMenu.class, open.createClientMenu(player.m_150109_()));
        assertEquals(HQ, client.getHeadquartersPos());

        // Valid only within 8 blocks of the block, and only while it stands.
        player.m_6021_(HQ.m_123341_() + 9.0, 0, HQ.m_123343_() + 0.5);
        assertFalse(menu.m_6875_(player));
        player.m_6021_(HQ.m_123341_() + 7.0, 0, HQ.m_123343_() + 0.5);
        assertTrue(menu.m_6875_(player));
        // Replacing the block with Blocks.f_50016_'s default state ends validity even though the
        // player is still in range.
        TestStart.level().m_46597_(HQ, Blocks.f_50016_.m_49966_());
        assertFalse(menu.m_6875_(player));
    }
}
