// Stand-in for Minecraft (host): LevelHeightAccessor, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    default int m_151560_() {
        return m_141937_() >> 4;
    }

    default int m_151564_(int y) {
        return (y >> 4) - m_151560_();
    }
}
