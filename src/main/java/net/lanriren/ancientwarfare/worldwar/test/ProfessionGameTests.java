/*
 * Game tests checking that the modern soldier and ship captain professions keep their identity
 * when the WorldWar addon runs alongside the core NPC content. Each test makes NPCs through core
 * recruit stacks, native spawn eggs, registered entity types or the soldier inventory menu. Most
 * tests then pack them with NpcSpawnerItem.createFromNpc and rebuild them with createNpcFromStack.
 * The private helpers hold the shared checks: assertPackedRoundTrip for owner, equipment, food and
 * persistent data, assertNativeEgg for a real egg use, and assertProfession for type, subtype and
 * command eligibility. Tests share no state; each works only on the helper's level and its own
 * fake player or entities.
 */
package net.lanriren.ancientwarfare.worldwar.test;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.core.entity.ModernSoldierNpcEntity;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.core.entity.ShipCaptainNpcEntity;
import net.lanriren.ancientwarfare.core.entity.SiegeEngineerNpcEntity;
import net.lanriren.ancientwarfare.core.forge.init.AWCoreCreativeTabs;
import net.lanriren.ancientwarfare.core.forge.init.AWCoreEntityTypes;
import net.lanriren.ancientwarfare.core.forge.init.AWCoreItems;
import net.lanriren.ancientwarfare.core.item.NpcSpawnerItem;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipCaptainEntity;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;
import net.lanriren.ancientwarfare.worldwar.item.ArmySoldierSpawnEggItem;
import net.lanriren.ancientwarfare.worldwar.menu.ArmySoldierInventoryMenu;

/**
 * Exercises WorldWar profession preservation in the test-addon runtime.
 */
@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class ProfessionGameTests {
    /**
     * The private constructor keeps the holder from being instantiated; every test is a static
     * method taking the helper.
     */
    private ProfessionGameTests() {}

    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void modernProfessionsAppearOnlyAsExistingAddonCreativeItems(GameTestHelper helper) {
        // Both tabs receive the same display parameters, built from the test level, before their
        // two item collections are read by the checks below.
        CreativeModeTab.ItemDisplayParameters display = new CreativeModeTab.ItemDisplayParameters(
                FeatureFlags.f_244332_, true, helper.m_177100_().m_9598_());
        CreativeModeTab coreTab = AWCoreCreativeTabs.NPC.get();
        CreativeModeTab worldWarTab = WorldWarContent.WORLD_WAR_TAB.get();
        coreTab.m_269498_(display);
        worldWarTab.m_269498_(display);

        // Counting exactly one matching stack catches both a missing addon item and a second copy
        // added by native registration.
        helper.m_246336_(worldWarTab.m_260957_().stream()
                        .filter(stack -> stack.m_150930_(WorldWarContent.ARMY_SOLDIER.get()))
                        .count() == 1L,
                "World War must keep exactly one existing modern-soldier creative item");
        helper.m_246336_(worldWarTab.m_260957_().stream()
                        .filter(stack -> stack.m_150930_(WorldWarContent.SHIP_CAPTAIN.get()))
                        .count() == 1L,
                "World War must keep exactly one existing captain creative item");
        // The same two addon items must also be present in each tab's other collection, which the
        // message ties to search.
        helper.m_246336_(worldWarTab.m_261235_().stream().anyMatch(stack ->
                stack.m_150930_(WorldWarContent.ARMY_SOLDIER.get()))
                && worldWarTab.m_261235_().stream().anyMatch(stack ->
                stack.m_150930_(WorldWarContent.SHIP_CAPTAIN.get())),
                "Existing addon items must remain searchable with the addon installed");

        // Both tabs and both collections of each are scanned, four collections in all. A core
        // modern-soldier or captain spawn egg, or any NpcSpawnerItem whose NPC type reads
        // modern_soldier or ship_captain, counts as the duplicate the message names.
        for (CreativeModeTab tab : List.of(coreTab, worldWarTab)) {
            for (Collection<ItemStack> entries : List.of(tab.m_260957_(), tab.m_261235_())) {
                helper.m_277053_(entries.stream().anyMatch(stack ->
                                stack.m_150930_(AWCoreItems.MODERN_SOLDIER_NPC_SPAWN_EGG.get())
                                        || stack.m_150930_(AWCoreItems.SHIP_CAPTAIN_NPC_SPAWN_EGG.get())
                                        || (stack.m_41720_() instanceof NpcSpawnerItem
                                        && ("modern_soldier".equals(NpcSpawnerItem.getNpcType(stack))
                                        || "ship_captain".equals(NpcSpawnerItem.getNpcType(stack))))),
                        "Native registrations must not create duplicate modern-profession creative or search entries");
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void coreRecruitItemsUseOptionalAddonFactories(GameTestHelper helper) {
        // createModernSoldier and createShipCaptain build core recruit stacks, and
        // createNpcFromStack turns each into a live mob in the test level.
        Mob soldier = NpcSpawnerItem.createNpcFromStack(
                helper.m_177100_(), NpcSpawnerItem.createModernSoldier());
        Mob captain = NpcSpawnerItem.createNpcFromStack(
                helper.m_177100_(), NpcSpawnerItem.createShipCaptain());

        // ShipCaptainEntity is itself an ArmySoldierEntity (assertPackedRoundTrip accepts it as
        // one), so the soldier check must exclude it explicitly.
        helper.m_246336_(soldier instanceof ArmySoldierEntity
                        && !(soldier instanceof ShipCaptainEntity),
                "Core modern-soldier recruit must receive the addon vehicle AI when the addon is installed");
        helper.m_246336_(captain instanceof ShipCaptainEntity,
                "Core captain recruit must receive the addon helm AI when the addon is installed");
        // A mob of another type throws ClassCastException at these casts; a null one passes the
        // cast and fails inside assertProfession when its type is read.
        assertProfession(helper, (PlayerOwnedNpcEntity) soldier, "modern_soldier");
        assertProfession(helper, (PlayerOwnedNpcEntity) captain, "ship_captain");
        // Beyond the class check, headquarters must also classify the captain as a ship captain
        // through its own test.
        helper.m_246336_(HeadquartersOrders.isShipCaptain(captain),
                "Registered captain must be recognised by HQ");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void nativeModernSpawnEggsUseAddonFactoriesAndAssignOwners(GameTestHelper helper) {
        // A random UUID gives the fake player a fresh identity, so the owner filter in
        // assertNativeEgg only matches NPCs this player recruited.
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "WWNativeEggTest"));
        // The eggs are used on different positions, x = 3 and x = 6, and the captain flag selects
        // which class the spawned NPC must have.
        assertNativeEgg(helper, player,
                new ItemStack(AWCoreItems.MODERN_SOLDIER_NPC_SPAWN_EGG.get()),
                new BlockPos(3, 1, 3), "modern_soldier", false);
        assertNativeEgg(helper, player,
                new ItemStack(AWCoreItems.SHIP_CAPTAIN_NPC_SPAWN_EGG.get()),
                new BlockPos(6, 1, 3), "ship_captain", true);
        // The main hand, which assertNativeEgg last filled with the captain egg, is set to
        // f_41583_ after both eggs are checked.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void packedNativeEntitiesKeepTheirRegisteredImplementation(GameTestHelper helper) {
        // The core entity types are built directly, not through the addon factories, to get
        // instances of the native classes to pack.
        ModernSoldierNpcEntity soldier = AWCoreEntityTypes.MODERN_SOLDIER_NPC.get()
                .m_20615_(helper.m_177100_());
        ShipCaptainNpcEntity captain = AWCoreEntityTypes.SHIP_CAPTAIN_NPC.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(soldier != null && captain != null,
                "Native professions must be constructible with addon installed");

        // Each native NPC is packed and rebuilt, which sends it back through the spawner path
        // where the addon factory is installed.
        Mob restoredSoldier = NpcSpawnerItem.createNpcFromStack(helper.m_177100_(),
                NpcSpawnerItem.createFromNpc(soldier));
        Mob restoredCaptain = NpcSpawnerItem.createNpcFromStack(helper.m_177100_(),
                NpcSpawnerItem.createFromNpc(captain));

        // getClass() is compared with == rather than instanceof, so an addon subclass created in
        // place of the native class fails this check.
        helper.m_246336_(restoredSoldier != null
                        && restoredSoldier.m_6095_() == AWCoreEntityTypes.MODERN_SOLDIER_NPC.get()
                        && restoredSoldier.getClass() == ModernSoldierNpcEntity.class,
                "Packed native soldier must keep its original registered implementation despite addon factory");
        helper.m_246336_(restoredCaptain != null
                        && restoredCaptain.m_6095_() == AWCoreEntityTypes.SHIP_CAPTAIN_NPC.get()
                        && restoredCaptain.getClass() == ShipCaptainNpcEntity.class,
                "Packed native captain must keep its original registered implementation despite addon factory");
        assertProfession(helper, (PlayerOwnedNpcEntity) restoredSoldier, "modern_soldier");
        assertProfession(helper, (PlayerOwnedNpcEntity) restoredCaptain, "ship_captain");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void packedSoldierPreservesProfessionOwnerAndEquipment(GameTestHelper helper) {
        // Built from the addon's own registered type, so the round trip starts from the addon
        // soldier class.
        ArmySoldierEntity npc = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Registered addon soldier must be constructible");
        assertPackedRoundTrip(helper, npc, "modern_soldier", false);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void packedCaptainPreservesProfessionOwnerAndEquipment(GameTestHelper helper) {
        ShipCaptainEntity captain = WorldWarContent.SHIP_CAPTAIN_ENTITY.get().m_20615_(helper.m_177100_());
        helper.m_246336_(captain != null, "Registered addon captain must be constructible");
        assertPackedRoundTrip(helper, captain, "ship_captain", true);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void oldCaptainArmyEggSelectsRegisteredCaptain(GameTestHelper helper) {
        // The stack comes from the army soldier egg and is given an EntityTag in an older layout:
        // type and subtype both say siege_engineer, and the only sign of a captain is the
        // AwShipCaptain flag inside ForgeData.
        ItemStack stack = ((ArmySoldierSpawnEggItem) WorldWarContent.ARMY_SOLDIER.get()).m_7968_();
        CompoundTag npcData = new CompoundTag();
        npcData.m_128359_("NpcType", "siege_engineer");
        npcData.m_128359_("NpcSubtype", "siege_engineer");
        CompoundTag wrappedForgeData = new CompoundTag();
        wrappedForgeData.m_128379_("AwShipCaptain", true);
        npcData.m_128365_("ForgeData", wrappedForgeData);
        stack.m_41784_().m_128365_("EntityTag", npcData);

        // From that tag alone the egg must select the addon captain entity type, not the soldier
        // type it was taken from.
        helper.m_246336_(((ArmySoldierSpawnEggItem) WorldWarContent.ARMY_SOLDIER.get())
                        .m_43228_(stack.m_41783_())
                        == WorldWarContent.SHIP_CAPTAIN_ENTITY.get(),
                "Captain packed by an old army egg must restore the actual captain entity");
        // A plain ArmySoldierEntity is loaded with the same siege_engineer data to mimic a captain
        // restored as the wrong class. Repacking and rebuilding it must yield a ShipCaptainEntity
        // whose type and subtype are ship_captain.
        ArmySoldierEntity brokenNpc = WorldWarContent.ARMY_SOLDIER_ENTITY.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(brokenNpc != null, "Legacy downgraded soldier must be constructible");
        brokenNpc.m_20258_(npcData);
        ItemStack repacked = NpcSpawnerItem.createFromNpc(brokenNpc);
        Mob restored = NpcSpawnerItem.createNpcFromStack(helper.m_177100_(), repacked);
        helper.m_246336_(restored instanceof ShipCaptainEntity,
                "Repacking a legacy marker-only captain must heal the entity subclass");
        assertProfession(helper, (PlayerOwnedNpcEntity) restored, "ship_captain");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void inventoryReclaimRetainsCaptainAndLeavesVehicle(GameTestHelper helper) {
        // The fake player's UUID becomes the captain's owner, which the message ties to the menu's
        // reclaim being allowed.
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "WWProfessionTest"));
        player.f_36096_ = player.f_36095_;
        ShipCaptainEntity captain = WorldWarContent.SHIP_CAPTAIN_ENTITY.get().m_20615_(helper.m_177100_());
        AAMachineGunEntity vehicle = WorldWarContent.AA_MACHINE_GUN_ENTITY.get().m_20615_(helper.m_177100_());
        helper.m_246336_(captain != null && vehicle != null,
                "Test captain and vehicle must be constructible");
        // Captain and vehicle share one point, made from (4, 2, 4) through the helper, before
        // either enters the level.
        net.minecraft.world.phys.Vec3 position = helper.m_177227_(new net.minecraft.world.phys.Vec3(4.0, 2.0, 4.0));
        captain.m_146884_(position);
        vehicle.m_146884_(position);
        captain.setOwner(player.m_20148_());
        // The vehicle enters the level before the captain, and the captain then mounts it, so the
        // reclaim starts from a mounted crew member.
        helper.m_246336_(helper.m_177100_().m_7967_(vehicle), "Vehicle must enter the test level");
        helper.m_246336_(helper.m_177100_().m_7967_(captain), "Captain must enter the test level");
        helper.m_246336_(captain.m_7998_(vehicle, true),
                "Captain must be mounted for reclaim regression");

        // The menu is opened over the captain with the player's inventory and assigned to the
        // player's open-menu field before the button call.
        ArmySoldierInventoryMenu menu = new ArmySoldierInventoryMenu(
                1, player.m_150109_(), captain);
        player.f_36096_ = menu;
        // Button id 3 is the reclaim action under test, judged by its message and the checks that
        // follow.
        helper.m_246336_(menu.m_6366_(player, 3),
                "Owner must reclaim the crew");
        // After the reclaim the vehicle must still be alive, not removed, and have no passengers,
        // while the captain must be removed from the world.
        helper.m_246336_(vehicle.m_6084_() && !vehicle.m_213877_()
                        && vehicle.m_20197_().isEmpty(),
                "Reclaim must leave the original vehicle alive and empty");
        helper.m_246336_(captain.m_213877_(),
                "Reclaimed NPC must leave the world");

        // The reclaimed item is the first stack in the inventory list whose item is an
        // NpcSpawnerItem; when none exists, f_41583_ is returned and the next check rejects it.
        ItemStack reclaimed = player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_41720_() instanceof NpcSpawnerItem)
                .findFirst().orElse(ItemStack.f_41583_);
        helper.m_246336_(!reclaimed.m_41619_(),
                "Reclaim must provide the unified profession item");
        // A mountData tag would mean the vehicle was packed along with the crew, giving a second
        // copy while the original stays in the world.
        helper.m_246336_(!reclaimed.m_41784_().m_128441_("mountData"),
                "Crew reclaim must not duplicate the vehicle into a carrying item");
        Mob restored = NpcSpawnerItem.createNpcFromStack(helper.m_177100_(), reclaimed);
        helper.m_246336_(restored instanceof ShipCaptainEntity,
                "Menu-reclaimed captain must keep its entity implementation");
        assertProfession(helper, (PlayerOwnedNpcEntity) restored, "ship_captain");
        // The reclaimed stack and the vehicle are the leftovers of this test and are handled last,
        // after all checks have run.
        player.m_150109_().m_36057_(reclaimed);
        vehicle.m_146870_();
        helper.m_177412_();
    }

    /**
     * Loads the NPC with a random owner, a main-hand item, a food stack of 7, a food reserve of 60
     * and a persistent int of 42, packs and rebuilds it, then checks each value came back. The
     * captain flag selects the class the rebuilt mob must have.
     */
    private static void assertPackedRoundTrip(GameTestHelper helper,
                                              ArmySoldierEntity npc,
                                              String profession,
                                              boolean captain) {
        UUID owner = UUID.randomUUID();
        npc.setOwner(owner);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        npc.setFoodStack(new ItemStack(Items.f_42406_, 7));
        npc.setFoodRemaining(60);
        npc.getPersistentData().m_128405_("AwProfessionRegression", 42);

        // The packed item must already carry the true profession string as its NPC type, before
        // any rebuilding happens.
        ItemStack packed = NpcSpawnerItem.createFromNpc(npc);
        helper.m_246336_(profession.equals(NpcSpawnerItem.getNpcType(packed)),
                "Packed item must contain the true registered profession ID");
        Mob restored = NpcSpawnerItem.createNpcFromStack(helper.m_177100_(), packed);
        // The ternary parses as captain ? A : (B && C), so for a soldier a rebuilt
        // ShipCaptainEntity fails the check just as a generic siege engineer would.
        helper.m_246336_(captain
                        ? restored instanceof ShipCaptainEntity
                        : restored instanceof ArmySoldierEntity
                        && !(restored instanceof ShipCaptainEntity),
                "Item round trip must restore the addon implementation, not a generic siege engineer");
        PlayerOwnedNpcEntity owned = (PlayerOwnedNpcEntity) restored;
        assertProfession(helper, owned, profession);
        // getOwner returns an Optional; filtering by the original UUID makes both an absent owner
        // and a different owner fail.
        helper.m_246336_(owned.getOwner().filter(owner::equals).isPresent(),
                "Packed NPC must retain its owner");
        helper.m_246336_(owned.m_21205_().m_150930_(Items.f_42383_),
                "Packed NPC must retain equipment");
        // Both the food item and the count 7 are compared, so a stack rebuilt with a different
        // count fails too.
        helper.m_246336_(owned.getFoodStack().m_150930_(Items.f_42406_)
                        && owned.getFoodStack().m_41613_() == 7,
                "Packed NPC must retain its food inventory");
        helper.m_246336_(owned.getFoodRemaining() == 60,
                "Packed NPC must retain its food reserve");
        helper.m_246336_(owned.getPersistentData().m_128451_("AwProfessionRegression") == 42,
                "Packed NPC must retain addon persistent data");
        // For a soldier the !captain branch short-circuits, so only captains are put through the
        // headquarters test.
        helper.m_246336_(!captain || HeadquartersOrders.isShipCaptain(restored),
                "Restored captain must remain recognisable by headquarters");
    }

    /**
     * Places a block at the relative position, puts the egg in the player's main hand and calls
     * the item's handler with a UseOnContext hitting the block's up face. It then searches a box
     * around the block above for a PlayerOwnedNpcEntity owned by the player, so finding one proves
     * the egg assigned the recruiting player.
     */
    private static void assertNativeEgg(GameTestHelper helper,
                                        ServerPlayer player,
                                        ItemStack egg,
                                        BlockPos relative,
                                        String profession,
                                        boolean captain) {
        BlockPos position = helper.m_177449_(relative);
        helper.m_177100_().m_46597_(position, Blocks.f_50069_.m_49966_());
        player.m_21008_(InteractionHand.MAIN_HAND, egg);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(position), Direction.UP, position, false);
        helper.m_246336_(egg.m_41720_().m_6225_(
                        new net.minecraft.world.item.context.UseOnContext(
                                player, InteractionHand.MAIN_HAND, hit)).m_19077_(),
                "Native egg must consume the real useOn interaction");
        // Only the first match is used; with no match spawned is null, which makes the class check
        // false.
        PlayerOwnedNpcEntity spawned = helper.m_177100_().m_6443_(
                        PlayerOwnedNpcEntity.class,
                        new net.minecraft.world.phys.AABB(position.m_7494_()).m_82400_(1.0),
                        npc -> npc.getOwner().filter(player.m_20148_()::equals).isPresent())
                .stream().findFirst().orElse(null);
        helper.m_246336_(captain
                        ? spawned instanceof ShipCaptainEntity
                        : spawned instanceof ArmySoldierEntity
                        && !(spawned instanceof ShipCaptainEntity),
                "Native egg must spawn the addon implementation and assign the recruiting player's owner");
        assertProfession(helper, spawned, profession);
        spawned.m_146870_();
    }

    /**
     * Type and subtype must both equal the profession string. The NPC must neither report as nor
     * be a siege engineer, and must keep combat-group eligibility and accept attack commands.
     */
    private static void assertProfession(GameTestHelper helper,
                                         PlayerOwnedNpcEntity npc,
                                         String profession) {
        helper.m_246336_(profession.equals(npc.getNpcType())
                        && profession.equals(npc.getNpcSubtype()),
                "NPC must expose its own profession identity");
        helper.m_246336_(!npc.isSiegeEngineerProfession(),
                "Modern professions must not be treated as siege engineers");
        helper.m_246336_(!(npc instanceof SiegeEngineerNpcEntity),
                "Modern professions must not inherit the siege-engineer implementation");
        helper.m_246336_(npc.isCombatGroupEligible(),
                "Modern professions must retain command-baton combat groups");
        helper.m_246336_(npc.canReceiveAttackCommand(),
                "Modern professions must retain explicit attack commands");
    }
}
