// Stand-in for Minecraft (host): ServerChunkCache, only the members the mod calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;

/** The server's chunk source: chunks inside the border are always loaded; tickets change nothing. */
public class ServerChunkCache extends ChunkSource {
    public ServerChunkCache(ServerLevel level) {
        super(level);
    }

    /** getChunkFuture: done at once, with the chunk, or with UNLOADED when it is outside the world. */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z,
            ChunkStatus status, boolean load) {
        ChunkAccess chunk = m_7131_(x, z);
        return CompletableFuture.completedFuture(chunk != null ? Either.left(chunk) : ChunkHolder.f_139996_);
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
