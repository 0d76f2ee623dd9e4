// Replacement for the required mod ancientwarfare (core): WeaponOperatorNpcEntity, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.entity;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.core.common.siege.SiegeWeaponControl;

/** An owned NPC linked to one siege weapon: it walks back to it and crews it while idle. */
public abstract class WeaponOperatorNpcEntity extends PlayerOwnedNpcEntity {
    private SiegeWeaponControl siegeWeapon;
    /** The saved link, resolved once the weapon is in the level again. */
    private UUID siegeWeaponId;

    protected WeaponOperatorNpcEntity(EntityType<? extends WeaponOperatorNpcEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(4, new ReturnToWeaponGoal());
    }

    public Optional<SiegeWeaponControl> getSiegeWeapon() {
        if (siegeWeapon == null && siegeWeaponId != null && this.m_9236_() instanceof ServerLevel level
                && level.m_8791_(siegeWeaponId) instanceof SiegeWeaponControl found) {
            siegeWeapon = found;
        }
        if (siegeWeapon instanceof Entity entity && (!entity.m_6084_() || entity.m_213877_())) clearSiegeWeapon();
        return Optional.ofNullable(siegeWeapon);
    }

    public void setSiegeWeapon(SiegeWeaponControl weapon) {
        this.siegeWeapon = weapon;
        this.siegeWeaponId = weapon instanceof Entity entity ? entity.m_20148_() : null;
    }

    public void clearSiegeWeapon() {
        this.siegeWeapon = null;
        this.siegeWeaponId = null;
    }

    /** True only while riding the live weapon this NPC is linked to. */
    protected boolean hasActiveWeaponDeployment() {
        Optional<SiegeWeaponControl> weapon = getSiegeWeapon();
        return weapon.isPresent() && weapon.get() instanceof Entity entity && entity.m_6084_() && this.m_20202_() == entity;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (siegeWeaponId != null) tag.m_128362_("SiegeWeapon", siegeWeaponId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        siegeWeapon = null;
        siegeWeaponId = tag.m_128403_("SiegeWeapon") ? tag.m_128342_("SiegeWeapon") : null;
    }

    /** Idle and away from its linked weapon: walk to it and take it up again. */
    private final class ReturnToWeaponGoal extends Goal {
        private Entity weapon;
        private int repath;

        ReturnToWeaponGoal() {
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (m_20159_() || isGuiInteractionPaused() || m_5448_() != null) return false;
            weapon = getSiegeWeapon().filter(Entity.class::isInstance).map(Entity.class::cast).orElse(null);
            return weapon != null && weapon.m_20197_().isEmpty();
        }

        @Override
        public void m_8041_() {
            m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            if (weapon == null) return;
            if (m_20280_(weapon) <= 6.25D) {
                if (weapon instanceof SiegeWeaponControl control && !control.beginOperation(WeaponOperatorNpcEntity.this)) clearSiegeWeapon();
                weapon = null;
            } else if (--repath <= 0) {
                repath = 20;
                m_21573_().m_5624_(weapon, 1.0D);
            }
        }
    }
}
