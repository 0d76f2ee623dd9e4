/*
 * Stackable ammunition item whose only behavior is a one-line tooltip.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Large artillery shell ammunition. */
public final class LargeArtilleryShellItem extends Item {
    public LargeArtilleryShellItem() {
        // Stacks hold up to 64.
        super(new Item.Properties().m_41487_(64));
    }

    @Override public void m_7373_(
            ItemStack stack, Level level, List<Component> tooltip,
            TooltipFlag flag) {
        // The two rounded constants are passed as the usage line's format arguments; Math.round
        // gives a long 7 and an int 110.
        tooltip.add(Component.m_237110_(
                "tooltip.aw_addon.large_artillery_shell.usage",
                Math.round(7.0D),
                Math.round(110.0F)));
    }
}
