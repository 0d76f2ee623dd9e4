// Stand-in for Forge (host): ProjectileImpactEvent, fired before a projectile acts on a hit; handlers pick the ImpactResult.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult { DEFAULT, SKIP_ENTITY, STOP_AT_CURRENT, STOP_AT_CURRENT_NO_DAMAGE }

    private final Projectile projectile;
    private ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.projectile = projectile;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    public void setImpactResult(ImpactResult result) {
        this.result = result;
    }

    /** Cancelling is the old spelling of STOP_AT_CURRENT_NO_DAMAGE. */
    public ImpactResult getImpactResult() {
        return isCanceled() ? ImpactResult.STOP_AT_CURRENT_NO_DAMAGE : result;
    }
}
