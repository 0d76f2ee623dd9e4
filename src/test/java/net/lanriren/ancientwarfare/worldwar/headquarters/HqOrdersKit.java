/*
 * Provides the static helpers the headquarters tests import: opening a headquarters at the fixed
 * HQ position and starting the client state for its menu, spawning entities and player-owned
 * soldiers, turning entities into UUID lists, reading feedback, and cleanup. openHeadquarters must
 * run before any HeadquartersNetwork call, since those calls take the menu id it returns. cleanup
 * undoes its effects after each test.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import java.util.List;
import java.util.UUID;

import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Shared setup for the headquarters order tests (J27-J31): an open headquarters, owned soldiers, cleanup. */
final class HqOrdersKit {
    /**
     * The fixed headquarters block for all tests; HeadquartersViewTest measures positions from its
     * centre.
     */
    static final BlockPos HQ = new BlockPos(-3, 0, -3);

    private HqOrdersKit() {}

    static ServerLevel level() { return TestStart.level(); }
    static ServerPlayer player() { return TestStart.player(); }

    /** Places the headquarters next to the player, right-clicks it open and starts the client state as its screen does. */
    static int openHeadquarters() {
        ServerLevel level = level();
        ServerPlayer player = player();
        // The block is placed first and its state read back, so the click below acts on the block
        // as placed in the level.
        level.m_7731_(HQ, WorldWarContent.HEADQUARTERS.get().m_49966_(), 3);
        BlockState state = level.m_8055_(HQ);
        state.m_60734_().m_6227_(state, level, HQ, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(HQ), Direction.UP, HQ, false));
        // The id of the menu the click opened keys every later network and client-state call.
        int id = player.f_36096_.f_38840_;
        HeadquartersClientState.begin(id);
        return id;
    }

    /**
     * Creates an entity of the given type, places it at the given point with zero rotation and
     * adds it to the level; the tests pass y 0 for the floor.
     */
    static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.m_20615_(level());
        entity.m_7678_(x, y, z, 0.0F, 0.0F);
        level().m_7967_(entity);
        return entity;
    }

    /** A soldier owned by the player, standing on the floor. */
    static PlayerOwnedNpcEntity soldier(double x, double z) {
        PlayerOwnedNpcEntity npc = spawn(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), x, 0.0, z);
        npc.setOwner(player().m_20148_());
        return npc;
    }

    static List<UUID> ids(Entity... entities) {
        // Keeps the argument order and any duplicates, so callers can test order-sensitive and
        // repeated selections.
        return java.util.Arrays.stream(entities).map(Entity::m_20148_).toList();
    }

    static String feedback() { return HeadquartersClientState.feedback(); }

    /** Closes the menu, removes the headquarters, spawned entities and the player's groups and reserves. */
    static void cleanup() {
        ServerPlayer player = player();
        // The id is read before the menu closes so the matching client session can be ended with
        // it.
        int open = player.f_36096_.f_38840_;
        player.m_6915_();
        HeadquartersClientState.end(open);
        player.m_8127_();
        // The player goes back to 0.5, 0.5 so each test starts from the same spot.
        player.m_7678_(0.5, 0.0, 0.5, 0.0F, 0.0F);
        level().m_7731_(HQ, Blocks.f_50016_.m_49966_(), 3);
        TestStart.clearEntities();
        UUID owner = player.m_20148_();
        HeadquartersGroupsData groups = HeadquartersGroupsData.get(level());
        // Groups, and reserve cards at HQ, are removed one by one by id for this player only.
        for (HeadquartersGroupsData.Group group : groups.list(owner)) groups.remove(owner, group.id());
        HeadquartersReserveData reserves = HeadquartersReserveData.get(level());
        for (HeadquartersReserveData.ReserveGroup card : reserves.list(owner, HQ)) reserves.remove(owner, HQ, card.id());
    }
}
