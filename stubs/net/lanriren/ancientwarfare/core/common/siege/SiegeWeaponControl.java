// Replacement for the required mod ancientwarfare (core): SiegeWeaponControl, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.common.siege;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** A weapon an NPC can crew: WeaponOperatorNpcEntity links to one and operates it. */
public interface SiegeWeaponControl {
    /** Seats or attaches the operator; false when it may not crew this weapon. */
    boolean beginOperation(PathfinderMob operator);

    void stopOperation(PathfinderMob operator);

    boolean canAttackTarget(LivingEntity target);

    /** Whether the weapon can be driven while crewed. */
    default boolean isMobile() {
        return false;
    }
}
