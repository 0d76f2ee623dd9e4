// Stand-in for Minecraft (host): ChunkHolder, only the members the mod calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkHolder {
    /** UNLOADED_CHUNK: the failed result of a chunk request. */
    public static final Either<ChunkAccess, ChunkLoadingFailure> f_139996_ = Either.right(ChunkLoadingFailure.f_140101_);

    public interface ChunkLoadingFailure {
        ChunkLoadingFailure f_140101_ = new ChunkLoadingFailure() {
            @Override
            public String toString() {
                return "UNLOADED";
            }
        };
    }
}
