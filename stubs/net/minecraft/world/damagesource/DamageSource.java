// Stand-in for Minecraft (host): DamageSource, only the members the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    /**
     * Takes a ResourceKey where Minecraft's DamageSource takes a Holder of the damage type, and
     * the type is looked up in the static map of DamageTypes.
     */
    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing, @Nullable Vec3 position) {
        this.type = type;
        this.directEntity = direct;
        this.causingEntity = causing;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        this(type, direct, causing, null);
    }

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(ResourceKey<DamageType> type) {
        this(type, null, null);
    }

    /** getDirectEntity */
    @Nullable public Entity m_7640_() { return directEntity; }
    /** getEntity */
    @Nullable public Entity m_7639_() { return causingEntity; }
    /** is(ResourceKey) */
    public boolean m_276093_(ResourceKey<DamageType> key) { return type == key || type.equals(key); }
    public DamageType m_269415_() { return DamageTypes.TYPES.get(type); }
    /** getMsgId */
    public String m_19385_() { return m_269415_().msgId(); }
    /**
     * Bypassing invulnerability comes from the damage type's own flag here, while Minecraft
     * decides it with the bypasses_invulnerability damage type tag.
     */
    public boolean bypassesInvulnerability() { return m_269415_().bypassesInvulnerability(); }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}
