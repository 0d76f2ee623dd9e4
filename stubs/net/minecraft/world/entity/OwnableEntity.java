// Stand-in for Minecraft (host): OwnableEntity, an entity that may have an owner.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface OwnableEntity {
    /** getOwnerUUID */
    @Nullable UUID m_21805_();

    /** getOwner */
    @Nullable LivingEntity m_269323_();
}
