// Stand-in for Minecraft (host): DamageTypes, the damage type keys the mod and the stand-ins use.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    // Only FALL is named by the mod (SRG); the others are the stand-in's own, by their plain names.
    Map<ResourceKey<DamageType>, DamageType> TYPES = new HashMap<>();

    ResourceKey<DamageType> ON_FIRE = register("on_fire", false);
    /** FALL */
    ResourceKey<DamageType> f_268671_ = register("fall", false);
    ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", false);
    ResourceKey<DamageType> THROWN = register("thrown", false);
    ResourceKey<DamageType> EXPLOSION = register("explosion", false);
    ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", false);
    ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile", false);

    private static ResourceKey<DamageType> register(String name, boolean bypassesInvulnerability) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", name));
        TYPES.put(key, new DamageType(name, bypassesInvulnerability));
        return key;
    }
}
