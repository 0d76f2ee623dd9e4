// Stand-in for Minecraft (host): Fluid, only the members the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState;

    protected Fluid(int amount) {
        this.defaultState = new FluidState(this, amount);
    }

    public final FluidState m_76145_() {
        return defaultState;
    }

    public boolean m_6212_(Fluid other) {
        return other == this;
    }

    public boolean m_205067_(TagKey<Fluid> tag) {
        return tag.contains(this);
    }

    /** createLegacyBlock: the block standing for this fluid. */
    protected abstract BlockState m_5804_(FluidState state);
}
