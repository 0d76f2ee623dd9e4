/*
 * Game tests that check how addon army soldiers and the shared NPC targeting rules treat faction
 * NPCs, armor stands and config-whitelisted creatures, keeping automatic creature hostility
 * separate from faction diplomacy. Each test first calls enabled, builds its entities through the
 * observer and faction helpers, and empties or reads the global NpcTargetWhitelist before checking
 * NpcTargeting and isValidAddonTarget. The whitelist and per-owner faction standings are global
 * state, so each test captures them before its try block and restores them in finally, where it
 * also discards every entity it created. Success is reported only after the finally block, so any
 * failed check ends the test without reaching it.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.core.common.npc.FactionRegistry;
import net.lanriren.ancientwarfare.core.common.npc.FactionStandingData;
import net.lanriren.ancientwarfare.core.common.npc.NpcFactionAccess;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargetWhitelist;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargeting;
import net.lanriren.ancientwarfare.core.entity.FactionSoldierNpcEntity;
import net.lanriren.ancientwarfare.core.forge.config.AWTargetingConfig;
import net.lanriren.ancientwarfare.core.forge.init.AWCoreEntityTypes;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.test.TestTargetingContent;

/**
 * The tests register under the aw_addon namespace and, with prefixing turned off, use the plain
 * "empty" template named in each annotation.
 */
@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class FactionTargetingGameTests {
    /**
     * Proves that the faction marker, not an empty whitelist, keeps friendly and neutral faction
     * NPCs out of the generic creature scan, while diplomacy still keeps them non-hostile.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void friendlyAndNeutralFactionNpcsNeverEnterGenericCreatureSearch(GameTestHelper h) {
        if (!enabled(h)) {
            return;
        }
        // Taken before any change so the finally block can restore the exact global whitelist for
        // later tests.
        Set<ResourceLocation> savedWhitelist = NpcTargetWhitelist.snapshot();

        ArmySoldierEntity observer = observer(h);
        // The fake player reuses the observer's owner UUID, so the standings read and set below
        // are the ones that apply to this observer's owner.
        ServerPlayer owner = FakePlayerFactory.get(h.m_177100_(), new GameProfile(observer.getOwner().orElseThrow(), "WWFactionTargetTest"));
        FactionSoldierNpcEntity friendly = faction(h, "nogg");
        FactionSoldierNpcEntity neutral = faction(h, "shakayana");

        FactionStandingData standings = FactionStandingData.get(h.m_177100_());
        int savedFriendly = standings.getStanding(owner.m_20148_(), friendly.getFactionName());
        int savedNeutral = standings.getStanding(owner.m_20148_(), neutral.getFactionName());

        try {
            // Clear the whitelist so only the faction marker can keep these NPCs out of the scan.
            NpcTargetWhitelist.replace(List.of());
            h.m_246336_(FactionRegistry.get("nogg").defaultStanding() > 0,
                    "Friendly fixture must use a real registered positive-standing faction");
            // 50 gives a clearly friendly standing and 0 a neutral one; the original values saved
            // above are written back in finally.
            standings.setStanding(owner.m_20148_(), friendly.getFactionName(), 50);
            standings.setStanding(owner.m_20148_(), neutral.getFactionName(), 0);

            h.m_246336_((Object) friendly instanceof NpcFactionAccess && (Object) neutral instanceof NpcFactionAccess,
                    "Registered faction NPCs must expose the loader-neutral faction marker");
            h.m_277053_(friendly.isHostileTowards(observer) || neutral.isHostileTowards(observer),
                    "Friendly and neutral standings must keep the diplomacy paths non-hostile");
            // Both NPCs must still default to HOSTILE here, otherwise the marker checks below
            // would pass without the marker doing anything.
            h.m_246336_(NpcTargeting.disposition(friendly) == NpcTargeting.Disposition.HOSTILE
                            && NpcTargeting.disposition(neutral) == NpcTargeting.Disposition.HOSTILE,
                    "The fixture must expose the risk of default-hostile fallback independently of diplomacy");

            h.m_277053_(NpcTargeting.isAutomaticHostile(observer, friendly)
                            || NpcTargeting.isAutomaticHostile(observer, neutral),
                    "Faction marker must exclude both friendly and neutral NPCs from generic creature acquisition");
            h.m_277053_(observer.isValidAddonTarget(friendly) || observer.isValidAddonTarget(neutral),
                    "Addon soldiers must continue to use faction diplomacy rather than generic hostile fallback");
        } finally {
            // replace takes string ids, so the saved ResourceLocations are converted back before
            // being restored.
            NpcTargetWhitelist.replace(savedWhitelist.stream().map(ResourceLocation::toString).toList());
            standings.setStanding(owner.m_20148_(), friendly.getFactionName(), savedFriendly);
            standings.setStanding(owner.m_20148_(), neutral.getFactionName(), savedNeutral);
            friendly.m_146870_();
            neutral.m_146870_();
            observer.m_146870_();
        }
        // Reached only when every check above passed.
        h.m_177412_();
    }

    /**
     * A hostile faction NPC must stay out of the generic creature scan, yet the addon soldier must
     * still accept it as a target through diplomacy.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void hostileFactionDiplomacyRemainsSeparateFromCreatureFallback(GameTestHelper h) {
        if (!enabled(h)) {
            return;
        }
        Set<ResourceLocation> savedWhitelist = NpcTargetWhitelist.snapshot();

        ArmySoldierEntity observer = observer(h);
        // The "empire" faction must have a negative default standing, which the check below
        // confirms against the registry.
        FactionSoldierNpcEntity hostile = faction(h, "empire");
        try {
            NpcTargetWhitelist.replace(List.of());
            h.m_246336_(FactionRegistry.get("empire").defaultStanding() < 0,
                    "Hostile fixture must use a real hostile faction");
            h.m_246336_(hostile.isHostileTowards(observer),
                    "Faction diplomacy must still recognize its enemy");
            h.m_277053_(NpcTargeting.isAutomaticHostile(observer, hostile),
                    "Even hostile faction NPCs must stay outside the generic creature scan");
            h.m_246336_(observer.isValidAddonTarget(hostile),
                    "Addon faction branch must preserve diplomacy-driven hostility");
        } finally {
            NpcTargetWhitelist.replace(savedWhitelist.stream().map(ResourceLocation::toString).toList());
            hostile.m_146870_();
            observer.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * An armor stand under an empty whitelist must not fall back to default-hostile targeting.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void armorStandIsNeverAnAutomaticCreatureTarget(GameTestHelper h) {
        if (!enabled(h)) {
            return;
        }
        Set<ResourceLocation> savedWhitelist = NpcTargetWhitelist.snapshot();
        ArmySoldierEntity observer = observer(h);
        ArmorStand stand = EntityType.f_20529_.m_20615_(h.m_177100_());
        h.m_246336_(stand != null, "Armor stand fixture must be constructible");
        // The stand is moved onto the observer's position so that distance plays no part in the
        // result.
        stand.m_146884_(observer.m_20182_());
        try {
            NpcTargetWhitelist.replace(List.of());
            h.m_277053_(NpcTargeting.isAutomaticHostile(observer, stand),
                    "Default-hostile fallback must not turn decorative armor stands into creatures");
            h.m_277053_(observer.isValidAddonTarget(stand),
                    "Addon scan must not acquire an armor stand");
        } finally {
            NpcTargetWhitelist.replace(savedWhitelist.stream().map(ResourceLocation::toString).toList());
            stand.m_146870_();
            observer.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Checks that Forge loading of the COMMON config alone fills the runtime whitelist, then that
     * a creature listed in it is friendly.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void commonConfigLoadingPopulatesFriendlyWhitelist(GameTestHelper h) {
        if (!enabled(h)) {
            return;
        }
        // Runs only when the targeting config fixture is explicitly enabled.
        if (!Boolean.getBoolean("aw_addon.targetingConfigFixture")) {
            // Without the fixture property the test reports success straight away, because the
            // expected whitelist entries exist only in the fixture config.
            h.m_177412_();
            return;
        }

        h.m_246336_(AWTargetingConfig.SPEC.isLoaded(),
                "COMMON targeting config must already be loaded by Forge");
        // Reads the raw configured value by its config path, so the expected set is built
        // independently of NpcTargetWhitelist.
        Object value = AWTargetingConfig.SPEC.getValues().get(List.of("targeting", "friendlyEntityWhitelist"));
        h.m_246336_(value instanceof ForgeConfigSpec.ConfigValue<?>,
                "COMMON config must expose the configured whitelist value");
        Object configured = ((ForgeConfigSpec.ConfigValue<?>) value).get();
        h.m_246336_(configured instanceof List<?>,
                "Configured whitelist must retain its actual list value");
        Set<ResourceLocation> expected = new HashSet<>();
        for (Object entry : (List<?>) configured) {
            h.m_246336_(entry instanceof String, "Configured whitelist entries must be entity ids");
            // Entries are trimmed and lower-cased before parsing, so " AW_Addon:X " and
            // "aw_addon:x" give the same id and collapse into one set element.
            ResourceLocation id = ResourceLocation.m_135820_(
                    ((String) entry).trim().toLowerCase(Locale.ROOT));
            h.m_246336_(id != null, "Configured entity id must be parseable");
            expected.add(id);
        }
        // One id belongs to a registered entity and one to a namespace with no entity, so the
        // whitelist is shown to keep ids whether or not they are registered.
        h.m_246336_(expected.contains(new ResourceLocation("aw_addon", "targeting_test_creature"))
                        && expected.contains(new ResourceLocation("awtargettest", "server_friendly")),
                "Opt-in config fixture must contain both a registered and an optional/unregistered entity id");
        // Set equality requires the runtime whitelist to hold exactly the configured ids, with
        // none missing and no extras.
        h.m_246336_(NpcTargetWhitelist.snapshot().equals(expected),
                "Forge COMMON loading must populate the runtime whitelist from the actual config list without a manual refresh");

        ArmySoldierEntity observer = observer(h);
        Cow creature = TestTargetingContent.CREATURE.get().m_20615_(h.m_177100_());
        h.m_246336_(creature != null, "Configured-friendly mod creature fixture must be constructible");
        creature.m_146884_(observer.m_20182_());
        try {
            // The creature must carry no classification tag, so only the loaded config can make it friendly.
            h.m_277053_(creature.m_6095_().m_204039_(NpcTargeting.FRIENDLY)
                            || creature.m_6095_().m_204039_(NpcTargeting.NEUTRAL)
                            || creature.m_6095_().m_204039_(NpcTargeting.HOSTILE),
                    "Mod creature fixture must prove config loading rather than a pre-existing classification tag");
            // With no classification tag, FRIENDLY can only come from the loaded whitelist.
            h.m_246336_(NpcTargeting.disposition(creature) == NpcTargeting.Disposition.FRIENDLY,
                    "Loaded COMMON server whitelist must classify its otherwise-unknown entity as friendly");
            h.m_277053_(observer.isValidAddonTarget(creature),
                    "Addon scan must honor the loaded COMMON whitelist");
        } finally {
            creature.m_146870_();
            observer.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Returns true only when the aw_addon.tests system property is set; otherwise it marks the
     * test as passed itself, so callers must return at once without calling success again.
     */
    private static boolean enabled(GameTestHelper h) {
        if (Boolean.getBoolean("aw_addon.tests")) {
            return true;
        }
        h.m_177412_();
        return false;
    }

    /**
     * Creates a soldier with a fresh random owner, so every test gets its own owner and its own
     * standings, plus 24,000 food remaining; the soldier is created but never added to the level
     * here.
     */
    private static ArmySoldierEntity observer(GameTestHelper h) {
        ArmySoldierEntity observer = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(h.m_177100_());
        h.m_246336_(observer != null, "Addon soldier fixture must be constructible");
        observer.setOwner(UUID.randomUUID());
        observer.setFoodRemaining(24_000);
        return observer;
    }

    /**
     * Creates a core faction soldier and assigns the faction by name; the name must match a
     * FactionRegistry entry for the standing checks to mean anything.
     */
    private static FactionSoldierNpcEntity faction(GameTestHelper h, String factionName) {
        FactionSoldierNpcEntity npc =
                AWCoreEntityTypes.FACTION_SOLDIER_NPC.get().m_20615_(h.m_177100_());
        h.m_246336_(npc != null, "Registered core faction soldier must be constructible");
        npc.setFactionName(factionName);
        return npc;
    }

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private FactionTargetingGameTests() {
    }
}
