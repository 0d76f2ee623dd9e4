/*
 * Ammunition belt whose durability damage counts the rounds spent out of 4096. Enchanting, repair
 * items and anvil combining are all blocked, and the tooltip reports the remaining rounds.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static anvil handler on the Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "aw_addon")
public class MachineGunBeltItem extends Item {
    public static final int CAPACITY = 4096;

    public MachineGunBeltItem() {
        // Max damage equals capacity, so the damage value is the number of rounds fired.
        super(new Properties().m_41503_(CAPACITY));
    }

    /**
     * Returns 0 for empty stacks and for other items. Otherwise it returns capacity minus damage,
     * never below 0; for example, damage 96 leaves 4000.
     */
    public static int remainingRounds(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof MachineGunBeltItem)) {
            return 0;
        }
        return Math.max(0, CAPACITY - Math.max(0, stack.m_41773_()));
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    @Override
    public int m_6473_() {
        return 0;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return false;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean isRepairable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repairCandidate) {
        return false;
    }

    /**
     * Cancels any anvil operation that has a belt on the left and a non-empty right input.
     */
    @SubscribeEvent
    public static void preventAnvilRefilling(AnvilUpdateEvent event) {
        if (event.getLeft().m_41720_() instanceof MachineGunBeltItem && !event.getRight().m_41619_()) {
            event.setCanceled(true);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Grey line that takes the remaining rounds and the capacity as format arguments.
        tooltip.add(Component.m_237110_("tooltip.aw_addon.machine_gun_belt.remaining", remainingRounds(stack), CAPACITY)
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.aw_addon.machine_gun_belt.usage")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
