// Stand-in for Forge (host): the in-process server the loader starts: one flat ServerLevel, one ServerPlayer, a tick loop.
package net.minecraftforge.fml.loading;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;

public final class StandInServer {
    /** The flat world: stone from FLOOR_BOTTOM to FLOOR_TOP over [-RADIUS, RADIUS) in x and z, a water pool, air above. */
    public static final int RADIUS = 64;
    public static final int FLOOR_BOTTOM = -4;
    public static final int FLOOR_TOP = -1;
    /** The pool: x in [8, 24), z in [-8, 8), water from POOL_BOTTOM to FLOOR_TOP. */
    public static final int POOL_BOTTOM = -3;
    /** The player stands here, on the floor. */
    public static final BlockPos SPAWN = new BlockPos(0, 0, 0);

    private static StandInServer current;

    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private long ticks;

    private StandInServer(MinecraftServer server, ServerLevel level, ServerPlayer player) {
        this.server = server;
        this.level = level;
        this.player = player;
    }

    /** Starts the server (once): the flat level, SERVER configs loaded (defaults), the player logged in. */
    static synchronized StandInServer start() {
        if (current != null) return current;
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server);
        buildFlatWorld(level);
        for (ModConfig config : ModList.get().getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER && !config.getSpec().isLoaded()) config.load();
        }
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes()), "Dev"));
        player.m_7678_(SPAWN.m_123341_() + 0.5, SPAWN.m_123342_(), SPAWN.m_123343_() + 0.5, 0.0F, 0.0F);
        current = new StandInServer(server, level, player);
        current.login(player);
        return current;
    }

    /** A player joins: listed, added to its level, PlayerLoggedInEvent posted. */
    public void login(ServerPlayer joining) {
        server.m_6846_().addPlayer(joining);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joining));
    }

    /** A player leaves: PlayerLoggedOutEvent posted, then unlisted and removed from its level. */
    public void logout(ServerPlayer leaving) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
        server.m_6846_().m_11286_(leaving);
        leaving.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    private static void buildFlatWorld(ServerLevel level) {
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState water = Blocks.f_49990_.m_49966_();
        for (int x = -RADIUS; x < RADIUS; x++) {
            for (int z = -RADIUS; z < RADIUS; z++) {
                boolean pool = x >= 8 && x < 24 && z >= -8 && z < 8;
                for (int y = FLOOR_BOTTOM; y <= FLOOR_TOP; y++) {
                    level.m_7731_(new BlockPos(x, y, z), pool && y >= POOL_BOTTOM ? water : stone, 2);
                }
            }
        }
    }

    public static StandInServer current() {
        return current;
    }

    /** The player of the in-process client: sender of server-bound messages, receiver of client-bound ones. */
    public static ServerPlayer localPlayer() {
        return current == null ? null : current.player;
    }

    public static List<ServerPlayer> players() {
        return current == null ? new ArrayList<>() : new ArrayList<>(current.server.m_6846_().m_11314_());
    }

    /** Runs the server for a number of ticks. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    /**
     * One server tick: ServerTickEvent START, LevelTickEvent START and PlayerTickEvent START for
     * each level and its (real) players, the levels tick (entities, players included, and block
     * entities), then the END events in reverse order.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        List<ServerLevel> levels = new ArrayList<>();
        server.m_129785_().forEach(levels::add);
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerLevel l : levels) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, l));
            for (ServerPlayer p : l.m_6907_()) {
                if (p instanceof FakePlayer) continue;
                players.add(p);
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            }
        }
        // Valkyrien Skies runs one physics tick per server tick, before the levels tick their entities.
        for (ServerLevel l : levels) org.valkyrienskies.core.impl.world.ServerShipWorld.tick(l);
        server.m_5705_(() -> true);
        for (ServerPlayer p : players) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        for (ServerLevel l : levels) MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, l));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        ticks++;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return level;
    }

    public ServerPlayer player() {
        return player;
    }

    public long ticks() {
        return ticks;
    }
}
