package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** Shared set-up for the gun and vehicle tests: spawning, crewing, and putting the world back. */
public final class Guns {
    private Guns() {}

    public static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z, float yaw) {
        T entity = type.m_20615_(TestStart.level());
        entity.m_7678_(x, y, z, yaw, 0F);
        TestStart.level().m_7967_(entity);
        return entity;
    }

    /** The player walks up to the gun and right-clicks it with the main hand, as the game does. */
    public static ServerPlayer crew(AAMachineGunEntity gun) {
        ServerPlayer player = TestStart.player();
        player.m_6021_(gun.m_20185_() + 2, gun.m_20186_(), gun.m_20189_());
        gun.m_6096_(player, InteractionHand.MAIN_HAND);
        return player;
    }

    public static <T extends Entity> List<T> near(Class<T> type, Entity around, double radius) {
        return TestStart.level().m_45976_(type, new AABB(around.m_20182_(), around.m_20182_()).m_82400_(radius));
    }

    public static void clearBlocks(BlockPos from, BlockPos to) {
        for (BlockPos pos : BlockPos.m_121940_(from, to)) {
            TestStart.level().m_46597_(pos, pos.m_123342_() < 0 && inFloor(pos) ? floorAt(pos) : Blocks.f_50016_.m_49966_());
        }
    }

    private static boolean inFloor(BlockPos pos) {
        return pos.m_123342_() >= -4 && Math.abs(pos.m_123341_() + 0.5) < 64 && Math.abs(pos.m_123343_() + 0.5) < 64;
    }

    private static net.minecraft.world.level.block.state.BlockState floorAt(BlockPos pos) {
        boolean pool = pos.m_123341_() >= 8 && pos.m_123341_() < 24 && pos.m_123343_() >= -8 && pos.m_123343_() < 8
                && pos.m_123342_() >= -3;
        return (pool ? Blocks.f_49990_ : Blocks.f_50069_).m_49966_();
    }

    /** Entities removed, the player back on the spawn, on foot, empty-handed, in survival. */
    public static void reset() {
        ServerPlayer player = TestStart.player();
        player.m_8127_();
        player.m_6915_();
        TestStart.clearEntities();
        // Guns drop their ammunition when removed; clear those drops too.
        TestStart.clearEntities();
        player.m_150109_().m_6211_();
        player.m_150110_().f_35937_ = false;
        player.m_21153_(player.m_21233_());
        player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        player.m_7678_(0.5, 0, 0.5, 0F, 0F);
        player.m_20260_(false);
        TestStart.tick(1);
    }
}
