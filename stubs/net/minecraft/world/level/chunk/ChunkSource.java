// Stand-in for Minecraft (host): ChunkSource, only the members the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** Hands out views of the level's chunks; every chunk inside the world border is loaded. */
public class ChunkSource implements AutoCloseable {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** getChunkNow: the chunk when loaded, else null. */
    @Nullable
    public LevelChunk m_7131_(int x, int z) {
        return level.m_7232_(x, z) ? level.m_6325_(x, z) : null;
    }

    @Override
    public void close() {
    }
}
