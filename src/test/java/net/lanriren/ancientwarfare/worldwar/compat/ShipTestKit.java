package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.ArrayList;
import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

/** Shared setup for the ship tests: blocks placed and used as the player does, ships found, world restored. */
public final class ShipTestKit {
    private ShipTestKit() {}

    public static ServerLevel level() { return TestStart.level(); }
    public static ServerPlayer player() { return TestStart.player(); }

    public static void fill(BlockPos a, BlockPos b, Block block) {
        for (BlockPos p : BlockPos.m_121940_(a, b)) level().m_7731_(p.m_7949_(), block.m_49966_(), 3);
    }

    /** The player uses the item on the top face of {@code below}; returns the result. */
    public static InteractionResult useItemOn(Item item, BlockPos below, float yaw) {
        ServerPlayer player = player();
        player.m_146922_(yaw);
        ItemStack stack = new ItemStack(item);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82539_(below).m_82520_(0.0, 1.0, 0.0), Direction.UP, below, false);
        return item.m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /** Right-click (or sneak-right-click) on a block, as the player. */
    public static InteractionResult useBlock(BlockPos pos, boolean sneaking) {
        ServerPlayer player = player();
        player.m_20260_(sneaking);
        BlockState state = level().m_8055_(pos);
        try {
            return state.m_60734_().m_6227_(state, level(), pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        } finally {
            player.m_20260_(false);
        }
    }

    /** A button of the open menu, clicked through the client's game mode (as the screens do). */
    public static void clickButton(int id) {
        Minecraft.m_91087_().f_91072_.m_105208_(player().f_36096_.f_38840_, id);
    }

    public static List<LoadedServerShip> ships() {
        List<LoadedServerShip> ships = new ArrayList<>();
        VSGameUtilsKt.getShipObjectWorld(level()).getLoadedShips().forEach(ships::add);
        return ships;
    }

    /** The shipyard position of the first block of that kind in the ship. */
    public static BlockPos findInShip(LoadedServerShip ship, Block block) {
        AABBic b = ship.getShipAABB();
        for (BlockPos p : BlockPos.m_121976_(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
            if (level().m_8055_(p).m_60713_(block)) return p.m_7949_();
        }
        return null;
    }

    /** Deletes every ship with its blocks, removes entities, resets the player and puts the flat world back in the box. */
    public static void restore(BlockPos a, BlockPos b) {
        ServerPlayer player = player();
        player.m_8127_();
        player.m_20260_(false);
        player.m_6915_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        for (LoadedServerShip ship : ships()) ShipAssembler.INSTANCE.deleteShip(level(), ship, true, false);
        TestStart.clearEntities();
        for (BlockPos p : BlockPos.m_121940_(a, b)) {
            BlockPos q = p.m_7949_();
            level().m_7731_(q, flatWorld(q), 3);
        }
        player.m_7678_(0.5, 0.0, 0.5, 0.0F, 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.getDraggingInformation().setLastShipStoodOn(null);
    }

    static BlockState flatWorld(BlockPos p) {
        int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
        if (y < -4 || y > -1 || x < -64 || x >= 64 || z < -64 || z >= 64) return Blocks.f_50016_.m_49966_();
        boolean pool = x >= 8 && x < 24 && z >= -8 && z < 8 && y >= -3;
        return pool ? Blocks.f_49990_.m_49966_() : Blocks.f_50069_.m_49966_();
    }
}
