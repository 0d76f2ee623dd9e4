// Stand-in for Minecraft (host): ServerLevel, only the members the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.jetbrains.annotations.Nullable;

/** The server's level: owned by a MinecraftServer, ticked by it, with its saved data in memory. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Set<Long> forcedChunks = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server) {
        this(server, Level.f_46428_);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        server.addLevel(this);
    }

    @Override
    protected ChunkSource createChunkSource() {
        return new ServerChunkCache(this);
    }

    @Override
    public ServerChunkCache m_7726_() {
        return (ServerChunkCache) super.m_7726_();
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** setChunkForced: records the chunk as forced (every chunk inside the border is loaded anyway). */
    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** areEntitiesLoaded: a chunk's entities are loaded wherever the chunk is. */
    public boolean m_143319_(long chunk) {
        return m_7232_((int) chunk, (int) (chunk >> 32));
    }

    /** tick: game time advances, then entities and block entities tick. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        ++gameTime;
        tickEntities();
        m_46463_();
    }

    public Iterable<Entity> m_8583_() {
        return liveEntities();
    }

    @Nullable
    public Entity m_8791_(UUID id) {
        return entityByUuid(id);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e instanceof ServerPlayer p) {
                players.add(p);
            }
        }
        return players;
    }

    /**
     * sendParticles: nothing is drawn; returns how many players (within 32 blocks) it would
     * have been sent to.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : m_6907_()) {
            double ex = p.m_20185_() - x, ey = p.m_20186_() - y, ez = p.m_20189_() - z;
            if (ex * ex + ey * ey + ez * ez < 32.0 * 32.0) {
                sent++;
            }
        }
        return sent;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + m_46472_().m_135782_() + "]";
    }
}
