/*
 * Declares the addon's blocks, block entity types, items, entity types, menu types and one
 * creative tab, and registers them all under the "aw_addon" namespace through six Forge deferred
 * registers. Each public static field is a RegistryObject handle made during class initialization.
 * Its supplier runs only when Forge fires the registry event for that kind of object, so get() on
 * a handle works only after that event. A supplier that needs another entry resolves that entry's
 * handle, which relies on blocks being registered before items and block entities, or it passes
 * the handle on unresolved. register(IEventBus) is the single entry point, and the tab's contents
 * lambda decides which items are shown and in what order.
 */
package net.lanriren.ancientwarfare.worldwar;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.lanriren.ancientwarfare.worldwar.block.BattleshipTemplateBlock;
import net.lanriren.ancientwarfare.worldwar.block.CarrierTemplateBlock;
import net.lanriren.ancientwarfare.worldwar.block.HeadquartersBlock;
import net.lanriren.ancientwarfare.worldwar.block.HeadquartersBlockEntity;
import net.lanriren.ancientwarfare.worldwar.block.ShipBuoyancyBlock;
import net.lanriren.ancientwarfare.worldwar.block.ShipBuoyancyBlockEntity;
import net.lanriren.ancientwarfare.worldwar.block.ShipGyroBlock;
import net.lanriren.ancientwarfare.worldwar.block.ShipGyroBlockEntity;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlock;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;
import net.lanriren.ancientwarfare.worldwar.block.ShipThrusterBlock;
import net.lanriren.ancientwarfare.worldwar.block.ShipThrusterBlockEntity;
import net.lanriren.ancientwarfare.worldwar.entity.AACannonEntity;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.AerialBombEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.FighterEntity;
import net.lanriren.ancientwarfare.worldwar.entity.FixedMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.FlakCloudEntity;
import net.lanriren.ancientwarfare.worldwar.entity.FlakShellEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyBomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyCannonSingleEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyCannonTwinEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyTankEntity;
import net.lanriren.ancientwarfare.worldwar.entity.LargeShellEntity;
import net.lanriren.ancientwarfare.worldwar.entity.SecondaryTurretEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipCaptainEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmMountEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle;
import net.lanriren.ancientwarfare.worldwar.entity.SmallTurretEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TankShellEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TorpedoEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TorpedoPlaneEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TracerBulletEntity;
import net.lanriren.ancientwarfare.worldwar.item.AACannonItem;
import net.lanriren.ancientwarfare.worldwar.item.AAMachineGunItem;
import net.lanriren.ancientwarfare.worldwar.item.AerialBombItem;
import net.lanriren.ancientwarfare.worldwar.item.ArmoredCarItem;
import net.lanriren.ancientwarfare.worldwar.item.ArmySoldierSpawnEggItem;
import net.lanriren.ancientwarfare.worldwar.item.ArtilleryShellItem;
import net.lanriren.ancientwarfare.worldwar.item.BattleshipTemplateItem;
import net.lanriren.ancientwarfare.worldwar.item.BomberItem;
import net.lanriren.ancientwarfare.worldwar.item.CarrierTemplateItem;
import net.lanriren.ancientwarfare.worldwar.item.FighterItem;
import net.lanriren.ancientwarfare.worldwar.item.HeavyBomberItem;
import net.lanriren.ancientwarfare.worldwar.item.HeavyCannonItem;
import net.lanriren.ancientwarfare.worldwar.item.HeavyTankItem;
import net.lanriren.ancientwarfare.worldwar.item.LargeArtilleryShellItem;
import net.lanriren.ancientwarfare.worldwar.item.MachineGunBeltItem;
import net.lanriren.ancientwarfare.worldwar.item.SmallTurretItem;
import net.lanriren.ancientwarfare.worldwar.item.TorpedoItem;
import net.lanriren.ancientwarfare.worldwar.item.TorpedoPlaneItem;
import net.lanriren.ancientwarfare.worldwar.menu.AAMachineGunMenu;
import net.lanriren.ancientwarfare.worldwar.menu.HeadquartersMenu;
import net.lanriren.ancientwarfare.worldwar.menu.ShipHelmMenu;

/**
 * Declaration order here affects only static initialization, not registration order. Each field
 * goes to its own DeferredRegister, and Forge fires each registry's event in its own fixed order
 * no matter where a field sits in this class. Within one register, entries keep the order in which
 * they were added.
 */
public final class WorldWarContent {
    /**
     * Registering the same name twice in one DeferredRegister throws IllegalArgumentException. The
     * same name in different registers is allowed, and "headquarters" is used this way in four
     * registers.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "aw_addon");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "aw_addon");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "aw_addon");
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "aw_addon");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "aw_addon");
    /**
     * Creative tabs go through the vanilla registry key Registries.f_279569_ instead of a
     * ForgeRegistries constant, but they use the same "aw_addon" namespace as the other five
     * registers.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "aw_addon");

    /**
     * Because the block is supplied by constructor reference, the Block object is built only when
     * the block registry event runs, not when this field is initialized.
     */
    public static final RegistryObject<CarrierTemplateBlock> ESCORT_CARRIER_TEMPLATE = BLOCKS.register(
            "escort_carrier_template",
            CarrierTemplateBlock::new
    );

    /**
     * The item name differs from its block's name, which is allowed because blocks and items live
     * in separate registries. ESCORT_CARRIER_TEMPLATE.get() is safe inside this supplier because
     * blocks are registered before items. Called directly in a field initializer, outside the
     * supplier, it would fail because nothing is registered yet.
     */
    public static final RegistryObject<CarrierTemplateItem> ESCORT_CARRIER = ITEMS.register(
            "escort_carrier",
            () -> new CarrierTemplateItem(ESCORT_CARRIER_TEMPLATE.get(), new Item.Properties())
    );
    /**
     * Uses the same pairing as the escort carrier: a template block, and an item built around the
     * resolved block. Both template items reach the tab as prebuilt stacks rather than as plain
     * items.
     */
    public static final RegistryObject<BattleshipTemplateBlock> TEST_BATTLESHIP_TEMPLATE = BLOCKS.register(
            "test_battleship_template",
            BattleshipTemplateBlock::new
    );

    public static final RegistryObject<BattleshipTemplateItem> TEST_BATTLESHIP = ITEMS.register(
            "test_battleship",
            () -> new BattleshipTemplateItem(TEST_BATTLESHIP_TEMPLATE.get(), new Item.Properties())
    );

    /**
     * Starts the headquarters group: a block, its BlockItem, a block entity type and a menu type,
     * each registered under "headquarters" in its own register.
     */
    public static final RegistryObject<HeadquartersBlock> HEADQUARTERS = BLOCKS.register(
            "headquarters",
            HeadquartersBlock::new
    );
    public static final RegistryObject<BlockItem> HEADQUARTERS_ITEM = ITEMS.register(
            "headquarters",
            () -> new BlockItem(HEADQUARTERS.get(), new Item.Properties())
    );
    /**
     * The builder gets the block entity constructor and the already-registered headquarters block,
     * so this supplier depends on the block event having run first. m_58966_ is passed null.
     */
    public static final RegistryObject<BlockEntityType<HeadquartersBlockEntity>> HEADQUARTERS_BLOCK_ENTITY =
            BLOCK_ENTITIES.register(
                    "headquarters",
                    () -> BlockEntityType.Builder.m_155273_(HeadquartersBlockEntity::new, HEADQUARTERS.get()).m_58966_(null)
            );
    /**
     * The factory given to IForgeMenuType.create runs on the client when the server opens this
     * menu with an extra data buffer. The client reads the first value with data.m_130135_(), so
     * the server must write that same kind of value first, or the menu is built from misaligned
     * data.
     */
    public static final RegistryObject<MenuType<HeadquartersMenu>> HEADQUARTERS_MENU =
            MENUS.register(
                    "headquarters",
                    () -> IForgeMenuType.create((id, inventory, data)
                            -> new HeadquartersMenu(id, inventory, data.m_130135_()))
            );
    /**
     * Ship helm group, with the same layout as headquarters: a block, its BlockItem, a block
     * entity type and a menu, all named "ship_helm".
     */
    public static final RegistryObject<ShipHelmBlock> SHIP_HELM = BLOCKS.register(
            "ship_helm",
            ShipHelmBlock::new
    );
    public static final RegistryObject<BlockItem> SHIP_HELM_ITEM = ITEMS.register(
            "ship_helm",
            () -> new BlockItem(SHIP_HELM.get(), new Item.Properties())
    );
    /**
     * Like the headquarters block entity type, this supplier resolves only its own block,
     * SHIP_HELM, and passes null to m_58966_.
     */
    public static final RegistryObject<BlockEntityType<ShipHelmBlockEntity>> SHIP_HELM_BLOCK_ENTITY =
            BLOCK_ENTITIES.register(
                    "ship_helm",
                    () -> BlockEntityType.Builder.m_155273_(ShipHelmBlockEntity::new, SHIP_HELM.get()).m_58966_(null)
            );

    /**
     * Follows the same extra-data rule as the headquarters menu: the ship helm menu takes the
     * single value read by m_130135_ from the buffer the server writes when opening it.
     */
    public static final RegistryObject<MenuType<ShipHelmMenu>> SHIP_HELM_MENU =
            MENUS.register(
                    "ship_helm",
                    () -> IForgeMenuType.create((id, inventory, data)
                            -> new ShipHelmMenu(id, inventory, data.m_130135_()))
            );

    /**
     * The thruster, gyro and buoyancy entries below each form a block, BlockItem and block entity
     * triple. Each block entity type supplier resolves only the block of its own triple.
     */
    public static final RegistryObject<ShipThrusterBlock> SHIP_THRUSTER = BLOCKS.register(
            "ship_thruster",
            ShipThrusterBlock::new
    );
    public static final RegistryObject<BlockItem> SHIP_THRUSTER_ITEM = ITEMS.register(
            "ship_thruster",
            () -> new BlockItem(SHIP_THRUSTER.get(), new Item.Properties())
    );
    /**
     * Depends only on SHIP_THRUSTER having been registered, which the block-before-block-entity
     * order guarantees.
     */
    public static final RegistryObject<BlockEntityType<ShipThrusterBlockEntity>> SHIP_THRUSTER_BLOCK_ENTITY =
            BLOCK_ENTITIES.register(
                    "ship_thruster",
                    () -> BlockEntityType.Builder.m_155273_(ShipThrusterBlockEntity::new, SHIP_THRUSTER.get()).m_58966_(null)
            );
    public static final RegistryObject<ShipGyroBlock> SHIP_GYRO = BLOCKS.register(
            "ship_gyro",
            ShipGyroBlock::new
    );
    public static final RegistryObject<BlockItem> SHIP_GYRO_ITEM = ITEMS.register(
            "ship_gyro",
            () -> new BlockItem(SHIP_GYRO.get(), new Item.Properties())
    );
    /**
     * Depends only on SHIP_GYRO having been registered, which the block-before-block-entity order
     * guarantees.
     */
    public static final RegistryObject<BlockEntityType<ShipGyroBlockEntity>> SHIP_GYRO_BLOCK_ENTITY =
            BLOCK_ENTITIES.register(
                    "ship_gyro",
                    () -> BlockEntityType.Builder.m_155273_(ShipGyroBlockEntity::new, SHIP_GYRO.get()).m_58966_(null)
            );
    public static final RegistryObject<ShipBuoyancyBlock> SHIP_BUOYANCY = BLOCKS.register(
            "ship_buoyancy",
            ShipBuoyancyBlock::new
    );
    public static final RegistryObject<BlockItem> SHIP_BUOYANCY_ITEM = ITEMS.register(
            "ship_buoyancy",
            () -> new BlockItem(SHIP_BUOYANCY.get(), new Item.Properties())
    );
    /**
     * Depends only on SHIP_BUOYANCY having been registered, which the block-before-block-entity
     * order guarantees.
     */
    public static final RegistryObject<BlockEntityType<ShipBuoyancyBlockEntity>> SHIP_BUOYANCY_BLOCK_ENTITY =
            BLOCK_ENTITIES.register(
                    "ship_buoyancy",
                    () -> BlockEntityType.Builder.m_155273_(ShipBuoyancyBlockEntity::new, SHIP_BUOYANCY.get()).m_58966_(null)
            );
    /**
     * The explicit type argument on m_20704_ fixes the entity type for the whole builder chain,
     * because the target type of the final assignment does not flow back through chained calls.
     * The string given to m_20712_ is built from the same path as the registration name, and every
     * entity in this class keeps the two equal.
     */
    public static final RegistryObject<EntityType<ShipHelmMountEntity>> SHIP_HELM_MOUNT =
            ENTITIES.register(
                    "ship_helm_mount",
                    () -> EntityType.Builder.<ShipHelmMountEntity>m_20704_(
                                    ShipHelmMountEntity::new,
                                    MobCategory.MISC
                            )
                            .m_20699_(0.6F, 0.7F)
                            .m_20719_()
                            .m_20702_(10)
                            .m_20717_(2)
                            .m_20712_(WorldWarMod.id("ship_helm_mount").toString())
            );
    /**
     * The first argument of m_20704_ takes any function with the right shape, so the static
     * factory ShipHelmSeatVehicle::create works as well as a constructor. The helm mount and the
     * seat make the same m_20719_, m_20702_ and m_20717_ calls and differ only in the floats given
     * to m_20699_.
     */
    public static final RegistryObject<EntityType<ShipHelmSeatVehicle>> SHIP_HELM_SEAT_VEHICLE =
            ENTITIES.register(
                    "ship_helm_seat",
                    () -> EntityType.Builder.<ShipHelmSeatVehicle>m_20704_(
                                    ShipHelmSeatVehicle::create,
                                    MobCategory.MISC
                            )
                            .m_20699_(0.9F, 0.9F)
                            .m_20719_()
                            .m_20702_(10)
                            .m_20717_(2)
                            .m_20712_(WorldWarMod.id("ship_helm_seat").toString())
            );
    /**
     * The captain and the soldier use MobCategory.CREATURE, while every other entity type here
     * uses MISC. The two also skip the m_20717_ and m_20719_ calls that the helm entities make.
     */
    public static final RegistryObject<EntityType<ShipCaptainEntity>> SHIP_CAPTAIN_ENTITY =
            ENTITIES.register(
                    "ship_captain",
                    () -> EntityType.Builder.<ShipCaptainEntity>m_20704_(
                                    ShipCaptainEntity::new,
                                    MobCategory.CREATURE
                            )
                            .m_20699_(0.6F, 1.8F)
                            .m_20702_(10)
                            .m_20712_(WorldWarMod.id("ship_captain").toString())
            );
    /**
     * The spawn egg gets the RegistryObject itself rather than its value, so no entity type is
     * looked up while the item is built. Items are registered before entity types, so calling
     * get() at that point would fail. The captain reuses ArmySoldierSpawnEggItem and differs from
     * the soldier's egg only in the entity handle and the two int arguments.
     */
    public static final RegistryObject<ArmySoldierSpawnEggItem> SHIP_CAPTAIN = ITEMS.register(
            "ship_captain",
            () -> new ArmySoldierSpawnEggItem(
                    SHIP_CAPTAIN_ENTITY,
                    0x33415C,
                    0xD8B45A,
                    new Item.Properties()
            )
    );
    public static final RegistryObject<EntityType<ArmySoldierEntity>> ARMY_SOLDIER_ENTITY =
            ENTITIES.register(
                    "army_soldier",
                    () -> EntityType.Builder.<ArmySoldierEntity>m_20704_(
                                    ArmySoldierEntity::new,
                                    MobCategory.CREATURE
                            )
                            .m_20699_(0.6F, 1.8F)
                            .m_20702_(10)
                            .m_20712_(WorldWarMod.id("army_soldier").toString())
            );
    /**
     * Follows the same deferred-handle pattern as the captain's egg, this time pointing at
     * ARMY_SOLDIER_ENTITY.
     */
    public static final RegistryObject<ArmySoldierSpawnEggItem> ARMY_SOLDIER = ITEMS.register(
            "army_soldier",
            () -> new ArmySoldierSpawnEggItem(
                    ARMY_SOLDIER_ENTITY,
                    0x4A4A42,
                    0xC8913A,
                    new Item.Properties()
            )
    );
    /**
     * This is the only item built as a bare Item, configured through m_41487_(1). It supplies the
     * tab icon, but it is not among the entries the tab lists.
     */
    public static final RegistryObject<Item> MACHINE_GUN_MAGAZINE = ITEMS.register(
            "machine_gun_magazine",
            () -> new Item(new Item.Properties().m_41487_(1))
    );
    /**
     * This item and the following ones use no-argument constructor references, so their items are
     * built only when the item registry event runs.
     */
    public static final RegistryObject<MachineGunBeltItem> MACHINE_GUN_BELT = ITEMS.register(
            "machine_gun_belt",
            MachineGunBeltItem::new
    );
    /**
     * Uses the no-argument AAMachineGunItem constructor. FIXED_MACHINE_GUN further down reuses the
     * same class through a constructor that takes an entity handle and a name.
     */
    public static final RegistryObject<AAMachineGunItem> AA_MACHINE_GUN = ITEMS.register(
            "aa_machine_gun",
            AAMachineGunItem::new
    );
    public static final RegistryObject<ArmoredCarItem> ARMORED_CAR = ITEMS.register(
            "armored_car",
            ArmoredCarItem::new
    );
    public static final RegistryObject<AACannonItem> AA_CANNON = ITEMS.register(
            "aa_cannon",
            AACannonItem::new
    );
    // The cannon entity types are declared further down, so they are resolved lazily.
    public static final RegistryObject<HeavyCannonItem> HEAVY_CANNON_SINGLE = ITEMS.register(
            "heavy_cannon_single",
            () -> new HeavyCannonItem(() -> WorldWarContent.HEAVY_CANNON_SINGLE_ENTITY.get(),
                    "tooltip.aw_addon.heavy_cannon_single")
    );
    /**
     * The entity field is written as WorldWarContent.HEAVY_CANNON_TWIN_ENTITY because that field
     * is declared further down. Using the bare simple name inside a lambda in a static field
     * initializer would be an illegal forward reference. Each cannon item also gets its own
     * tooltip key string.
     */
    public static final RegistryObject<HeavyCannonItem> HEAVY_CANNON_TWIN = ITEMS.register(
            "heavy_cannon_twin",
            () -> new HeavyCannonItem(() -> WorldWarContent.HEAVY_CANNON_TWIN_ENTITY.get(),
                    "tooltip.aw_addon.heavy_cannon_twin")
    );
    /**
     * These shell items, like the tank, bomber, fighter, torpedo plane, torpedo and bomb items
     * that follow, do not receive entity handles from this class.
     */
    public static final RegistryObject<LargeArtilleryShellItem> LARGE_ARTILLERY_SHELL = ITEMS.register(
            "large_artillery_shell",
            LargeArtilleryShellItem::new
    );
    public static final RegistryObject<ArtilleryShellItem> ARTILLERY_SHELL = ITEMS.register(
            "artillery_shell",
            ArtilleryShellItem::new
    );
    public static final RegistryObject<HeavyTankItem> HEAVY_TANK = ITEMS.register(
            "heavy_tank",
            HeavyTankItem::new
    );
    public static final RegistryObject<BomberItem> BOMBER = ITEMS.register(
            "bomber",
            BomberItem::new
    );
    public static final RegistryObject<HeavyBomberItem> HEAVY_BOMBER = ITEMS.register(
            "heavy_bomber",
            HeavyBomberItem::new
    );
    /**
     * The heavy bomber entity is declared among the items, but it is added to ENTITIES, so its
     * position here does not change when it is registered.
     */
    public static final RegistryObject<EntityType<HeavyBomberEntity>> HEAVY_BOMBER_ENTITY =
            ENTITIES.register(
                    "heavy_bomber",
                    () -> EntityType.Builder.<HeavyBomberEntity>m_20704_(
                                    HeavyBomberEntity::new,
                                    MobCategory.MISC
                            )
                            .m_20699_(30.6F, 8.2F)
                            .m_20702_(20)
                            .m_20717_(1)
                            .setShouldReceiveVelocityUpdates(false)
                            .m_20712_(WorldWarMod.id("heavy_bomber").toString())
            );
    public static final RegistryObject<FighterItem> FIGHTER = ITEMS.register(
            "fighter",
            FighterItem::new
    );
    /**
     * The registry name "torpedo_aircraft" differs from the field name. TORPEDO_PLANE_ENTITY uses
     * the same path, so the item and the entity share it across their two registries.
     */
    public static final RegistryObject<TorpedoPlaneItem> TORPEDO_PLANE = ITEMS.register(
            "torpedo_aircraft",
            TorpedoPlaneItem::new
    );
    public static final RegistryObject<TorpedoItem> TORPEDO_ITEM = ITEMS.register(
            "torpedo",
            TorpedoItem::new
    );
    public static final RegistryObject<AerialBombItem> AERIAL_BOMB_ITEM = ITEMS.register(
            "aerial_bomb",
            AerialBombItem::new
    );
    /**
     * The bomber, fighter and torpedo plane entities pass identical builder arguments, so they
     * differ only in their entity class and their name.
     */
    public static final RegistryObject<EntityType<BomberEntity>> BOMBER_ENTITY = ENTITIES.register(
            "bomber",
            () -> EntityType.Builder.<BomberEntity>m_20704_(BomberEntity::new, MobCategory.MISC)
                    .m_20699_(5.913F, 2.07F)
                    .m_20702_(20)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("bomber").toString())
    );
    public static final RegistryObject<EntityType<FighterEntity>> FIGHTER_ENTITY = ENTITIES.register(
            "fighter",
            () -> EntityType.Builder.<FighterEntity>m_20704_(FighterEntity::new, MobCategory.MISC)
                    .m_20699_(5.913F, 2.07F)
                    .m_20702_(20)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("fighter").toString())
    );
    /**
     * The aerial bomb entity shares its path, "aerial_bomb", with AERIAL_BOMB_ITEM, which is
     * allowed because entities and items are separate registries.
     */
    public static final RegistryObject<EntityType<AerialBombEntity>> AERIAL_BOMB_PROJECTILE = ENTITIES.register(
            "aerial_bomb",
            () -> EntityType.Builder.<AerialBombEntity>m_20704_(AerialBombEntity::new, MobCategory.MISC)
                    .m_20699_(0.35F, 0.6F)
                    .m_20702_(20)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("aerial_bomb").toString())
    );
    public static final RegistryObject<EntityType<TorpedoPlaneEntity>> TORPEDO_PLANE_ENTITY = ENTITIES.register(
            "torpedo_aircraft",
            () -> EntityType.Builder.<TorpedoPlaneEntity>m_20704_(TorpedoPlaneEntity::new, MobCategory.MISC)
                    .m_20699_(5.913F, 2.07F)
                    .m_20702_(20)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("torpedo_aircraft").toString())
    );
    /**
     * The torpedo is the only entity here that passes true to setShouldReceiveVelocityUpdates. The
     * other entities that call it pass false, and the rest never call it and keep the builder's
     * default.
     */
    public static final RegistryObject<EntityType<TorpedoEntity>> TORPEDO_PROJECTILE = ENTITIES.register(
            "torpedo",
            () -> EntityType.Builder.<TorpedoEntity>m_20704_(TorpedoEntity::new, MobCategory.MISC)
                    .m_20699_(0.42F, 0.36F)
                    .m_20702_(20)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(true)
                    .m_20712_(WorldWarMod.id("torpedo").toString())
    );
    public static final RegistryObject<EntityType<HeavyTankEntity>> HEAVY_TANK_ENTITY = ENTITIES.register(
            "heavy_tank",
            () -> EntityType.Builder.<HeavyTankEntity>m_20704_(HeavyTankEntity::new, MobCategory.MISC)
                    .m_20699_(2.865F, 2.6F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("heavy_tank").toString())
    );
    /**
     * Because the tank shell makes the same builder calls as the flak shell, the two differ only
     * in entity class and name.
     */
    public static final RegistryObject<EntityType<TankShellEntity>> TANK_SHELL = ENTITIES.register(
            "tank_shell",
            () -> EntityType.Builder.<TankShellEntity>m_20704_(TankShellEntity::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F)
                    .m_20702_(20)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("tank_shell").toString())
    );
    /**
     * The AA cannon and the other mounted weapons (secondary turret, both heavy cannons, AA and
     * fixed machine guns, small turret) never call setShouldReceiveVelocityUpdates.
     */
    public static final RegistryObject<EntityType<AACannonEntity>> AA_CANNON_ENTITY = ENTITIES.register(
            "aa_cannon",
            () -> EntityType.Builder.<AACannonEntity>m_20704_(AACannonEntity::new, MobCategory.MISC)
                    .m_20699_(2.6F, 2.5F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_(WorldWarMod.id("aa_cannon").toString())
    );
    /**
     * No item in this class refers to the secondary turret entity, so this type is reached only
     * through its handle.
     */
    public static final RegistryObject<EntityType<SecondaryTurretEntity>> NAVAL_SECONDARY_TURRET_ENTITY =
            ENTITIES.register(
                    "naval_secondary_turret",
                    () -> EntityType.Builder.<SecondaryTurretEntity>m_20704_(SecondaryTurretEntity::new, MobCategory.MISC)
                            .m_20699_(1.8F, 1.9F)
                            .m_20702_(12)
                            .m_20717_(1)
                            .m_20712_(WorldWarMod.id("naval_secondary_turret").toString())
            );
    /**
     * This is the type returned by the inner supplier of HEAVY_CANNON_SINGLE. Since that supplier
     * calls get() only when the item asks for the type, the later declaration here is no problem.
     */
    public static final RegistryObject<EntityType<HeavyCannonSingleEntity>> HEAVY_CANNON_SINGLE_ENTITY =
            ENTITIES.register(
                    "heavy_cannon_single",
                    () -> EntityType.Builder.<HeavyCannonSingleEntity>m_20704_(HeavyCannonSingleEntity::new, MobCategory.MISC)
                            .m_20699_(4.05F, 2.45F)
                            .m_20702_(14)
                            .m_20717_(1)
                            .m_20712_(WorldWarMod.id("heavy_cannon_single").toString())
            );
    /**
     * Plays the same role for HEAVY_CANNON_TWIN, reached only through that item's lazy supplier.
     */
    public static final RegistryObject<EntityType<HeavyCannonTwinEntity>> HEAVY_CANNON_TWIN_ENTITY =
            ENTITIES.register(
                    "heavy_cannon_twin",
                    () -> EntityType.Builder.<HeavyCannonTwinEntity>m_20704_(HeavyCannonTwinEntity::new, MobCategory.MISC)
                            .m_20699_(5.26F, 2.45F)
                            .m_20702_(14)
                            .m_20717_(1)
                            .m_20712_(WorldWarMod.id("heavy_cannon_twin").toString())
            );
    public static final RegistryObject<EntityType<LargeShellEntity>> LARGE_SHELL = ENTITIES.register(
            "large_shell",
            () -> EntityType.Builder.<LargeShellEntity>m_20704_(LargeShellEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F)
                    .m_20702_(20)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("large_shell").toString())
    );
    public static final RegistryObject<EntityType<FlakShellEntity>> FLAK_SHELL = ENTITIES.register(
            "flak_shell",
            () -> EntityType.Builder.<FlakShellEntity>m_20704_(FlakShellEntity::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F)
                    .m_20702_(20)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("flak_shell").toString())
    );
    /**
     * The flak cloud passes 20 to m_20717_, while the other entities that call it pass 1 or 2.
     */
    public static final RegistryObject<EntityType<FlakCloudEntity>> FLAK_CLOUD = ENTITIES.register(
            "flak_cloud",
            () -> EntityType.Builder.<FlakCloudEntity>m_20704_(FlakCloudEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F)
                    .m_20702_(20)
                    .m_20717_(20)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("flak_cloud").toString())
    );
    public static final RegistryObject<EntityType<ArmoredCarEntity>> ARMORED_CAR_ENTITY = ENTITIES.register(
            "armored_car",
            () -> EntityType.Builder.<ArmoredCarEntity>m_20704_(ArmoredCarEntity::new, MobCategory.MISC)
                    .m_20699_(1.7F, 2.15F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("armored_car").toString())
    );
    public static final RegistryObject<EntityType<AAMachineGunEntity>> AA_MACHINE_GUN_ENTITY = ENTITIES.register(
            "aa_machine_gun",
            () -> EntityType.Builder.<AAMachineGunEntity>m_20704_(AAMachineGunEntity::new, MobCategory.MISC)
                    .m_20699_(1.4F, 1.85F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_(WorldWarMod.id("aa_machine_gun").toString())
    );
    /**
     * This entity is declared before the item that uses it. Even so, the item gets the handle
     * rather than its value, because the entity type is registered only after the items.
     */
    public static final RegistryObject<EntityType<FixedMachineGunEntity>> FIXED_MACHINE_GUN_ENTITY = ENTITIES.register(
            "fixed_machine_gun",
            () -> EntityType.Builder.<FixedMachineGunEntity>m_20704_(FixedMachineGunEntity::new, MobCategory.MISC)
                    .m_20699_(1.1F, 1.35F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_(WorldWarMod.id("fixed_machine_gun").toString())
    );
    /**
     * The second string argument, "fixed_machine_gun", matches the registry path of both this item
     * and its entity.
     */
    public static final RegistryObject<AAMachineGunItem> FIXED_MACHINE_GUN = ITEMS.register(
            "fixed_machine_gun",
            () -> new AAMachineGunItem(FIXED_MACHINE_GUN_ENTITY, "fixed_machine_gun")
    );
    /**
     * The small turret entity and its item sit next to each other, but SMALL_TURRET uses a
     * no-argument constructor, so this handle is not passed to the item here.
     */
    public static final RegistryObject<EntityType<SmallTurretEntity>> SMALL_TURRET_ENTITY = ENTITIES.register(
            "small_turret",
            () -> EntityType.Builder.<SmallTurretEntity>m_20704_(SmallTurretEntity::new, MobCategory.MISC)
                    .m_20699_(1.1F, 0.8F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_(WorldWarMod.id("small_turret").toString())
    );
    public static final RegistryObject<SmallTurretItem> SMALL_TURRET = ITEMS.register(
            "small_turret",
            SmallTurretItem::new
    );
    /**
     * Among the entities that call m_20702_, the tracer bullet and the heavy tank are the ones
     * passing 16.
     */
    public static final RegistryObject<EntityType<TracerBulletEntity>> TRACER_BULLET = ENTITIES.register(
            "tracer_bullet",
            () -> EntityType.Builder.<TracerBulletEntity>m_20704_(TracerBulletEntity::new, MobCategory.MISC)
                    .m_20699_(0.08F, 0.08F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20712_(WorldWarMod.id("tracer_bullet").toString())
    );
    /**
     * The client builds the menu from one int read with readInt() from the buffer the server wrote
     * when opening it. For example, if the server writes 7, the menu's third constructor argument
     * is 7.
     */
    public static final RegistryObject<MenuType<AAMachineGunMenu>> AA_MACHINE_GUN_MENU = MENUS.register(
            "aa_machine_gun",
            () -> IForgeMenuType.create((id, inventory, data)
                    -> new AAMachineGunMenu(id, inventory, data.readInt()))
    );
    /**
     * The tab is built only when its registry event runs. Its icon supplier calls
     * MACHINE_GUN_MAGAZINE.get() lazily, after items already exist.
     */
    public static final RegistryObject<CreativeModeTab> WORLD_WAR_TAB = TABS.register(
            "world_war",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.aw_addon.world_war"))
                    .m_257737_(() -> MACHINE_GUN_MAGAZINE.get().m_7968_())
                    .m_257501_((parameters, output) -> {
                        // This lambda runs when the tab's contents are collected, which is after
                        // registration, so every get() here resolves. Entries appear in the order
                        // written, and a registered item missing from this list does not show up
                        // in the tab.
                        output.m_246326_(AA_MACHINE_GUN.get());
                        output.m_246326_(FIXED_MACHINE_GUN.get());
                        output.m_246326_(SMALL_TURRET.get());
                        output.m_246326_(ARMORED_CAR.get());
                        output.m_246326_(AA_CANNON.get());
                        output.m_246326_(HEAVY_CANNON_SINGLE.get());
                        output.m_246326_(HEAVY_CANNON_TWIN.get());
                        output.m_246326_(HEAVY_TANK.get());
                        output.m_246326_(BOMBER.get());
                        output.m_246326_(HEAVY_BOMBER.get());
                        output.m_246326_(FIGHTER.get());
                        output.m_246326_(TORPEDO_PLANE.get());
                        output.m_246326_(MACHINE_GUN_BELT.get());
                        output.m_246326_(ARTILLERY_SHELL.get());
                        output.m_246326_(LARGE_ARTILLERY_SHELL.get());
                        output.m_246326_(AERIAL_BOMB_ITEM.get());
                        output.m_246326_(TORPEDO_ITEM.get());
                        output.m_246326_(ARMY_SOLDIER.get());
                        // The two ship templates are added as ItemStacks taken from m_7968_()
                        // through m_246342_, while the other entries are added as items through
                        // m_246326_.
                        output.m_246342_(ESCORT_CARRIER.get().m_7968_());
                        output.m_246342_(TEST_BATTLESHIP.get().m_7968_());
                        // The ship-building entries (headquarters, helm, thruster, gyro, buoyancy
                        // and captain egg) are grouped after the templates, so they sit together
                        // in the tab.
                        output.m_246326_(HEADQUARTERS_ITEM.get());
                        output.m_246326_(SHIP_HELM_ITEM.get());
                        output.m_246326_(SHIP_THRUSTER_ITEM.get());
                        output.m_246326_(SHIP_GYRO_ITEM.get());
                        output.m_246326_(SHIP_BUOYANCY_ITEM.get());
                        output.m_246326_(SHIP_CAPTAIN.get());
                    })
                    .m_257652_()
    );

    /**
     * Call this once with the mod event bus, before any registry event fires. Entries added to a
     * DeferredRegister after its event has fired throw IllegalStateException. Calling this static
     * method first runs the class's static initializer, so every field above is already created
     * when these lines run.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        // The order of these six calls does not set the order in which Forge fires the registries.
        // Tabs are listed last here, but even out of order the icon supplier would still resolve,
        // because it is called lazily.
        TABS.register(bus);
    }

    /**
     * The private constructor stops instances from being made, so the class works only through its
     * static handles and register.
     */
    private WorldWarContent() {
    }
}
