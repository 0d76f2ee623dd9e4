/*
 * Single-barrel heavy cannon that keeps the base class's one barrel and only supplies its menu
 * title key and the item stack that stands for the vehicle.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

/** Single-barrel heavy cannon. */
public final class HeavyCannonSingleEntity extends HeavyCannonBaseEntity {
    public HeavyCannonSingleEntity(EntityType<? extends HeavyCannonSingleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.heavy_cannon_single");
    }

    @Override
    protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.HEAVY_CANNON_SINGLE.get());
    }
}
