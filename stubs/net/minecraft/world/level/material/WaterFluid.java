// Stand-in for Minecraft (host): WaterFluid, only the members the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Water as a still source (no flowing here). */
public class WaterFluid extends Fluid {
    public WaterFluid() {
        super(8);
    }

    @Override
    protected BlockState m_5804_(FluidState state) {
        return Blocks.f_49990_.m_49966_();
    }
}
