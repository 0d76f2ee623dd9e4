// Stand-in for Minecraft (host): LevelReader, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    /** getHeight: one above the highest block of the column that the heightmap type counts. */
    int m_6924_(Heightmap.Types type, int x, int z);

    boolean m_7232_(int chunkX, int chunkZ);

    int m_5736_();
}
