// Stand-in for Minecraft (host): ChunkAccess, only the members the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import org.jetbrains.annotations.Nullable;

/** A 16-wide column of the level; positions are taken modulo 16 inside the chunk, as the host does. */
public abstract class ChunkAccess implements BlockGetter {
    protected final Level level;
    protected final ChunkPos f_187604_;

    protected ChunkAccess(Level level, ChunkPos pos) {
        this.level = level;
        this.f_187604_ = pos;
    }

    protected BlockPos inChunk(BlockPos pos) {
        return new BlockPos(f_187604_.m_45604_() + (pos.m_123341_() & 15), pos.m_123342_(),
                f_187604_.m_45605_() + (pos.m_123343_() & 15));
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(inChunk(pos));
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return level.m_6425_(inChunk(pos));
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return level.m_7702_(inChunk(pos));
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    /** getHeight: the y of the highest block the heightmap type counts (min build height - 1 when none). */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return level.m_6924_(type, f_187604_.m_45604_() + (x & 15), f_187604_.m_45605_() + (z & 15)) - 1;
    }

    public LevelChunkSection m_183278_(int index) {
        return new LevelChunkSection(level, f_187604_, m_151560_() + index);
    }
}
