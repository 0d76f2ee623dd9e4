/*
 * Registers one entity type, targeting_test_creature, under the aw_addon namespace, built with
 * Cow's constructor and given Cow's attribute set. register must receive the mod event bus so the
 * deferred register and the attribute listener are both attached; the type exists only once the
 * registry fires, and the attribute event then reads it through CREATURE.get().
 */
package net.lanriren.ancientwarfare.worldwar.test;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Cow;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;

/**
 * Registers a cow-based test creature and its attributes.
 */
public final class TestTargetingContent {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "aw_addon");

    public static final RegistryObject<EntityType<Cow>> CREATURE = ENTITIES.register(
            "targeting_test_creature",
            () -> EntityType.Builder.m_20704_(Cow::new, MobCategory.CREATURE)
                    .m_20699_(0.9F, 1.4F)
                    .m_20702_(8)
                    .m_20712_(WorldWarMod.id("targeting_test_creature").toString()));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(TestTargetingContent::attributes);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Cow's attribute builder is finished and stored against this type.
        event.put(CREATURE.get(), Cow.m_28307_().m_22265_());
    }

    private TestTargetingContent() {}
}
