/*
 * Directional headquarters block whose FACING picks one of four precomputed shapes and whose
 * right-click opens the headquarters menu. NORTH_SHAPE is modelled in pixel units, and EAST, SOUTH
 * and WEST are derived from it by chained clockwise rotations when the class loads; m_5940_ then
 * chooses one by FACING. Each block gets a HeadquartersBlockEntity, which is the MenuProvider
 * given to NetworkHooks.openScreen together with the block position.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public class HeadquartersBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * A top slab spanning the block joined with seventeen smaller boxes, all in pixel units, then
     * passed through m_83296_; the chimney and flag boxes reach above 16, up to 22.56, so the
     * shape rises above the block's top face.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.m_83124_(
            Block.m_49796_(0, 13.35, 0, 16, 14.75, 16),
            new VoxelShape[] {
                    Block.m_49796_(1.1, 0, 1.15, 1.9, 13.35, 2.00),
                    Block.m_49796_(14.00, 0, 1.15, 14.85, 13.35, 2.00),
                    Block.m_49796_(1.10, 0, 13.95, 1.9, 13.35, 14.85),
                    Block.m_49796_(14.00, 0, 13.95, 14.85, 13.35, 14.85),
                    Block.m_49796_(1.9, 3.25, 1.94, 5.85, 13.35, 12.75),
                    Block.m_49796_(6.25, 11.85, 1.65, 13.85, 13.35, 10.50),
                    Block.m_49796_(1.3, 10.60, 13.45, 14.7, 13.35, 14.3),
                    Block.m_49796_(6.2, 3.13, 10.15, 14.05, 3.48, 14.04), // platform
                    Block.m_49796_(6.52, 3.48, 10.42, 9.76, 7.02, 13.86), // stairs base
                    Block.m_49796_(10.1, 3.48, 10.36, 13.69, 6.3, 13.67),
                    Block.m_49796_(1.42, 14.75, 10.34, 8.13, 19.55, 14.7), // chimney
                    Block.m_49796_(9.45, 14.75, 10.50, 14.72, 16.15, 14.8), // chimney
                    Block.m_49796_(9.8, 16.15, 12.96, 14.32, 17.47, 14.32), // chimney
                    Block.m_49796_(11.74, 14.75, 6.06, 15.05, 15.77, 9.96), // chimney
                    Block.m_49796_(1.20, 14.75, 14.27, 1.49, 22.56, 14.59), // flag pole
                    Block.m_49796_(1.22, 22.22, 11.28, 1.48, 22.49, 14.30), // flag
                    Block.m_49796_(0.02, 21.04, 10.16, 2.78, 21.95, 12.62)
            })
            .m_83296_();
    /**
     * Static order matters: each rotation reads the field above it, so moving one of these lines
     * above its source would hand rotateClockwise a null.
     */
    private static final VoxelShape EAST_SHAPE = rotateClockwise(NORTH_SHAPE);
    private static final VoxelShape SOUTH_SHAPE = rotateClockwise(EAST_SHAPE);
    private static final VoxelShape WEST_SHAPE = rotateClockwise(SOUTH_SHAPE);

    /**
     * Rebuilds the shape box by box, starting from Shapes.m_83040_ and joining each new box with
     * m_83110_. The second and fifth values pass through unchanged. The third and sixth take the
     * source's f_82288_ and f_82291_, and the first and fourth take 1 minus f_82293_ and 1 minus
     * f_82290_, which swaps two axes and mirrors one within the block. m_83296_ runs once on the
     * finished union rather than after every join.
     */
    private static VoxelShape rotateClockwise(VoxelShape shape) {
        VoxelShape rotated = Shapes.m_83040_();
        for (AABB box : shape.m_83299_()) {
            rotated = Shapes.m_83110_(rotated, Shapes.m_83048_(1.0 - box.f_82293_, box.f_82289_,
                    box.f_82288_, 1.0 - box.f_82290_, box.f_82292_, box.f_82291_));
        }
        return rotated.m_83296_();
    }

    public HeadquartersBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60978_(2.5F)
                .m_60918_(SoundType.f_56736_)
                .m_60955_());
        // The default state points NORTH, the same shape the default branch of m_5940_ falls back
        // to.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement stores the m_122424_ of the context's m_8125_ direction, not that direction
        // itself.
        return m_49966_().m_61124_(FACING, context.m_8125_()
                .m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be declared here for the default state, placement, rotation and mirroring
        // to set it.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation and Mirror only change FACING, and FACING alone selects the shape, so a rotated
        // or mirrored block keeps a shape that matches its new facing.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        // Any FACING value other than EAST, SOUTH or WEST, NORTH included, gets NORTH_SHAPE.
        return switch (state.m_61143_(FACING)) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Unlike the template blocks, the headquarters is drawn with RenderShape.MODEL.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new HeadquartersBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The screen opens only where f_46443_ is false, for a ServerPlayer, and only when the
        // block entity at pos is a HeadquartersBlockEntity; pos is passed along so the receiving
        // side's menu gets the block position.
        if (!level.f_46443_
                && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof HeadquartersBlockEntity headquarters) {
            NetworkHooks.openScreen(serverPlayer, headquarters, pos);
        }
        // The result depends only on f_46443_, not on whether a screen was actually opened.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
