/*
 * A naval secondary gun built on the anti-aircraft cannon, supplying its own elevation limit,
 * health, armor factor, fire rate, config spread, menu title and vehicle item. It places the gun
 * pivot, muzzle and seat by rotating model offsets through the entity yaw plus the turret yaw, so
 * they follow the barrel.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

public final class SecondaryTurretEntity extends AACannonEntity
{
  public static final float MAX_ELEVATION = 35F;
  public static final float MAX_HEALTH = 320F;

  /** Ticks between shots. */
  public static final int SHOT_INTERVAL_TICKS = 20;

  @Override
  protected float armorReduction()
  {
    // The inherited damage handling decides how this 0.7 factor is applied.
    return 0.7F;
  }

  public SecondaryTurretEntity(final EntityType<? extends SecondaryTurretEntity> type, final Level world)
  {
    super(type, world);
    // Set after super so the turret starts at its own 320 health rather than any value the base
    // constructor left.
    setHealth(MAX_HEALTH);
  }

  @Override
  protected float getMaximumElevation()
  {
    return MAX_ELEVATION;
  }

  @Override
  protected float getMaximumHealth()
  {
    return MAX_HEALTH;
  }

  @Override
  protected int getShotIntervalTicks()
  {
    return SHOT_INTERVAL_TICKS;
  }

  @Override
  protected double getShotSpreadDegrees()
  {
    return WorldWarConfig.smallTurretSpreadDegrees();
  }

  @Override
  protected Component getMenuTitle()
  {
    return Component.m_237115_("container.aw_addon.naval_secondary_turret");
  }

  @Override
  protected ItemStack createVehicleItem()
  {
    return new ItemStack(WorldWarContent.SMALL_TURRET.get());
  }

  /** Rotation pivot of the gun, above the entity origin. */
  @Override
  protected Vec3 getGunPivotPosition()
  {
    return m_20182_().m_82520_(0D, 1.4125D, 0D);
  }
  /** Barrel tip in model pixels (1/16 block), rotated by turret yaw and elevation. */
  @Override
  public Vec3 getMuzzlePosition()
  {
    // The x offset uses minus sine and the z offset uses cosine, so a combined yaw of 0 points the
    // barrel along +Z.
    final double yawRadians = Math.toRadians(this.m_146908_() + this.getTurretYaw());
    // The 37.28-pixel barrel is split by elevation. At 0 degrees it reaches forward 37.28/16 ≈
    // 2.33 blocks at height 22.44/16 ≈ 1.40. At the 35-degree maximum it reaches forward ≈ 1.91 at
    // height (22.44+21.38)/16 ≈ 2.74. Both figures come before MODEL_Y_OFFSET and the 0.06 push
    // along the firing direction.
    final double forward = 37.28D * Math.cos(Math.toRadians(this.getElevation())) / 16D;
    return m_20182_()
    .m_82520_(
      -Math.sin(yawRadians) * forward,
      (22.44D + 37.28D * Math.sin(Math.toRadians(this.getElevation()))) / 16D + MODEL_Y_OFFSET,
      Math.cos(yawRadians) * forward)
    .m_82549_(this.getFiringDirection().m_82490_(0.06D));
  }
  /** Seat offset from the entity origin, rotated with the turret yaw. */
  @Override
  public Vec3 getSeatPosition()
  {
    final double feetHeight = -0.005312499999999951D;
    final Vec3 local = new Vec3(-0.6225D, feetHeight, -0.486875D);
    // The local offset is turned about the vertical axis by minus the combined yaw, converted to
    // radians with 0.017453292 (pi/180), so the seat swings with the turret.
    return m_20182_().m_82549_(local.m_82524_(-(this.m_146908_() + this.getTurretYaw()) * 0.017453292F));
  }
}
