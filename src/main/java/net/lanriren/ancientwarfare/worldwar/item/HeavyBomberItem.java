/*
 * Heavy bomber item that hands top-face placement to HeavyBomberPlacement on the server. Other
 * faces are refused through that class with a translation key, and the client returns SUCCESS
 * without placing.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Heavy bomber item; placement on a top face is handled server-side by
 * HeavyBomberPlacement.
 */
public final class HeavyBomberItem extends Item {

    public HeavyBomberItem() {
        // The stack size is limited to 1.
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (context.m_43719_() != Direction.UP) {
            // The face check runs before the side check, so both client and server refuse a
            // non-top face.
            return HeavyBomberPlacement.refuse(context, "placement.aw_addon.heavy_bomber.top_face");
        }
        if (context.m_43725_().f_46443_) {
            // The client stops here with SUCCESS; HeavyBomberPlacement.place runs only on the
            // server.
            return InteractionResult.SUCCESS;
        }
        return HeavyBomberPlacement.place(context);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.aw_addon.heavy_bomber.place"));
        // The driving hint reuses the regular bomber's tooltip key.
        tooltip.add(Component.m_237115_("tooltip.aw_addon.bomber.drive"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.heavy_bomber.attack"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.heavy_bomber.load"));
    }
}
