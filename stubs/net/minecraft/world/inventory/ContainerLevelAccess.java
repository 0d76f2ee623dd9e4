// Stand-in for Minecraft (host): ContainerLevelAccess, only the members the mod calls.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** The level and block position a menu belongs to (or none, on the client). */
public interface ContainerLevelAccess {
    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> function) {
                return Optional.ofNullable(function.apply(level, pos));
            }
        };
    }

    <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> function);

    default <T> T m_39299_(BiFunction<Level, BlockPos, T> function, T fallback) {
        return m_6721_(function).orElse(fallback);
    }
}
