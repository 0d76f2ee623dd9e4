/*
 * Sets the stationary gun's elevation limits, health, menu title and pickup item, and places its
 * gun pivot, muzzle and seat relative to the entity position, all rotated by body yaw plus turret
 * yaw.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

/**
 * A stationary deployable machine gun.
 */
public class FixedMachineGunEntity extends AAMachineGunEntity {
    private static final double PIVOT_Y = 0.86875;
    private static final double MUZZLE_FORWARD = 1.275;
    private static final double SEAT_BACK = 0.525;
    private static final double SEAT_FEET = 0.05;
    /** Lowest gun elevation in degrees. */
    public static final float MIN_ELEVATION = -15.0F;
    /** Highest gun elevation in degrees. */
    public static final float MAX_ELEVATION = 30.0F;
    public static final float MAX_HEALTH = 120.0F;

    /**
     * Health is set at construction so a newly placed gun starts at MAX_HEALTH.
     */
    public FixedMachineGunEntity(EntityType<? extends FixedMachineGunEntity> type, Level level) {
        super(type, level);
        this.setHealth(MAX_HEALTH);
    }

    @Override
    protected float getMinimumElevation() {
        return MIN_ELEVATION;
    }

    @Override
    protected float getMaximumElevation() {
        return MAX_ELEVATION;
    }

    @Override
    protected float getMaximumHealth() {
        return MAX_HEALTH;
    }

    @Override
    protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.fixed_machine_gun");
    }

    @Override
    protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.FIXED_MACHINE_GUN.get());
    }

    @Override
    protected Vec3 getGunPivotPosition() {
        return m_20182_().m_82520_(0.0, 0.87875, 0.0);
    }

    /**
     * The muzzle sits MUZZLE_FORWARD blocks from the pivot along the aim. At 0° elevation it is
     * 1.275 blocks out horizontally at height 0.87875; at 30° it is about 1.104 out and 0.6375
     * higher.
     */
    @Override
    public Vec3 getMuzzlePosition() {
        double yaw = Math.toRadians(m_146908_() + getTurretYaw());
        double pitch = Math.toRadians(getElevation());
        double horizontal = MUZZLE_FORWARD * Math.cos(pitch);
        return m_20182_().m_82520_(-Math.sin(yaw) * horizontal,
                0.87875 + MUZZLE_FORWARD * Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /**
     * The seat's horizontal offset has the opposite sign to the muzzle's, so the gunner sits
     * SEAT_BACK blocks behind the gun, on the side away from the barrel, and turns with the
     * turret.
     */
    @Override
    public Vec3 getSeatPosition() {
        double yaw = Math.toRadians(m_146908_() + getTurretYaw());
        return m_20182_().m_82520_(Math.sin(yaw) * SEAT_BACK, SEAT_FEET + MODEL_Y_OFFSET, -Math.cos(yaw) * SEAT_BACK);
    }
}
