// Stand-in for Minecraft (host): ClipContext, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    private ClipContext(Vec3 from, Vec3 to, ClipContext modes) {
        this.from = from;
        this.to = to;
        this.block = modes.block;
        this.fluid = modes.fluid;
        this.collisionContext = modes.collisionContext;
    }

    /** The same block, fluid and entity modes along another ray (Valkyrien Skies clips ships with it). */
    public ClipContext withEnds(Vec3 newFrom, Vec3 newTo) {
        return new ClipContext(newFrom, newTo, this);
    }

    public Vec3 m_45693_() {
        return to;
    }

    public Vec3 m_45702_() {
        return from;
    }

    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        // VISUAL uses the outline shape and FALLDAMAGE_RESETTING the collision shape here; the
        // game gives VISUAL the visual shape and FALLDAMAGE_RESETTING a full cube for blocks in
        // the fall-damage-resetting tag, else nothing.
        return block == Block.OUTLINE || block == Block.VISUAL
                ? state.m_60651_(level, pos, collisionContext)
                : state.m_60742_(level, pos, collisionContext);
    }

    public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) {
        return fluid.m_45731_(state) ? state.m_76183_(level, pos) : Shapes.m_83040_();
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean m_45731_(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.m_76170_();
                case ANY -> !state.m_76178_();
                case WATER -> state.m_205070_(FluidTags.f_13131_);
            };
        }
    }
}
