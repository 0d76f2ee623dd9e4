// Stand-in for Minecraft (host): FluidState, only the members the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A fluid with its amount (8 = a full source, 0 = empty). */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid m_76152_() {
        return fluid;
    }

    public boolean m_76178_() {
        return fluid instanceof EmptyFluid;
    }

    public boolean m_76170_() {
        return !m_76178_() && amount == 8;
    }

    public float m_76182_() {
        return amount / 9.0F;
    }

    /** getHeight: a full block when the same fluid lies above, else its own height. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) {
            return 0.0F;
        }
        return level.m_6425_(pos.m_7494_()).m_76152_().m_6212_(fluid) ? 1.0F : m_76182_();
    }

    public VoxelShape m_76183_(BlockGetter level, BlockPos pos) {
        float height = m_76155_(level, pos);
        return height <= 0 ? Shapes.m_83040_() : Shapes.m_83048_(0, 0, 0, 1, height, 1);
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.m_205067_(tag);
    }

    public BlockState m_76188_() {
        return fluid.m_5804_(this);
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid.getClass().getSimpleName() + ", amount=" + amount + "}";
    }
}
