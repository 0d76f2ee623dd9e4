// Replacement for the required mod ancientwarfare (core): AWTargetingConfig, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.forge.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargetWhitelist;

/** COMMON config: targeting.friendlyEntityWhitelist, copied into NpcTargetWhitelist whenever the config (re)loads. */
public final class AWTargetingConfig {
    public static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> FRIENDLY_ENTITY_WHITELIST;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("targeting");
        FRIENDLY_ENTITY_WHITELIST = builder
                .comment("Entity ids (namespace:path) NPCs treat as friendly: never attacked on their own initiative.")
                .defineList("friendlyEntityWhitelist", List.of(), entry -> entry instanceof String);
        builder.pop();
        SPEC = builder.build();
    }

    private AWTargetingConfig() {}

    /** Mod-bus listener for ModConfigEvent.Loading and Reloading. */
    public static void onConfig(ModConfigEvent event) {
        if (event.getConfig().getSpec() == SPEC) {
            NpcTargetWhitelist.replace(FRIENDLY_ENTITY_WHITELIST.get().stream().map(String::valueOf).toList());
        }
    }
}
