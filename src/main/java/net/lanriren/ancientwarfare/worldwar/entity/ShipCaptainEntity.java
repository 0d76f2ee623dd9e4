package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A ship captain: a soldier that takes the wheel of a free ship helm seat
 * ({@link ShipCaptainBoardingGoal}) instead of boarding other vehicles.
 */
public class ShipCaptainEntity extends ArmySoldierEntity {

    public ShipCaptainEntity(EntityType<? extends ShipCaptainEntity> type, Level level) {
        super(type, level);
        // Same translation key m_5677_ returns.
        m_6593_(Component.m_237115_("entity.aw_addon.ship_captain"));
        m_20340_(true);
        // Stamped on construction and again after loading, so a captain read from saved data
        // always carries the marker.
        stampCaptainMarker();
        setNpcType("ship_captain");
        setNpcSubtype("ship_captain");
    }

    @Override
    public String getNpcType() {
        return "ship_captain";
    }

    @Override
    public String getNpcSubtype() {
        return "ship_captain";
    }

    @Override
    public Component m_5677_() {
        return Component.m_237115_("entity.aw_addon.ship_captain");
    }

    /** Tags the entity's persistent data as a ship captain. */
    private void stampCaptainMarker() {
        getPersistentData().m_128379_("AwShipCaptain", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Re-apply the marker after loading.
        stampCaptainMarker();
    }

    @Override
    protected void m_8099_() {
        // Super first, so the goals it registers exist before the generic boarding goal is removed
        // below.
        super.m_8099_();
        // Replace the generic vehicle boarding goal with the ship helm one.
        f_21345_.m_148105_().stream()
                .map(wrapped -> wrapped.m_26015_())
                .filter(goal -> goal instanceof ArmyVehicleBoardingGoal)
                .toList()
                .forEach(f_21345_::m_25363_);
        f_21345_.m_25352_(3, new ShipCaptainBoardingGoal(this));
    }
}
