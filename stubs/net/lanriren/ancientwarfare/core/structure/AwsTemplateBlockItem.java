// Replacement for the required mod ancientwarfare (core): AwsTemplateBlockItem, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.structure;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** The item of a template marker block; the stack names its .aws template in the "aw_template" tag. */
public class AwsTemplateBlockItem extends BlockItem {
    public AwsTemplateBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        String template = stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_("aw_template");
        if (!template.isEmpty()) tooltip.add(Component.m_237113_("AWS: " + template));
    }
}
