/*
 * Client-side wiring for the vehicle addon. On the mod bus it registers five key mappings, binds
 * three menu types to screens, and assigns a renderer to each vehicle, projectile and soldier
 * entity type. On the Forge bus, the nested Controls class polls input on every client tick and
 * turns it into network messages. Controls keeps static state between ticks: the tank whose
 * trigger is being tracked, whether that trigger is blocked, and the last helm seat with its two
 * axis values. Each tick sends helm input first, then clears inactive keys, then takes at most one
 * message path chosen by the ridden gun's type.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyTankEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmMountEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle;
import net.lanriren.ancientwarfare.worldwar.network.WorldWarNetwork;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "aw_addon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WorldWarClient {
    /**
     * INVENTORY uses the AA_GUN context while the four turret keys use ARMORED_CAR. INVENTORY and
     * GUN_UP both default to R, but they never clash. For any ridden gun only one of the two
     * contexts is active, and conflicts only reports a clash with itself, IN_GAME or UNIVERSAL.
     */
    private static final KeyMapping INVENTORY = new KeyMapping(
            "key.aw_addon.vehicle_inventory",
            VehicleKeyContext.AA_GUN,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.aw_addon");
    private static final KeyMapping TURRET_LEFT = turretKey("turret_left", GLFW.GLFW_KEY_Z);
    private static final KeyMapping TURRET_RIGHT = turretKey("turret_right", GLFW.GLFW_KEY_C);
    private static final KeyMapping GUN_UP = turretKey("gun_up", GLFW.GLFW_KEY_R);
    private static final KeyMapping GUN_DOWN = turretKey("gun_down", GLFW.GLFW_KEY_F);

    /**
     * Builds a turret key in the ARMORED_CAR context from a short name. For example, "turret_left"
     * becomes the translation key "key.aw_addon.turret_left" in the addon's key category.
     */
    private static KeyMapping turretKey(String name, int key) {
        return new KeyMapping(
                "key.aw_addon." + name,
                VehicleKeyContext.ARMORED_CAR,
                InputConstants.Type.KEYSYM,
                key,
                "key.categories.aw_addon");
    }

    /**
     * Conflict contexts that make the addon keys live only while a matching gun is ridden, so they
     * can share keys with other bindings.
     */
    private enum VehicleKeyContext implements IKeyConflictContext {
        AA_GUN,
        ARMORED_CAR;

        @Override
        public boolean isActive() {
            // Returns false when f_91080_ is non-null, f_91074_ is null, m_91302_ is false, the
            // ridden entity is not an AAMachineGunEntity, or it is a ShipHelmSeatVehicle. Past
            // that check, ARMORED_CAR is active only for an ArmoredCarEntity and AA_GUN for every
            // other gun, so for one ridden gun exactly one context holds.
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ != null
                    || minecraft.f_91074_ == null
                    || !minecraft.m_91302_()
                    || !(minecraft.f_91074_.m_20202_() instanceof AAMachineGunEntity gun)
                    || gun instanceof ShipHelmSeatVehicle) {
                return false;
            }
            return this == ARMORED_CAR
                    ? gun instanceof ArmoredCarEntity
                    : !(gun instanceof ArmoredCarEntity);
        }

        /**
         * Asymmetric by design of the checks: AA_GUN and ARMORED_CAR do not conflict with each
         * other, only with themselves and the two broad Forge contexts.
         */
        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return other == this
                    || other == KeyConflictContext.IN_GAME
                    || other == KeyConflictContext.UNIVERSAL;
        }
    }

    /**
     * These are the same five mappings onTick walks each tick. A key left out here would still be
     * polled but never appear in the controls list.
     */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(INVENTORY);
        event.register(TURRET_LEFT);
        event.register(TURRET_RIGHT);
        event.register(GUN_UP);
        event.register(GUN_DOWN);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The screen bindings go through enqueueWork because FML may run setup handlers off the
        // main thread.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(WorldWarContent.AA_MACHINE_GUN_MENU.get(),
                    (menu, inventory, title) -> new AAMachineGunScreen(menu, inventory, title));
            MenuScreens.m_96206_(WorldWarContent.HEADQUARTERS_MENU.get(),
                    (menu, inventory, title) -> new HeadquartersScreen(menu, inventory, title));
            MenuScreens.m_96206_(WorldWarContent.SHIP_HELM_MENU.get(),
                    (menu, inventory, title) -> new ShipHelmScreen(menu, inventory, title));
        });
    }

    /**
     * NoopRenderer is given to the helm mount, the helm seat and the flak cloud, so those entities
     * draw nothing. BomberRenderer serves four aircraft types, ShellRenderer serves three shell
     * types, and ArmySoldierRenderer serves two.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), AAMachineGunRenderer::new);
        event.registerEntityRenderer(WorldWarContent.FIXED_MACHINE_GUN_ENTITY.get(), FixedMachineGunRenderer::new);
        event.registerEntityRenderer(WorldWarContent.SMALL_TURRET_ENTITY.get(), SmallTurretRenderer::new);
        event.registerEntityRenderer(WorldWarContent.SHIP_HELM_MOUNT.get(), NoopRenderer::new);
        event.registerEntityRenderer(WorldWarContent.SHIP_HELM_SEAT_VEHICLE.get(), NoopRenderer::new);
        event.registerEntityRenderer(WorldWarContent.ARMORED_CAR_ENTITY.get(), ArmoredCarRenderer::new);
        event.registerEntityRenderer(WorldWarContent.HEAVY_TANK_ENTITY.get(), HeavyTankRenderer::new);
        event.registerEntityRenderer(WorldWarContent.TANK_SHELL.get(), ShellRenderer::new);
        event.registerEntityRenderer(WorldWarContent.BOMBER_ENTITY.get(), BomberRenderer::new);
        event.registerEntityRenderer(WorldWarContent.HEAVY_BOMBER_ENTITY.get(), BomberRenderer::new);
        event.registerEntityRenderer(WorldWarContent.FIGHTER_ENTITY.get(), BomberRenderer::new);
        event.registerEntityRenderer(WorldWarContent.TORPEDO_PLANE_ENTITY.get(), BomberRenderer::new);
        event.registerEntityRenderer(WorldWarContent.TORPEDO_PROJECTILE.get(), TorpedoRenderer::new);
        // Built with a lambda rather than a constructor reference because this renderer needs a
        // texture id and four more arguments beyond the context.
        event.registerEntityRenderer(WorldWarContent.AERIAL_BOMB_PROJECTILE.get(),
                context -> new SimpleProjectileRenderer<>(context,
                        WorldWarMod.id("textures/entity/vehicle/aerial_bomb_simple.png"),
                        0.32F, 0.32F, 0.62F, false));
        event.registerEntityRenderer(WorldWarContent.AA_CANNON_ENTITY.get(), AACannonRenderer::new);
        event.registerEntityRenderer(WorldWarContent.NAVAL_SECONDARY_TURRET_ENTITY.get(), SecondaryTurretRenderer::new);
        // Both heavy cannon types share one renderer class; the boolean is false for the single
        // type and true for the twin type.
        event.registerEntityRenderer(WorldWarContent.HEAVY_CANNON_SINGLE_ENTITY.get(),
                context -> new HeavyCannonRenderer<>(context, false));
        event.registerEntityRenderer(WorldWarContent.HEAVY_CANNON_TWIN_ENTITY.get(),
                context -> new HeavyCannonRenderer<>(context, true));
        event.registerEntityRenderer(WorldWarContent.LARGE_SHELL.get(), ShellRenderer::new);
        event.registerEntityRenderer(WorldWarContent.FLAK_SHELL.get(), ShellRenderer::new);
        event.registerEntityRenderer(WorldWarContent.FLAK_CLOUD.get(), NoopRenderer::new);
        event.registerEntityRenderer(WorldWarContent.TRACER_BULLET.get(), TracerBulletRenderer::new);
        event.registerEntityRenderer(WorldWarContent.ARMY_SOLDIER_ENTITY.get(), ArmySoldierRenderer::new);
        event.registerEntityRenderer(WorldWarContent.SHIP_CAPTAIN_ENTITY.get(), ArmySoldierRenderer::new);
    }

    /**
     * Registered on the FORGE bus, unlike the outer class, because tick and movement-input events
     * are game events rather than lifecycle events.
     */
    @Mod.EventBusSubscriber(modid = "aw_addon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Controls {
        /**
         * The tank seen on the previous tick, used to notice a switch to another tank. It is null
         * whenever a non-tank gun or nothing is ridden.
         */
        private static HeavyTankEntity firingTank;
        /**
         * When true, a tank will not fire even if the fire key is down. It clears only after a
         * tick where keys are active and the key is up.
         */
        private static boolean tankTriggerBlocked;
        /**
         * -1 means no helm seat or mount is ridden. The two axis fields hold the last values sent,
         * each in the range -1 to 1.
         */
        private static int helmSeatId = -1;
        private static int helmForward;
        private static int helmTurn;

        /**
         * Sends the driving keys for the various naval seat variants.
         */
        private static void sendHelmInput(Minecraft minecraft) {
            // Not riding a seat or mount: the stored state is reset once, guarded by helmSeatId,
            // and nothing is sent.
            if (minecraft.f_91074_ == null
                    || !(minecraft.f_91074_.m_20202_() instanceof ShipHelmSeatVehicle
                    || minecraft.f_91074_.m_20202_() instanceof ShipHelmMountEntity)) {
                if (helmSeatId != -1) {
                    helmSeatId = -1;
                    helmForward = 0;
                    helmTurn = 0;
                }
                return;
            }
            Entity seat = minecraft.f_91074_.m_20202_();
            // Keys count only with no f_91080_, m_91302_ true and m_91104_ false. Otherwise both
            // axes fall back to 0 and zeros are still sent.
            boolean keysActive = minecraft.f_91080_ == null && minecraft.m_91302_() && !minecraft.m_91104_();
            // Each axis is one key's state minus its opposite. Holding both gives 1 - 1 = 0,
            // holding one gives +1 or -1, and holding neither gives 0.
            int forward = keysActive
                    ? (minecraft.f_91066_.f_92085_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92087_.m_90857_() ? 1 : 0)
                    : 0;
            int turn = keysActive
                    ? (minecraft.f_91066_.f_92088_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92086_.m_90857_() ? 1 : 0)
                    : 0;
            helmSeatId = seat.m_19879_();
            helmForward = forward;
            helmTurn = turn;
            // Sent every tick while seated, even when the values have not changed since the
            // previous tick.
            WorldWarNetwork.sendHelmInput(seat.m_19879_(), forward, turn);
        }

        @SubscribeEvent
        public static void onTick(TickEvent.ClientTickEvent event) {
            // Only the END phase is handled; without this check the handler would run, and send
            // messages, twice per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            sendHelmInput(minecraft);
            // An inactive key is forced up and its queued clicks drained, so a press made while it
            // was inactive cannot fire later once its context turns active.
            for (KeyMapping key : new KeyMapping[]{INVENTORY, TURRET_LEFT, TURRET_RIGHT, GUN_UP, GUN_DOWN}) {
                if (!key.getKeyConflictContext().isActive()) {
                    key.m_7249_(false);
                    while (key.m_90859_()) {
                        // Clear stale clicks when a seat is exited or the window loses focus.
                    }
                }
            }
            // No usable gun: the trigger is blocked so the next tank waits for a release, and
            // INVENTORY clicks are thrown away.
            if (minecraft.f_91074_ == null
                    || !(minecraft.f_91074_.m_20202_() instanceof AAMachineGunEntity gun)
                    || gun instanceof ShipHelmSeatVehicle) {
                firingTank = null;
                tankTriggerBlocked = true;
                while (INVENTORY.m_90859_()) {
                    // Drain the click counter while no AA gun is ridden.
                }
                return;
            }

            boolean keysActive = minecraft.f_91080_ == null
                    && minecraft.m_91302_()
                    && !minecraft.m_91104_();
            boolean vanillaFire = keysActive && minecraft.f_91066_.f_92089_.m_90857_();

            // Tanks only fire once the trigger has been released after switching tanks or losing focus.
            boolean fire = vanillaFire;
            // Trace: the player mounts tank A with f_92089_ held. firingTank differs from A, so
            // the trigger is blocked. The key is still down, so it is not unblocked, and fire is
            // false. The next tick is the same. After a tick with the key up the block clears, and
            // the next press fires. Losing keysActive re-blocks it the same way.
            if (gun instanceof HeavyTankEntity tank) {
                if (firingTank != tank || !keysActive) {
                    tankTriggerBlocked = true;
                }
                firingTank = tank;
                if (keysActive && !minecraft.f_91066_.f_92089_.m_90857_()) {
                    tankTriggerBlocked = false;
                }
                fire = vanillaFire && !tankTriggerBlocked;
            } else {
                firingTank = null;
                tankTriggerBlocked = true;
            }

            // One axis serves two roles: it is sent as vertical while isFlying is true and as
            // forward while it is false, and the other slot gets 0.
            if (gun instanceof BomberEntity bomber) {
                boolean flying = bomber.isFlying();
                int axis = keysActive
                        ? (minecraft.f_91066_.f_92085_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92087_.m_90857_() ? 1 : 0)
                        : 0;
                int forward = flying ? 0 : axis;
                int turn = keysActive
                        ? (minecraft.f_91066_.f_92088_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92086_.m_90857_() ? 1 : 0)
                        : 0;
                int vertical = flying ? axis : 0;
                WorldWarNetwork.sendFlightInput(bomber.m_19879_(), forward, turn, vertical, fire);
                while (INVENTORY.m_90859_()) {
                    // Inventory key presses are discarded while flying a bomber.
                }
                return;
            }

            // The car sends four axes. Turret turn and pitch come from the addon keys, which are
            // only down here because the ARMORED_CAR context is active.
            if (gun instanceof ArmoredCarEntity car) {
                int forward = keysActive
                        ? (minecraft.f_91066_.f_92085_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92087_.m_90857_() ? 1 : 0)
                        : 0;
                int turn = keysActive
                        ? (minecraft.f_91066_.f_92088_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92086_.m_90857_() ? 1 : 0)
                        : 0;
                int turretTurn = keysActive
                        ? (TURRET_RIGHT.m_90857_() ? 1 : 0) - (TURRET_LEFT.m_90857_() ? 1 : 0)
                        : 0;
                int pitch = keysActive
                        ? (GUN_UP.m_90857_() ? 1 : 0) - (GUN_DOWN.m_90857_() ? 1 : 0)
                        : 0;
                WorldWarNetwork.sendDriveInput(car.m_19879_(), forward, turn, turretTurn, pitch, fire);
                while (INVENTORY.m_90859_()) {
                    // Inventory key presses are discarded while driving an armored car.
                }
                return;
            }

            // On the remaining guns the two key pairs used for driving elsewhere aim the gun: the
            // f_92088_/f_92086_ pair gives yaw and the f_92085_/f_92087_ pair gives pitch.
            int yaw = keysActive
                    ? (minecraft.f_91066_.f_92088_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92086_.m_90857_() ? 1 : 0)
                    : 0;
            int pitch = keysActive
                    ? (minecraft.f_91066_.f_92085_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92087_.m_90857_() ? 1 : 0)
                    : 0;
            // This path sends the raw key state rather than fire, so the tank trigger block does
            // not apply to it.
            WorldWarNetwork.sendInput(gun.m_19879_(), yaw, pitch, keysActive && minecraft.f_91066_.f_92089_.m_90857_());

            // Each queued click produces one openInventory message while keys are active; clicks
            // made otherwise are consumed with no message.
            while (INVENTORY.m_90859_()) {
                if (keysActive) {
                    WorldWarNetwork.openInventory(gun.m_19879_());
                }
            }
        }

        @SubscribeEvent
        public static void onMovementInput(MovementInputUpdateEvent event) {
            // For any ridden AAMachineGunEntity these input fields are cleared. onTick reads the
            // key mappings directly rather than this input object, so vehicle control is
            // unaffected.
            if (event.getEntity().m_20202_() instanceof AAMachineGunEntity) {
                event.getInput().f_108572_ = false;
                event.getInput().f_108567_ = 0;
                event.getInput().f_108566_ = 0;
            }
        }
    }

    /**
     * Only the static handlers are used, so instances are prevented.
     */
    private WorldWarClient() {
    }
}
