package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;

/**
 * The turret round: a flak shell without proximity fuse or cloud, with its own
 * blast damage and radius and a configurable block break radius.
 */
public final class TankShellEntity extends FlakShellEntity {

    public static final float DAMAGE = 50.0F;

    /**
     * Fixed blast radius. The block break radius comes from config separately, so the two can
     * differ.
     */
    public static final double BLAST_RADIUS = 5.0D;

    public TankShellEntity(EntityType<? extends TankShellEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean hasProximityFuse() {
        // No proximity fuse and no cloud. What the shell keeps from FlakShellEntity is its blast,
        // with the damage and radius set here.
        return false;
    }

    @Override
    protected boolean producesCloud() {
        return false;
    }

    @Override
    protected double getBlastRadius() {
        return BLAST_RADIUS;
    }

    @Override
    protected double getBlockBreakRadius() {
        return WorldWarConfig.tankBreakRadius();
    }

    @Override
    protected float getBlastDamage() {
        return DAMAGE;
    }
}
