// Stand-in for Minecraft (host): DamageSources, only the members the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Factory of damage sources; the types are fixed, so one shared instance serves every level. */
public class DamageSources {
    public static final DamageSources INSTANCE = new DamageSources();

    /** onFire */
    public DamageSource m_269549_() { return new DamageSource(DamageTypes.ON_FIRE); }
    /** fall */
    public DamageSource m_268989_() { return new DamageSource(DamageTypes.f_268671_); }
    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob); }
    /** thrown(projectile, owner) */
    public DamageSource m_269390_(Entity projectile, @Nullable Entity owner) { return new DamageSource(DamageTypes.THROWN, projectile, owner); }
    /** mobProjectile(projectile, shooter) */
    public DamageSource m_269299_(Entity projectile, @Nullable LivingEntity shooter) { return new DamageSource(DamageTypes.MOB_PROJECTILE, projectile, shooter); }
    /** explosion(direct, causing) */
    public DamageSource m_269036_(@Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
