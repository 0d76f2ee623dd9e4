// Stand-in for Minecraft (host): LevelReader, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    /** getHeight: one above the highest block of the column that the heightmap type counts. */
    int m_6924_(Heightmap.Types type, int x, int z);

    boolean m_7232_(int chunkX, int chunkZ);

    int m_5736_();

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }
}
