// Stand-in for Minecraft (host): DefaultAttributes, each living entity type's attribute set.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeHooks;

/** Vanilla types' sets here; mod types' sets come from EntityAttributeCreationEvent (ForgeHooks' table). */
public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /**
     * Minecraft fixes a table of every vanilla living type at class load; this stub fills eight
     * types on the first lookup.
     */
    private static Map<EntityType<? extends LivingEntity>, AttributeSupplier> vanilla() {
        if (SUPPLIERS.isEmpty()) {
            SUPPLIERS.put(EntityType.f_20557_, Cow.m_28307_().m_22265_());
            SUPPLIERS.put(EntityType.f_20499_, Wolf.m_30425_().m_22265_());
            SUPPLIERS.put(EntityType.f_20501_, Zombie.m_34328_().m_22265_());
            SUPPLIERS.put(EntityType.f_20480_, Squid.m_29955_().m_22265_());
            SUPPLIERS.put(EntityType.f_20549_, Bat.m_27455_().m_22265_());
            SUPPLIERS.put(EntityType.f_20513_, Pillager.m_33309_().m_22265_());
            SUPPLIERS.put(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
            SUPPLIERS.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
        }
        return SUPPLIERS;
    }

    /** getSupplier */
    public static synchronized AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = ForgeHooks.getAttributesView().get(type);
        if (supplier == null) supplier = vanilla().get(type);
        // Minecraft returns null for a type with no attribute set; this stub throws instead.
        if (supplier == null) throw new IllegalStateException("No attributes for entity type " + type
                + " (EntityAttributeCreationEvent gives them)");
        return supplier;
    }

}
