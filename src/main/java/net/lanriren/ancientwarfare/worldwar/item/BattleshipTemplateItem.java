/*
 * Block item whose default stack carries an aw_template tag naming the fixed test battleship
 * template, so placement through AwsTemplateBlockItem knows which .aws file to use.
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

public final class BattleshipTemplateItem extends AwsTemplateBlockItem {
    public static final String TEMPLATE = "WW2TestBattleship.aws";

    public BattleshipTemplateItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public ItemStack m_7968_() {
        // Every default stack has aw_template set to TEMPLATE; stacks made any other way keep
        // whatever tag they were given.
        ItemStack stack = new ItemStack(this);
        stack.m_41784_().m_128359_("aw_template", TEMPLATE);
        return stack;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name comes from one fixed translation key and ignores the stack's contents.
        return Component.m_237115_("item.aw_addon.test_battleship");
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // The template filename is shown as literal text; the other two lines are translation
        // keys.
        tooltip.add(Component.m_237113_("AWS: " + TEMPLATE));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.test_battleship.place"));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.test_battleship.main_guns"));
    }
}
