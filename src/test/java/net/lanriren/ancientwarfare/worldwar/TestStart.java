package net.lanriren.ancientwarfare.worldwar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.fml.loading.StandInServer;

/**
 * Boots the mod once per test JVM the way the start does (loader, registry and setup events, the
 * flat server world with one player), client side included.
 */
public final class TestStart {
    private TestStart() {}

    public static StandInLoader.State boot() {
        return StandInLoader.boot(true);
    }

    public static StandInServer server() {
        return boot().server();
    }

    public static ServerLevel level() {
        return server().level();
    }

    public static ServerPlayer player() {
        return server().player();
    }

    public static void tick(int ticks) {
        server().tick(ticks);
    }

    /** Removes every entity but the players, so each test starts from the same world. */
    public static void clearEntities() {
        List<Entity> all = new ArrayList<>();
        level().m_8583_().forEach(all::add);
        for (Entity entity : all) {
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }
}
