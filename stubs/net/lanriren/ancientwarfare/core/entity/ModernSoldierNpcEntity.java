// Replacement for the required mod ancientwarfare (core): ModernSoldierNpcEntity, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** The core's modern soldier: a weapon operator with the "modern_soldier" profession. */
public class ModernSoldierNpcEntity extends WeaponOperatorNpcEntity {
    public ModernSoldierNpcEntity(EntityType<? extends ModernSoldierNpcEntity> type, Level level) {
        super(type, level);
        setNpcType("modern_soldier");
        setNpcSubtype("modern_soldier");
    }

    /** 20 health, walking speed 0.3, 3 melee damage, 32 blocks follow range. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    /** Slim-armed skin, chosen once per NPC from its UUID. */
    public boolean isAlexModel() {
        return (this.m_20148_().hashCode() & 1) == 1;
    }
}
