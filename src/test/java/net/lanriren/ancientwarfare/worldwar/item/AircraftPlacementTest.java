/*
 * Uses aircraft items on blocks and checks where and how the planes appear. Each case calls the
 * item's use hook directly through use(), then either finds the placed entity within four blocks
 * of the clicked cell or reads the translation key of the last chat message. Small planes are
 * placed on the top face, centred on the cell above and turned to the player's yaw in ground mode.
 * The heavy bomber searches for space around the click and names why a spot is refused. The world
 * boots once, and after each test the hand is emptied, the f_35937_ flag is cleared and stone is
 * put back under x -40..-20, z -50..-30.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.FighterEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyBomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TorpedoPlaneEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AircraftPlacementTest {
    /**
     * Gives the shared player the same five values on each call before returning it, so every use
     * starts from the same player state.
     */
    private static ServerPlayer player() {
        ServerPlayer player = TestStart.player();
        player.m_7678_(0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        return player;
    }

    /**
     * Puts the stack in the main hand and aims a hit at the centre of the clicked cell with the
     * given face, then calls the item's m_6225_ with a context built from these and returns its
     * result.
     */
    static InteractionResult use(ItemStack stack, BlockPos clicked, Direction face) {
        ServerPlayer player = player();
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(clicked), face, clicked, false);
        return stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * Reads the translation key of the newest message; this throws if no message has arrived or if
     * the last one is not a MutableComponent.
     */
    private static String lastMessageKey() {
        List<Component> messages = TestStart.player().receivedMessages();
        return ((MutableComponent) messages.get(messages.size() - 1)).getKey();
    }

    /**
     * Searches the clicked cell's box grown by 4 blocks on every side.
     */
    private static <T extends net.minecraft.world.entity.Entity> List<T> near(Class<T> type, BlockPos at) {
        return TestStart.level().m_45976_(type, new AABB(at).m_82400_(4.0D));
    }

    @BeforeAll
    static void boot() {
        TestStart.boot();
    }

    @AfterEach
    void cleanUp() {
        TestStart.clearEntities();
        ServerPlayer player = player();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_150110_().f_35937_ = false;
        // This stone layer also covers the hole the heavy bomber test digs at (-31, -1, -37).
        for (int x = -40; x <= -20; x++) for (int z = -50; z <= -30; z++)
            TestStart.level().m_7731_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_(), 2);
    }

    @Test
    void smallAircraftPlaceCentredOnTopFacingThePlayerAndUseTheItem() {
        // The clicks fall on x -30, -20 and -10 at z -40. This test uses TestStart.player() rather
        // than player(), so the yaw of 90 set below is not reset, and each plane must carry that
        // 90.
        Item[] items = {WorldWarContent.BOMBER.get(), WorldWarContent.FIGHTER.get(), WorldWarContent.TORPEDO_PLANE.get()};
        List<Class<? extends BomberEntity>> kinds = List.of(BomberEntity.class, FighterEntity.class, TorpedoPlaneEntity.class);
        for (int i = 0; i < items.length; i++) {
            BlockPos clicked = new BlockPos(-30 + i * 10, -1, -40);
            ItemStack stack = new ItemStack(items[i], 1);
            ServerPlayer player = TestStart.player();
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            player.m_146922_(90.0F);
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(clicked), Direction.UP, clicked, false);
            assertEquals(InteractionResult.CONSUME, items[i].m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)));
            List<?> placed = near(kinds.get(i), clicked);
            assertEquals(1, placed.size(), kinds.get(i).getSimpleName());
            BomberEntity plane = (BomberEntity) placed.get(0);
            // The plane sits on the top of floor cell y -1, so at y 0, and at the cell centre, for
            // example (-29.5, 0, -39.5) for the first click.
            assertEquals(new Vec3(clicked.m_123341_() + 0.5D, 0.0D, -39.5D), plane.m_20182_());
            assertEquals(90.0F, plane.m_146908_());
            assertEquals(BomberEntity.FlightMode.GROUND, plane.getFlightMode());
            assertTrue(stack.m_41619_(), "survival placement uses the item");
        }
    }

    @Test
    void smallAircraftRefuseSideFacesAndBlockedCellsAndCreativeKeepsTheItem() {
        BlockPos clicked = new BlockPos(-30, -1, -40);
        ItemStack stack = new ItemStack(WorldWarContent.BOMBER.get(), 1);
        // A side face is refused, and the stack keeps its one item.
        assertEquals(InteractionResult.FAIL, use(stack, clicked, Direction.NORTH));
        assertEquals(1, stack.m_41613_());
        // With f_35937_ set the placement succeeds but the count stays at 1; cleanUp turns the
        // flag off again.
        TestStart.player().m_150110_().f_35937_ = true;
        assertEquals(InteractionResult.CONSUME, use(stack, clicked, Direction.UP));
        assertEquals(1, stack.m_41613_(), "creative keeps the item");
        // A block inside the airframe refuses it as well.
        TestStart.level().m_7731_(new BlockPos(-20, 1, -40), Blocks.f_50069_.m_49966_(), 2);
        try {
            assertEquals(InteractionResult.FAIL, use(new ItemStack(WorldWarContent.TORPEDO_PLANE.get(), 1), new BlockPos(-21, -1, -40), Direction.UP));
        } finally {
            TestStart.level().m_7731_(new BlockPos(-20, 1, -40), Blocks.f_50016_.m_49966_(), 2);
        }
        // Only the bomber from the creative placement is near the click.
        assertEquals(1, near(BomberEntity.class, clicked).size());
        TestStart.clearEntities();

        // A bomber packed with bombs aboard comes back with them.
        BomberEntity parked = WorldWarContent.BOMBER_ENTITY.get().m_20615_(TestStart.level());
        parked.m_6034_(0.5D, 0.0D, 5.5D);
        TestStart.level().m_7967_(parked);
        parked.m_6836_(0, new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(), 5));
        TestStart.player().m_150109_().m_6211_();
        TestStart.player().m_150110_().f_35937_ = false;
        assertTrue(parked.packIntoItem(player()));
        ItemStack packed = TestStart.player().m_150109_().m_8020_(0);
        assertTrue(packed.m_41782_() && packed.m_41783_().m_128441_("GunData"));
        assertEquals(InteractionResult.CONSUME, use(packed, clicked, Direction.UP));
        BomberEntity placed = near(BomberEntity.class, clicked).get(0);
        assertEquals(5, placed.getAmmoRemaining());
        assertEquals(BomberEntity.FlightMode.GROUND, placed.getFlightMode());
    }

    @Test
    void heavyBomberSearchesOutwardForParkingAndNamesTheClickedCellsFailure() {
        // The stack holds two, so the first placement can be seen to use up exactly one.
        BlockPos clicked = new BlockPos(-35, -1, -40);
        ItemStack stack = new ItemStack(WorldWarContent.HEAVY_BOMBER.get(), 2);
        // A hole under the right main wheel at the clicked cell: the nearest ring cell (-1, -1) is used.
        TestStart.level().m_7731_(new BlockPos(-31, -1, -37), Blocks.f_50016_.m_49966_(), 2);
        assertEquals(InteractionResult.CONSUME, use(stack, clicked, Direction.UP));
        List<HeavyBomberEntity> placed = near(HeavyBomberEntity.class, clicked);
        assertEquals(1, placed.size());
        assertEquals(new Vec3(-35.5D, 0.0D, -40.5D), placed.get(0).m_20182_());
        assertEquals(1, stack.m_41613_());
        TestStart.level().m_7731_(new BlockPos(-31, -1, -37), Blocks.f_50069_.m_49966_(), 2);

        // The same click again: the parked plane is in the way of every spot.
        assertEquals(InteractionResult.FAIL, use(stack, clicked, Direction.UP));
        // The failure is reported for the clicked cell, where the parked plane makes it occupied.
        assertEquals("placement.aw_addon.heavy_bomber.occupied", lastMessageKey());
        TestStart.clearEntities();

        // A side face fails before placement space is looked at.
        assertEquals(InteractionResult.FAIL, use(stack, clicked, Direction.EAST));
        assertEquals("placement.aw_addon.heavy_bomber.top_face", lastMessageKey());
        // A puddle under the wing puts water inside the airframe.
        TestStart.level().m_7731_(new BlockPos(-45, 0, -40), Blocks.f_49990_.m_49966_(), 2);
        assertEquals(InteractionResult.FAIL, use(stack, clicked, Direction.UP));
        TestStart.level().m_7731_(new BlockPos(-45, 0, -40), Blocks.f_50016_.m_49966_(), 2);
        assertEquals("placement.aw_addon.heavy_bomber.water", lastMessageKey());
        // Clicking the pool itself gives no support.
        assertEquals(InteractionResult.FAIL, use(stack, new BlockPos(16, -1, 0), Direction.UP));
        assertEquals("placement.aw_addon.heavy_bomber.support", lastMessageKey());
        // A pickable creature under the wings.
        Cow cow = EntityType.f_20557_.m_20615_(TestStart.level());
        cow.m_6034_(-35.5D, 0.0D, -40.5D);
        TestStart.level().m_7967_(cow);
        assertEquals(InteractionResult.FAIL, use(stack, clicked, Direction.UP));
        assertEquals("placement.aw_addon.heavy_bomber.occupied", lastMessageKey());
        cow.m_146870_();
        // A player who may not build is refused before anything else.
        TestStart.player().m_150110_().f_35938_ = false;
        try {
            assertEquals(InteractionResult.FAIL, use(stack, clicked, Direction.UP));
            assertEquals("placement.aw_addon.heavy_bomber.permission", lastMessageKey());
        } finally {
            TestStart.player().m_150110_().f_35938_ = true;
        }
        // None of the failed uses took an item or left a heavy bomber behind.
        assertEquals(1, stack.m_41613_());
        assertTrue(near(HeavyBomberEntity.class, clicked).isEmpty());
    }
}
