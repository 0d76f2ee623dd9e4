// Stand-in for Minecraft (host): LevelChunkSection, only the members the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** One 16x16x16 section of a chunk, read from the level. */
public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunk;
    private final int sectionY;

    LevelChunkSection(Level level, ChunkPos chunk, int sectionY) {
        this.level = level;
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public boolean m_188008_() {
        return level.nonAirInSection(chunk.f_45578_, sectionY, chunk.f_45579_) == 0;
    }
}
