/*
 * Sets up a small cannon turret with fixed health, fire rate and elevation stops, and a
 * configurable spread. It places its gun pivot, muzzle and crew seat by rotating model-space
 * offsets through the hull yaw plus the turret yaw. It reports a camera yaw and pitch that follow
 * the rendered turret and gun.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

/**
 * A small cannon turret on a traversing mount, with limited depression and elevation.
 */
public final class SmallTurretEntity extends AACannonEntity implements EnclosedVehicle {

    /**
     * Offsets in model space: the trunnion is the gun pivot, MUZZLE_REACH is the barrel length
     * from that pivot, and CREW sets the seat point.
     */
    private static final double TRUNNION_Y = 0.3125D;
    private static final double TRUNNION_Z = -0.25D;
    private static final double MUZZLE_REACH = 1.025D;
    private static final double CREW_Y = 0.1875D;
    private static final double CREW_Z = 0.15625D;

    /** Depression/elevation stops (degrees). */
    public static final float MIN_ELEVATION = -10.0F;
    /**
     * Elevation is limited to the range from -10 to 25 degrees, so the gun can dip 10 degrees
     * below level and rise 25 above it.
     */
    public static final float MAX_ELEVATION = 25.0F;

    public static final float MAX_HEALTH = 240.0F;

    /** Ticks between shots. */
    public static final int SHOT_INTERVAL_TICKS = 20;

    @Override
    protected float armorReduction() {
        return 0.6F;
    }

    public SmallTurretEntity(EntityType<? extends SmallTurretEntity> type, Level level) {
        super(type, level);
        setHealth(MAX_HEALTH);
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
    protected int getShotIntervalTicks() {
        return SHOT_INTERVAL_TICKS;
    }

    @Override
    protected double getShotSpreadDegrees() {
        return WorldWarConfig.smallTurretSpreadDegrees();
    }

    @Override
    protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.small_turret");
    }

    @Override
    protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.SMALL_TURRET.get());
    }

    /**
     * A model-frame offset rotated by the entity yaw plus the turret yaw.
     */
    private Vec3 modelOffset(double mx, double my, double mz) {
        // The rotation maps model x and z onto world x and z. At yaw 0 it gives (-mx, my, -mz), so
        // TRUNNION_Z -0.25 becomes +0.25 on world z; at yaw 90 it gives (mz, my, -mx).
        double yaw = Math.toRadians(m_146908_() + getTurretYaw());
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        return new Vec3(-mx * cos + mz * sin, my, -mx * sin - mz * cos);
    }

    @Override
    protected Vec3 getGunPivotPosition() {
        return m_20182_().m_82549_(modelOffset(0.0D, TRUNNION_Y + MODEL_Y_OFFSET, TRUNNION_Z));
    }

    @Override
    public Vec3 getMuzzlePosition() {
        Vec3 pivot = getGunPivotPosition();
        // The barrel length is split by the elevation angle. At 25 degrees, 1.025 gives about 0.93
        // horizontally along the turret heading and 0.43 upward.
        Vec3 reach = modelOffset(0.0D, 0.0D, -MUZZLE_REACH);
        double pitch = Math.toRadians(getElevation());
        return pivot.m_82520_(reach.f_82479_ * Math.cos(pitch), MUZZLE_REACH * Math.sin(pitch), reach.f_82481_ * Math.cos(pitch));
    }

    @Override
    public Vec3 getSeatPosition() {
        return m_20182_().m_82549_(modelOffset(0.0D, CREW_Y + MODEL_Y_OFFSET, CREW_Z));
    }

    @Override
    public float getViewYaw(float partialTick) {
        // Interpolates between the previous and current hull yaw, adds the rendered turret yaw,
        // then wraps the sum into the -180 to 180 range.
        return Mth.m_14177_(Mth.m_14189_(partialTick, f_19859_, m_146908_()) + getRenderTurretYaw(partialTick));
    }

    @Override
    public float getViewPitch(float partialTick) {
        // Negated because a positive pitch looks downward, while a positive elevation raises the
        // gun.
        return -getRenderElevation(partialTick);
    }
}
