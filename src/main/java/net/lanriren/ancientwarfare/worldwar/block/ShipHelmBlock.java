/*
 * Helm block with a FACING state property, one fixed collision shape and an attached
 * ShipHelmBlockEntity. A ticker is returned only when level.f_46443_ is false, and it calls
 * tickHelm on that block entity. Using the block while player.m_6144_() is true opens the helm's
 * menu through NetworkHooks; any other use asks the block entity for its seat vehicle and puts the
 * player on it. When the block is replaced, the block entity is marked unassembled and its mount
 * is discarded before the inherited m_6810_ runs.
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle;

/** Helm block: right-click to sit as driver, shift-right-click to open the console screen. */
public class ShipHelmBlock extends BaseEntityBlock {

    /**
     * The only state property: it is set on placement, changed by m_6843_ and m_6943_, and
     * defaults to NORTH.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Union of three fixed boxes. m_5940_ returns it for every state, so the shape does not turn
     * with FACING.
     */
    private static final net.minecraft.world.phys.shapes.VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(2, 0, 3, 14, 3, 13.5),
            Block.m_49796_(6.5, 3, 9, 9.5, 9.5, 12),
            Block.m_49796_(2.5, 5.5, 6, 13.5, 16, 8.5));

    public ShipHelmBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60978_(3.0F)
                .m_60918_(SoundType.f_56736_)
                .m_60955_());
        // The default state can name FACING only because m_7926_ adds that property to the state
        // definition.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ShipHelmBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null leaves that side with no ticker, so tickHelm and the mount spawning
        // inside it run only where f_46443_ is false.
        if (level.f_46443_) {
            return null;
        }
        // The lambda ignores the type argument and checks the block entity with instanceof, so any
        // other block entity found here is skipped instead of cast.
        return (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof ShipHelmBlockEntity helm) {
                helm.tickHelm();
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Menu branch: only the side where f_46443_ is false and the player is a ServerPlayer
        // opens it, with helm as the MenuProvider and pos sent along so the client menu can find
        // this block.
        if (player.m_6144_()) {
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                    && level.m_7702_(pos) instanceof ShipHelmBlockEntity helm) {
                NetworkHooks.openScreen(serverPlayer, helm, pos);
            }
            // Both branches return m_19078_(level.f_46443_), so the result does not depend on
            // whether a menu was actually opened.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        if (!level.f_46443_ && level.m_7702_(pos) instanceof ShipHelmBlockEntity helm) {
            // ensureMount reuses the stored mount or spawns one. It returns null when the level
            // is not a ServerLevel, or while the stored mount's entities are not loaded yet.
            ShipHelmSeatVehicle mount = helm.ensureMount();
            // Nothing happens when ensureMount returned null, or when player.m_20202_() is already
            // this mount, so clicking again does not re-seat a player who is already riding.
            if (mount != null && player.m_20202_() != mount) {
                player.m_7998_(mount, true);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The cleanup is skipped when state.m_60713_ accepts newState.m_60734_(). Otherwise it
        // runs before super.m_6810_, while level.m_7702_(pos) still returns the helm.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof ShipHelmBlockEntity helm) {
            helm.handleCoreRemoved();
            helm.discardMount();
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
