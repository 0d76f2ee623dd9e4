/*
 * Game tests that check how the addon's soldier and anti-aircraft gun choose targets under the
 * shared NpcTargeting policy, the live friendly whitelist and headquarters orders. Each test first
 * calls enabled, then builds a Fixture of a soldier with a fake owner and a gun at the soldier's
 * point. It places creatures beside the soldier and asserts disposition, automatic hostility, scan
 * acceptance and the current target, before and after retaliation, attack orders or whitelist
 * edits. A finally block restores any saved whitelist, discards the creatures and calls cleanup,
 * and only then is the test marked passed.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargetWhitelist;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargeting;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;
import net.lanriren.ancientwarfare.worldwar.test.TestTargetingContent;

@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class NpcTargetingGameTests
{
    /**
     * Checks that a pet tamed to the soldier's owner is refused by every route: the ally check,
     * the harm check, the autonomous scan, retaliation, an explicit attack command, and the
     * mounted gun's own target check and fire call.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void sameOwnerPetRejectsAutonomousCommandedAndWeaponTargets(final GameTestHelper h)
    {
        if(!enabled(h)) return;
        final Fixture f = fixture(h);
        final Wolf pet = EntityType.f_20499_.m_20615_(h.m_177100_());
        h.m_246336_(pet != null, "Pet fixture must be constructible");
        pet.m_7105_(true);
        pet.m_21816_(f.owner().m_20148_());
        // The pet is only positioned, never added to the level, so every check here is a direct
        // call on the entity.
        pet.m_146884_(f.soldier().m_20182_().m_82520_(0D, 3D, 4D));
        try
        {
            h.m_246336_(NpcTargeting.isProtectedAlly(f.soldier(), pet), "Same-owner pet must be a hard ally");
            h.m_277053_(NpcTargeting.canHarm(f.soldier(), pet), "Pet must not be a retaliation target");
            h.m_277053_(f.soldier().isValidAddonTarget(pet), "Vehicle scan must reject the owner's pet");
            // Recording the pet as the soldier's last attacker tests that ally protection still
            // wins over retaliation.
            f.soldier().m_6703_(pet);
            h.m_277053_(f.soldier().isValidAddonTarget(pet), "Pet protection must take precedence over retaliation");
            f.soldier().setAttackCommand(pet);
            h.m_246336_(f.soldier().m_5448_() == null, "Explicit baton attack must not bypass pet protection");
            // The soldier is forced to ride the gun so that the gun's checks run as a mounted
            // weapon.
            h.m_246336_(f.soldier().m_7998_(f.gun(), true), "Test soldier must occupy the weapon");
            h.m_277053_(f.gun().canAttackTarget(pet), "Mounted weapon must independently reject the owner's pet");
            h.m_277053_(f.gun().fireAt(f.soldier(), pet), "Direct weapon API must not fire at the owner's pet");
            // A shot sequence still at zero shows that the rejected fireAt did not fire.
            h.m_246336_(f.gun().getShotSequence() == 0, "Rejected pet target must not trigger a shot");
        }
        finally
        {
            pet.m_146870_();
            cleanup(f);
        }
        h.m_177412_();
    }

    /**
     * Checks that an ordinary hostile creature is accepted both by the autonomous scan and by an
     * attack-move headquarters search.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void hostileCreatureIsAcceptedByAddonScanAndHeadquarters(final GameTestHelper h)
    {
        if(!enabled(h)) return;
        final Fixture f = fixture(h);
        final Zombie hostile = EntityType.f_20501_.m_20615_(h.m_177100_());
        h.m_246336_(hostile != null, "Hostile fixture must be constructible");
        // AI is switched off so the creature does not move or act while the checks run.
        hostile.m_21557_(true);
        hostile.m_146884_(f.soldier().m_20182_().m_82520_(0D, 0D, 1D));
        // Unlike the pet, this creature must be in the level, because the headquarters search
        // looks for it there.
        h.m_246336_(h.m_177100_().m_7967_(hostile), "Hostile must enter the level for HQ search");
        try
        {
            h.m_246336_(NpcTargeting.isAutomaticHostile(f.soldier(), hostile), "Ordinary hostile creature must remain an automatic target");
            h.m_246336_(f.soldier().isValidAddonTarget(hostile), "Addon autonomous scan must use the shared policy");
            h.m_246336_(HeadquartersOrders.issue(f.owner(), f.soldier(), destination(h), true), "Owner must issue attack-move");
            // The creature's UUID is stored under AwHqTarget in the soldier's persistent data
            // before the tick that must pick it as target.
            f.soldier().getPersistentData().m_128362_("AwHqTarget", hostile.m_20148_());
            HeadquartersOrders.tick(f.soldier());
            h.m_246336_(f.soldier().m_5448_() == hostile, "HQ search must acquire the nearest hostile creature");
        }
        finally
        {
            hostile.m_146870_();
            cleanup(f);
        }
        h.m_177412_();
    }

    /**
     * Walks a wolf from ignored to fought. It must not be picked while merely neutral, but becomes
     * a valid target once recorded as the soldier's attacker.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void neutralCreatureIsIgnoredUntilItAttacks(final GameTestHelper h)
    {
        if(!enabled(h)) return;
        final Fixture f = fixture(h);
        final Wolf neutral = EntityType.f_20499_.m_20615_(h.m_177100_());
        h.m_246336_(neutral != null, "Neutral fixture must be constructible");
        neutral.m_21557_(true);
        neutral.m_146884_(f.soldier().m_20182_().m_82520_(0D, 0D, 1D));
        h.m_246336_(h.m_177100_().m_7967_(neutral), "Neutral must enter the level for HQ search");
        try
        {
            h.m_246336_(NpcTargeting.disposition(neutral) == NpcTargeting.Disposition.NEUTRAL, "Wolf fixture must be explicitly neutral rather than a friendly-tagged animal");
            h.m_277053_(NpcTargeting.isAutomaticHostile(f.soldier(), neutral), "Tagged neutral wolf must not be proactively hostile");
            h.m_277053_(f.soldier().isValidAddonTarget(neutral), "Idle addon weapon scan must ignore neutral creatures");
            h.m_246336_(HeadquartersOrders.issue(f.owner(), f.soldier(), destination(h), true), "Owner must issue attack-move");
            f.soldier().getPersistentData().m_128362_("AwHqTarget", neutral.m_20148_());
            HeadquartersOrders.tick(f.soldier());
            h.m_277053_(f.soldier().m_5448_() == neutral, "HQ attack-move must not initiate a fight with a neutral creature");
            // From here the wolf counts as the soldier's last attacker. The same headquarters tick
            // is then run again and must now choose it.
            f.soldier().m_6703_(neutral);
            h.m_246336_(NpcTargeting.canHarm(f.soldier(), neutral), "Neutral aggressor may be fought in self-defense");
            h.m_246336_(f.soldier().isValidAddonTarget(neutral), "Addon weapon scan must retain a neutral aggressor for retaliation");
            HeadquartersOrders.tick(f.soldier());
            h.m_246336_(f.soldier().m_5448_() == neutral, "HQ search must honor the neutral creature's attack");
        }
        finally
        {
            neutral.m_146870_();
            cleanup(f);
        }
        h.m_177412_();
    }

    /**
     * Uses a test-only creature outside all three tags to show two things: a mod creature defaults
     * to hostile, and whitelist edits take effect on the very next check without a reload.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void unclassifiedCreatureFollowsLiveFriendlyWhitelist(final GameTestHelper h)
    {
        if(!enabled(h)) return;
        // The current whitelist is saved first so the finally block can put it back, whatever the
        // test changes.
        final Set<ResourceLocation> saved = NpcTargetWhitelist.snapshot();
        final Fixture f = fixture(h);
        final Cow unknown = TestTargetingContent.CREATURE.get().m_20615_(h.m_177100_());
        h.m_246336_(unknown != null, "Unclassified non-Monster fixture must be constructible");
        unknown.m_21557_(true);
        unknown.m_146884_(f.soldier().m_20182_().m_82520_(0D, 0D, 1D));
        try
        {
            h.m_246336_(!unknown.m_6095_().m_204039_(NpcTargeting.FRIENDLY) && !unknown.m_6095_().m_204039_(NpcTargeting.NEUTRAL)
                    && !unknown.m_6095_().m_204039_(NpcTargeting.HOSTILE), "Unknown fixture must not be covered by any of the three classification tags");
            // The registry namespace must be aw_addon, which keeps this case apart from the
            // vanilla namespace fallback tested below.
            h.m_246336_("aw_addon".equals(EntityType.m_20613_(unknown.m_6095_()).m_135827_()),
                    "Unknown fixture must use a real mod registry id rather than a vanilla animal");
            NpcTargetWhitelist.replace(List.of());
            h.m_246336_(NpcTargeting.disposition(unknown) == NpcTargeting.Disposition.HOSTILE, "An unclassified ordinary creature must default to hostile");
            h.m_246336_(NpcTargeting.isAutomaticHostile(f.soldier(), unknown), "An unclassified non-Monster creature must be automatically hostile");
            h.m_246336_(f.soldier().isValidAddonTarget(unknown), "Addon autonomous scan must acquire an unclassified non-Monster creature");
            // The whitelist takes id strings, so the creature's registry key is turned into text.
            NpcTargetWhitelist.replace(List.of(EntityType.m_20613_(unknown.m_6095_()).toString()));
            h.m_246336_(NpcTargeting.disposition(unknown) == NpcTargeting.Disposition.FRIENDLY, "Adding the entity id to the live whitelist must change its disposition without a reload");
            h.m_277053_(NpcTargeting.isAutomaticHostile(f.soldier(), unknown), "Configured friendly creature must stop being an automatic target immediately");
            h.m_277053_(f.soldier().isValidAddonTarget(unknown), "Addon scan must observe the live whitelist rather than a stale target classification");
            NpcTargetWhitelist.replace(List.of());
            h.m_246336_(NpcTargeting.disposition(unknown) == NpcTargeting.Disposition.HOSTILE
                    && NpcTargeting.isAutomaticHostile(f.soldier(), unknown)
                    && f.soldier().isValidAddonTarget(unknown), "Deleting the whitelist entry must restore default hostility");
        }
        finally
        {
            // The snapshot holds ResourceLocations while replace takes strings, hence the
            // conversion. This runs even when an assertion throws.
            NpcTargetWhitelist.replace(saved.stream().map(ResourceLocation::toString).toList());
            unknown.m_146870_();
            cleanup(f);
        }
        h.m_177412_();
    }

    /**
     * Checks that vanilla creatures with no classification tag stay neutral when the whitelist is
     * empty, so the hostile default shown above does not reach them.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void unclassifiedVanillaAnimalsRemainNeutral(final GameTestHelper h)
    {
        if(!enabled(h)) return;
        final Set<ResourceLocation> saved = NpcTargetWhitelist.snapshot();
        final Fixture f = fixture(h);
        final Squid squid = EntityType.f_20480_.m_20615_(h.m_177100_());
        final Bat bat = EntityType.f_20549_.m_20615_(h.m_177100_());
        h.m_246336_(squid != null && bat != null, "Vanilla ordinary-creature fixtures must be constructible");
        try
        {
            NpcTargetWhitelist.replace(List.of());
            // Both creatures go through the same checks, and neither is added to the level.
            for(final LivingEntity vanilla : List.<LivingEntity>of(squid, bat))
            {
                vanilla.m_146884_(f.soldier().m_20182_().m_82520_(0D, 0D, 1D));
                h.m_246336_(!vanilla.m_6095_().m_204039_(NpcTargeting.FRIENDLY) && !vanilla.m_6095_().m_204039_(NpcTargeting.NEUTRAL)
                        && !vanilla.m_6095_().m_204039_(NpcTargeting.HOSTILE),
                    "Vanilla fixture must exercise the namespace fallback without classification tags");
                h.m_246336_(NpcTargeting.disposition(vanilla) == NpcTargeting.Disposition.NEUTRAL,
                    "Unknown-mod default hostility must not change unclassified vanilla animals");
                // Asserting false on the OR requires both the hostility check and the scan to
                // reject the creature.
                h.m_277053_(NpcTargeting.isAutomaticHostile(f.soldier(), vanilla) || f.soldier().isValidAddonTarget(vanilla),
                    "Addon automatic scan must not attack a vanilla squid or bat");
            }
        }
        finally
        {
            NpcTargetWhitelist.replace(saved.stream().map(ResourceLocation::toString).toList());
            squid.m_146870_();
            bat.m_146870_();
            cleanup(f);
        }
        h.m_177412_();
    }

    /**
     * Shows that a whitelist entry outranks the hostile tag for proactive targeting, yet still
     * allows self-defense and explicit attack orders against that creature.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void friendlyWhitelistOverridesHostileTagWithoutBlockingRetaliation(final GameTestHelper h)
    {
        if(!enabled(h)) return;
        final Set<ResourceLocation> saved = NpcTargetWhitelist.snapshot();
        final Fixture f = fixture(h);
        final Pillager tagged = EntityType.f_20513_.m_20615_(h.m_177100_());
        h.m_246336_(tagged != null, "Hostile-tag fixture must be constructible");
        tagged.m_21557_(true);
        tagged.m_146884_(f.soldier().m_20182_().m_82520_(0D, 0D, 1D));
        try
        {
            h.m_246336_(tagged.m_6095_().m_204039_(NpcTargeting.HOSTILE), "Pillager must be present in the real hostile tag");
            NpcTargetWhitelist.replace(List.of());
            h.m_246336_(f.soldier().isValidAddonTarget(tagged), "An explicitly tagged hostile must initially be acquired");
            // With the pillager's id whitelisted, its disposition must switch from the tag's
            // hostile to friendly.
            NpcTargetWhitelist.replace(List.of(EntityType.m_20613_(tagged.m_6095_()).toString()));
            h.m_246336_(NpcTargeting.disposition(tagged) == NpcTargeting.Disposition.FRIENDLY,
                "Server whitelist must take precedence over the hostile datapack tag");
            h.m_277053_(NpcTargeting.isAutomaticHostile(f.soldier(), tagged) || f.soldier().isValidAddonTarget(tagged),
                "Whitelist override must suppress proactive addon targeting");
            // After being named the soldier's attacker it may be harmed. The explicit command that
            // follows must then set it as the target.
            f.soldier().m_6703_(tagged);
            h.m_246336_(NpcTargeting.canHarm(f.soldier(), tagged) && f.soldier().isValidAddonTarget(tagged),
                "Whitelist must not prevent self-defense against an aggressor");
            f.soldier().setAttackCommand(tagged);
            h.m_246336_(f.soldier().m_5448_() == tagged, "Whitelist must not cancel an explicit player attack order on a non-ally");
            // Retaliation and the command are cleared before the whitelist is emptied, so the last
            // check measures the tag alone.
            f.soldier().m_6703_(null);
            f.soldier().clearCommand();
            NpcTargetWhitelist.replace(List.of());
            h.m_246336_(NpcTargeting.disposition(tagged) == NpcTargeting.Disposition.HOSTILE && f.soldier().isValidAddonTarget(tagged),
                "Removing the override must restore the hostile tag's automatic targeting");
        }
        finally
        {
            NpcTargetWhitelist.replace(saved.stream().map(ResourceLocation::toString).toList());
            tagged.m_146870_();
            cleanup(f);
        }
        h.m_177412_();
    }

    /**
     * Returns true only when the aw_addon.tests system property is true. Otherwise it marks the
     * test passed at once, and the caller returns without building anything.
     */
    private static boolean enabled(final GameTestHelper h)
    {
        if(Boolean.getBoolean("aw_addon.tests")) return true;
        h.m_177412_();
        return false;
    }

    /**
     * Bundles the objects each test works with; cleanup later removes the soldier and gun.
     */
    private record Fixture(ArmySoldierEntity soldier, AAMachineGunEntity gun, ServerPlayer owner) {}

    /**
     * Creates the soldier and gun through their registered types and puts both at one point,
     * adding the gun to the level first. The soldier is tied to a fake player whose random UUID
     * gives each call its own owner identity.
     */
    private static Fixture fixture(final GameTestHelper h)
    {
        final ArmySoldierEntity soldier = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(h.m_177100_());
        final AAMachineGunEntity gun = WorldWarContent.AA_MACHINE_GUN_ENTITY.get().m_20615_(h.m_177100_());
        h.m_246336_(soldier != null && gun != null, "Registered addon fixtures must be constructible");
        final ServerPlayer owner = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "WWTargetingTest"));
        // Point (4, 2, 4) is relative to the test structure and is converted to world coordinates.
        final Vec3 pos = h.m_177227_(new Vec3(4D, 2D, 4D));
        soldier.setOwner(owner.m_20148_());
        soldier.setFoodRemaining(24000);
        soldier.m_146884_(pos);
        gun.m_146884_(pos);
        h.m_246336_(h.m_177100_().m_7967_(gun), "Test weapon must enter the level");
        h.m_246336_(h.m_177100_().m_7967_(soldier), "Test soldier must enter the level");
        return new Fixture(soldier, gun, owner);
    }

    /**
     * Relative block (6, 2, 6) in world coordinates, used as the attack-move destination.
     */
    private static BlockPos destination(final GameTestHelper h) { return h.m_177449_(new BlockPos(6, 2, 6)); }
    /**
     * Ends any headquarters order first, then discards the soldier and gun. The creatures are
     * discarded by each test itself.
     */
    private static void cleanup(final Fixture f)
    {
        HeadquartersOrders.stop(f.soldier());
        f.soldier().m_146870_();
        f.gun().m_146870_();
    }

    private NpcTargetingGameTests() {}
}
