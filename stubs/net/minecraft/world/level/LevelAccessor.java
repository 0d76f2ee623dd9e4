// Stand-in for Minecraft (host): LevelAccessor, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_7471_(BlockPos pos, boolean moved);

    boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft);

    default boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity entity) {
        return m_7740_(pos, drop, entity, 512);
    }

    default boolean m_46961_(BlockPos pos, boolean drop) {
        return m_46953_(pos, drop, null);
    }

    boolean m_5776_();
}
