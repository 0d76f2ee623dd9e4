/*
 * A heavy shell that reuses the flak shell's flight and blast handling but supplies its own
 * tuning. It has no proximity fuse and no cloud, a 7-block blast radius, 110 damage, light
 * gravity, and a block-break radius taken from config. Its per-tick update also writes a short
 * server log trace of the first few flight ticks.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LargeShellEntity extends FlakShellEntity
{
  private static final Logger LOG = LoggerFactory.getLogger("aw_addon");

  public static final float DAMAGE = 110F;
  public static final double BLAST_RADIUS = 7D;
  /** Launch speed, blocks per tick. */
  public static final double SPEED = 5D;
  public static final double GRAVITY_PER_TICK = 0.012D;

  public LargeShellEntity(EntityType<? extends LargeShellEntity> type, Level world)
  {
    super(type, world);
  }

  @Override
  public void m_8119_()
  {
    super.m_8119_();
    // Server-side trace of the first few flight ticks only.
    if(m_9236_().f_46443_ || f_19797_ > 3)
    {
      return;
    }
    Vec3 velocity = m_20184_();
    double speed = velocity.m_82553_();
    // String.formatted fills only the %-style position, velocity and speed placeholders and leaves
    // the literal {} untouched. SLF4J then fills that {} with the tick counter passed as the
    // second argument.
    LOG.info("[naval shell] tick {} at (%.1f,%.1f,%.1f) velocity (%.3f,%.3f,%.3f) speed %.3f".formatted(m_20185_(), m_20186_(), m_20189_(), velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, speed), f_19797_);
  }

  @Override
  protected boolean hasProximityFuse()
  {
    return false;
  }

  @Override
  protected boolean producesCloud()
  {
    return false;
  }

  @Override
  protected double getBlastRadius()
  {
    return BLAST_RADIUS;
  }

  @Override
  protected double getBlockBreakRadius()
  {
    return WorldWarConfig.heavyCannonBreakRadius();
  }

  @Override
  protected float getBlastDamage()
  {
    return DAMAGE;
  }

  @Override
  protected double getGravityPerTick()
  {
    return GRAVITY_PER_TICK;
  }

  @Override
  public float getRenderSize()
  { return 0.4F; }
}
