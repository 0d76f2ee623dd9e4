// Stand-in for Minecraft (host): BlockGetter, only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    /**
     * clip: walks the ray cell by cell from its start, testing each cell's block shape (as the
     * context picks it) and, when the context asks, its fluid; the nearest hit in the first cell
     * that has one wins.
     */
    default BlockHitResult m_45547_(ClipContext context) {
        return clipBlocks(context);
    }

    /** clip through this getter's own blocks only (Valkyrien Skies' clip adds ships on top, see Level). */
    default BlockHitResult clipBlocks(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        if (dx == 0 && dy == 0 && dz == 0) {
            return miss(from, to);
        }
        // Ends are floored as given; the game's traverseBlocks first pushes both ends outward by
        // 1e-7 of the ray's length.
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int endX = Mth.m_14107_(to.f_82479_), endY = Mth.m_14107_(to.f_82480_), endZ = Mth.m_14107_(to.f_82481_);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double stepX = sx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double stepY = sy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double stepZ = sz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double nextX = sx == 0 ? Double.MAX_VALUE : stepX * (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double nextY = sy == 0 ? Double.MAX_VALUE : stepY * (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double nextZ = sz == 0 ? Double.MAX_VALUE : stepZ * (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int limit = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        for (int i = 0; i <= limit; i++) {
            pos.m_122178_(x, y, z);
            BlockHitResult hit = clipCell(context, pos.m_7949_(), from, to);
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (nextX <= nextY && nextX <= nextZ) {
                if (nextX > 1.0) {
                    break;
                }
                x += sx;
                nextX += stepX;
            } else if (nextY <= nextZ) {
                if (nextY > 1.0) {
                    break;
                }
                y += sy;
                nextY += stepY;
            } else {
                if (nextZ > 1.0) {
                    break;
                }
                z += sz;
                nextZ += stepZ;
            }
        }
        return miss(from, to);
    }

    private BlockHitResult clipCell(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        VoxelShape blockShape = context.m_45694_(state, this, pos);
        // The hit face is the shape's own; the game's clipWithInteractionOverride swaps in the
        // face of the block's interaction shape when that shape is struck nearer.
        BlockHitResult blockHit = blockShape.m_83281_() ? null : blockShape.m_83220_(from, to, pos);
        FluidState fluid = m_6425_(pos);
        BlockHitResult fluidHit = null;
        if (!fluid.m_76178_()) {
            VoxelShape fluidShape = context.m_45698_(fluid, this, pos);
            fluidHit = fluidShape.m_83281_() ? null : fluidShape.m_83220_(from, to, pos);
        }
        if (blockHit == null) {
            return fluidHit;
        }
        if (fluidHit == null) {
            return blockHit;
        }
        return distSqr(from, blockHit.m_82450_()) <= distSqr(from, fluidHit.m_82450_()) ? blockHit : fluidHit;
    }

    private static double distSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dy = a.f_82480_ - b.f_82480_, dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    private static BlockHitResult miss(Vec3 from, Vec3 to) {
        double dx = from.f_82479_ - to.f_82479_, dy = from.f_82480_ - to.f_82480_, dz = from.f_82481_ - to.f_82481_;
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        Direction face = ax >= ay && ax >= az ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : ay >= az ? (dy >= 0 ? Direction.UP : Direction.DOWN) : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
        return BlockHitResult.m_82426_(to, face, BlockPos.m_274446_(to));
    }
}
