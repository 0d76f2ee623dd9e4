// Replacement for the required mod ancientwarfare (core): AWCoreEntityTypes, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.forge.init;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.lanriren.ancientwarfare.core.entity.FactionSoldierNpcEntity;
import net.lanriren.ancientwarfare.core.entity.ModernSoldierNpcEntity;
import net.lanriren.ancientwarfare.core.entity.ShipCaptainNpcEntity;

/** The core's own NPC entity types. */
public final class AWCoreEntityTypes {
    static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "ancientwarfare");

    public static final RegistryObject<EntityType<ModernSoldierNpcEntity>> MODERN_SOLDIER_NPC = ENTITIES.register("modern_soldier",
            () -> EntityType.Builder.<ModernSoldierNpcEntity>m_20704_(ModernSoldierNpcEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("ancientwarfare:modern_soldier"));
    public static final RegistryObject<EntityType<ShipCaptainNpcEntity>> SHIP_CAPTAIN_NPC = ENTITIES.register("ship_captain",
            () -> EntityType.Builder.<ShipCaptainNpcEntity>m_20704_(ShipCaptainNpcEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("ancientwarfare:ship_captain"));
    public static final RegistryObject<EntityType<FactionSoldierNpcEntity>> FACTION_SOLDIER_NPC = ENTITIES.register("faction_soldier",
            () -> EntityType.Builder.<FactionSoldierNpcEntity>m_20704_(FactionSoldierNpcEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("ancientwarfare:faction_soldier"));

    private AWCoreEntityTypes() {}

    /** The core's own type for an owned-NPC profession, or null. */
    public static EntityType<? extends Mob> forNpcType(String npcType) {
        return switch (npcType) {
            case "modern_soldier" -> MODERN_SOLDIER_NPC.get();
            case "ship_captain" -> SHIP_CAPTAIN_NPC.get();
            default -> null;
        };
    }
}
