// Stand-in for Minecraft (host): ServerChunkCache, only the members the mod calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;

/** The server's chunk source: chunks inside the border are always loaded; tickets are only counted. */
public class ServerChunkCache extends ChunkSource {
    private final Map<String, Integer> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        super(level);
    }

    public ServerLevel level() {
        return (ServerLevel) level;
    }

    /** getChunkFuture: done at once, with the chunk, or with UNLOADED when it is outside the world. */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z,
            ChunkStatus status, boolean load) {
        ChunkAccess chunk = m_7131_(x, z);
        return CompletableFuture.completedFuture(chunk != null ? Either.left(chunk) : ChunkHolder.f_139996_);
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.merge(key(type, pos, distance, value), 1, Integer::sum);
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfPresent(key(type, pos, distance, value), (k, n) -> n > 1 ? n - 1 : null);
    }

    /** How many region tickets are currently held. */
    public int ticketCount() {
        return tickets.values().stream().mapToInt(Integer::intValue).sum();
    }

    private static String key(TicketType<?> type, ChunkPos pos, int distance, Object value) {
        return type + "|" + pos.m_45588_() + "|" + distance + "|" + value;
    }
}
