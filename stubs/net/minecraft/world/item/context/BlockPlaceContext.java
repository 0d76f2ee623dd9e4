// Stand-in for Minecraft (host): BlockPlaceContext, only the members the mod calls.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A use context for placing a block: the clicked block when it can be replaced, else the block beside the face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean f_43628_ = true;

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
    }

    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        this.relativePos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
        this.f_43628_ = level.m_8055_(hitResult.m_82425_()).m_247087_();
    }

    @Override
    public BlockPos m_8083_() {
        return f_43628_ ? super.m_8083_() : relativePos;
    }

    public boolean m_7059_() {
        return f_43628_ || m_43725_().m_8055_(m_8083_()).m_247087_();
    }
}
