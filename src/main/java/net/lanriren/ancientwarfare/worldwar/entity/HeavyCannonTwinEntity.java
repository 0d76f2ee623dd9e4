/*
 * Twin-barrel heavy cannon: a barrel count of 2 makes each salvo two rounds, and the muzzle is
 * shifted sideways to whichever barrel is active.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

/** Twin-barrel heavy cannon; rounds alternate between the barrels. */
public final class HeavyCannonTwinEntity extends HeavyCannonBaseEntity {
    public HeavyCannonTwinEntity(EntityType<? extends HeavyCannonTwinEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected int barrelCount() {
        return 2;
    }

    @Override
    protected double barrelOffsetX(int index) {
        // Barrels sit 11.5 model px either side of the centre line.
        return index == 0 ? 11.5D : -11.5D;
    }

    @Override
    protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.heavy_cannon_twin");
    }

    @Override
    protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.HEAVY_CANNON_TWIN.get());
    }
}
