/*
 * Places gun and vehicle items on one fixed floor block. It checks where and how the entity
 * appears, what happens to the item, and why a placement is refused. As the refusal test shows,
 * gateway items tell the player the reason and climb over a block, while direct items fail
 * silently and refuse a blocked spot. Every placed entity is found as an AAMachineGunEntity, so
 * all the tested classes share that base. reset removes guns, clears the column above the floor
 * and restores the world border after each test.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EmplacementPlacementTest {
    private static final int X = -30;
    private static final int Z = 30;
    /**
     * Every use clicks this block at (-30,-1,30), so entities land in the column above it, at y 0
     * to 5, which reset clears.
     */
    private static final BlockPos FLOOR = new BlockPos(X, -1, Z);

    @AfterEach
    void reset() {
        Guns.reset();
        Guns.clearBlocks(new BlockPos(X, 0, Z), new BlockPos(X, 5, Z));
        // Restores the border value after the border case shrinks it to 20, so later placements
        // are not refused for it.
        TestStart.level().m_6857_().m_61917_(5.9999968E7);
    }

    /**
     * Clicks FLOOR on the given face with the stack in the main hand. The face alone decides
     * whether the item accepts the click.
     */
    private static InteractionResult use(ItemStack stack, Direction face) {
        ServerPlayer player = TestStart.player();
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(FLOOR), face, FLOOR, false);
        return stack.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    private static List<AAMachineGunEntity> placed() {
        // The box reaches from y -1 to 8, tall enough to catch a gun pushed up over blocks.
        return TestStart.level().m_45976_(AAMachineGunEntity.class, new AABB(X - 3, -1, Z - 3, X + 4, 8, Z + 4));
    }

    /**
     * Returns the newest chat message sent to the test player. The list must not be empty, or get
     * throws.
     */
    private static String lastMessage() {
        List<net.minecraft.network.chat.Component> messages = TestStart.player().receivedMessages();
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void everyGunAndVehiclePlacesCentredAboveTheTopFaceFacingThePlayer() {
        TestStart.boot();
        Object[][] cases = {
                {WorldWarContent.AA_MACHINE_GUN.get(), AAMachineGunEntity.class},
                {WorldWarContent.FIXED_MACHINE_GUN.get(), FixedMachineGunEntity.class},
                {WorldWarContent.SMALL_TURRET.get(), SmallTurretEntity.class},
                {WorldWarContent.AA_CANNON.get(), AACannonEntity.class},
                {WorldWarContent.HEAVY_CANNON_SINGLE.get(), HeavyCannonSingleEntity.class},
                {WorldWarContent.HEAVY_CANNON_TWIN.get(), HeavyCannonTwinEntity.class},
                {WorldWarContent.ARMORED_CAR.get(), ArmoredCarEntity.class},
                {WorldWarContent.HEAVY_TANK.get(), HeavyTankEntity.class}};
        // The player's yaw of 135 must carry over to each placed entity, within 1e-4.
        TestStart.player().m_146922_(135F);
        for (Object[] c : cases) {
            ItemStack stack = new ItemStack((Item) c[0]);
            assertEquals(InteractionResult.CONSUME, use(stack, Direction.UP), c[0].toString());
            List<AAMachineGunEntity> guns = placed();
            assertEquals(1, guns.size(), c[0].toString());
            assertEquals(c[1], guns.get(0).getClass());
            // Each entity sits at the block centre in x and z, (-29.5, 0, 30.5), on the floor's
            // top face.
            assertEquals(new Vec3(X + 0.5, 0, Z + 0.5), guns.get(0).m_20182_());
            assertEquals(135F, guns.get(0).m_146908_(), 1e-4);
            assertTrue(stack.m_41619_(), "survival use consumes the item");
            // Entities are cleared between cases, so placed() sees only the one just made.
            TestStart.clearEntities();
        }
    }

    @Test
    void creativeKeepsTheItemAndGunDataTravelsWithIt() {
        TestStart.boot();
        // Setting this ability flag makes the use keep the stack, as the count check below shows.
        TestStart.player().m_150110_().f_35937_ = true;
        ItemStack stack = new ItemStack(WorldWarContent.AA_CANNON.get());
        CompoundTag data = new CompoundTag();
        data.m_128350_("Health", 99F);
        data.m_128350_("Elevation", 30F);
        // GunData on the stack is read into the new entity, so Health 99 and Elevation 30 replace
        // the defaults.
        stack.m_41784_().m_128365_("GunData", data);
        assertEquals(InteractionResult.CONSUME, use(stack, Direction.UP));
        assertEquals(1, stack.m_41613_());
        assertEquals(99F, placed().get(0).getHealth());
        assertEquals(30F, placed().get(0).getElevation());
        // Without a Health key the gun starts at its own full health.
        TestStart.clearEntities();
        // An empty GunData tag is enough to make the gun fall back to MAX_HEALTH.
        stack.m_41783_().m_128365_("GunData", new CompoundTag());
        use(stack, Direction.UP);
        assertEquals(AACannonEntity.MAX_HEALTH, placed().get(0).getHealth());
        // The gateway items are kept in creative too.
        TestStart.clearEntities();
        ItemStack turret = new ItemStack(WorldWarContent.SMALL_TURRET.get());
        assertEquals(InteractionResult.CONSUME, use(turret, Direction.UP));
        assertEquals(1, turret.m_41613_());
    }

    @Test
    void refusalsLeaveTheItemAndTellWhy() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        // Wrong face: the gateway items say so, the direct items just fail.
        ItemStack gun = new ItemStack(WorldWarContent.AA_MACHINE_GUN.get());
        assertEquals(InteractionResult.FAIL, use(gun, Direction.NORTH));
        assertEquals("无法放置：请点击方块顶面", lastMessage());
        ItemStack tank = new ItemStack(WorldWarContent.HEAVY_TANK.get());
        assertEquals(InteractionResult.FAIL, use(tank, Direction.EAST));

        // A block on the spot: the gateway climbs to the first free spot over it, a vehicle refuses.
        TestStart.level().m_46597_(new BlockPos(X, 0, Z), Blocks.f_50069_.m_49966_());
        assertEquals(InteractionResult.CONSUME, use(gun, Direction.UP));
        // With stone at y 0, the gun ends at y 1.0, the first free height over it.
        assertEquals(1.0, placed().get(0).m_20186_(), 1e-9);
        TestStart.clearEntities();
        assertEquals(InteractionResult.FAIL, use(tank, Direction.UP));
        // Blocked six high: no room anywhere.
        for (int y = 1; y < 6; y++) TestStart.level().m_46597_(new BlockPos(X, y, Z), Blocks.f_50069_.m_49966_());
        ItemStack turret = new ItemStack(WorldWarContent.SMALL_TURRET.get());
        assertEquals(InteractionResult.FAIL, use(turret, Direction.UP));
        assertEquals("无法放置：周围没有足够空间", lastMessage());
        // Clears the column again, so the border and permission cases below fail for their own
        // reason, not for lack of room.
        Guns.clearBlocks(new BlockPos(X, 0, Z), new BlockPos(X, 5, Z));

        // Outside the world border.
        TestStart.level().m_6857_().m_61917_(20);
        // Counting messages before the use proves the border refusal sends exactly one, and that
        // it reuses the no-room text.
        int told = player.receivedMessages().size();
        assertEquals(InteractionResult.FAIL, use(turret, Direction.UP));
        assertEquals(told + 1, player.receivedMessages().size());
        assertEquals("无法放置：周围没有足够空间", lastMessage());
        assertEquals(InteractionResult.FAIL, use(tank, Direction.UP));
        TestStart.level().m_6857_().m_61917_(5.9999968E7);

        // Not allowed to build here.
        player.m_150110_().f_35938_ = false;
        try {
            assertEquals(InteractionResult.FAIL, use(turret, Direction.UP));
            assertEquals("无法放置：此处不允许放置", lastMessage());
        } finally {
            player.m_150110_().f_35938_ = true;
        }
        assertTrue(placed().isEmpty());
        assertEquals(1, tank.m_41613_());
        assertEquals(1, turret.m_41613_());
    }

    @Test
    void rightClickingTheAirWhileLookingAtABlockPlacesThroughTheGateway() {
        TestStart.boot();
        ServerPlayer player = TestStart.player();
        // Stands the player on the floor's centre with yaw 45 and pitch 90, looking straight down
        // at the block.
        player.m_7678_(X + 0.5, 0, Z + 0.5, 45F, 90F);
        ItemStack stack = new ItemStack(WorldWarContent.FIXED_MACHINE_GUN.get());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        assertNotNull(ForgeHooks.onItemRightClick(player, InteractionHand.MAIN_HAND), "the normal use is cancelled");
        assertEquals(1, placed().size());
        assertEquals(45F, placed().get(0).m_146908_(), 1e-4);
        assertTrue(stack.m_41619_());
        // Looking at the sky, or holding something else, the normal use goes on.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(WorldWarContent.AA_MACHINE_GUN.get()));
        // Pitch -90 looks at the sky, so no block is targeted and the hook returns null.
        player.m_146926_(-90F);
        assertNull(ForgeHooks.onItemRightClick(player, InteractionHand.MAIN_HAND));
        player.m_146926_(90F);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get()));
        // A belt is not a placeable item, so the hook returns null even while the player looks
        // down. The gun from before stays the only one.
        assertNull(ForgeHooks.onItemRightClick(player, InteractionHand.MAIN_HAND));
        assertEquals(1, placed().size());
    }
}
