/*
 * Block item whose default stack carries an aw_template tag naming the escort carrier template, so
 * AwsTemplateBlockItem placement uses that .aws file.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.lanriren.ancientwarfare.core.structure.AwsTemplateBlockItem;

public class CarrierTemplateItem extends AwsTemplateBlockItem {
    public static final String TEMPLATE = "WW2EscortCarrier.aws";

    public CarrierTemplateItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public ItemStack m_7968_() {
        // Only default stacks get aw_template set here; other stacks keep their own tag.
        ItemStack stack = new ItemStack(this);
        stack.m_41784_().m_128359_("aw_template", TEMPLATE);
        return stack;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The display name is one fixed translation key for every stack.
        return Component.m_237115_("item.aw_addon.escort_carrier");
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // The template filename is shown as literal text, followed by a translated placement hint.
        tooltip.add(Component.m_237113_("AWS: " + TEMPLATE));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.escort_carrier.place"));
    }
}
