/*
 * Checks the mod's client setup after boot and how held keys turn into vehicle input. The first
 * test reads the key mappings, the menu screens and a renderer for each mod entity type. The other
 * tests spawn vehicles and board them, hold keys through the options or the keyboard handler, and
 * tick client and server so the server entities respond. cleanUp resets keys, screen, player and
 * entities between tests.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyTankEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class WorldWarClientTest {
    @AfterEach
    void cleanUp() {
        TestClient.reset();
    }

    @Test
    void clientStartRegistersKeysScreensAndARendererForEveryEntityType() {
        Minecraft mc = TestClient.mc();
        // Each key mapping in the options is mapped to a string, and the five mod keys must be
        // among those strings.
        Set<String> keys = Arrays.stream(mc.f_91066_.f_92059_).map(KeyMapping::m_90860_).collect(Collectors.toSet());
        assertTrue(keys.containsAll(Set.of("key.aw_addon.vehicle_inventory", "key.aw_addon.turret_left",
                "key.aw_addon.turret_right", "key.aw_addon.gun_up", "key.aw_addon.gun_down")), keys.toString());
        assertTrue(MenuScreens.isRegistered(WorldWarContent.AA_MACHINE_GUN_MENU.get()));
        assertTrue(MenuScreens.isRegistered(WorldWarContent.HEADQUARTERS_MENU.get()));
        assertTrue(MenuScreens.isRegistered(WorldWarContent.SHIP_HELM_MENU.get()));
        int modTypes = 0;
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            // Only types in the mod's namespace count, minus those whose path starts with
            // targeting_test, and each counted type must have a renderer.
            if (!id.m_135827_().equals(WorldWarMod.MOD_ID) || id.m_135815_().startsWith("targeting_test")) continue;
            modTypes++;
            assertNotNull(mc.m_91290_().rendererFor(type), "no renderer for " + id);
        }
        // Exactly 24 types are counted, so this number must change whenever a mod entity type is
        // added or removed.
        assertEquals(24, modTypes);
        // The flak cloud draws through NoopRenderer, and the torpedo plane reuses BomberRenderer.
        assertInstanceOf(NoopRenderer.class, mc.m_91290_().rendererFor(WorldWarContent.FLAK_CLOUD.get()));
        assertInstanceOf(BomberRenderer.class, mc.m_91290_().rendererFor(WorldWarContent.TORPEDO_PLANE_ENTITY.get()));
    }

    @Test
    void heldKeysBecomeGunAndDriveInputEachTick() {
        Minecraft mc = TestClient.mc();
        AAMachineGunEntity gun = TestClient.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), 3.5, 0, 0.5, 0.0F);
        gun.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        TestClient.tick(1);
        // The rider's vehicle is the gun's client copy, so the mounting has reached the client.
        assertSame(TestClient.copyOf(gun), mc.f_91074_.m_20202_());
        float yaw = gun.getTurretYaw();
        // Holding the right key for 3 ticks must raise the server gun's turret yaw.
        mc.f_91066_.f_92088_.m_7249_(true);
        TestClient.tick(3);
        assertTrue(gun.getTurretYaw() > yaw, "right key turns the gun: " + yaw + " -> " + gun.getTurretYaw());
        mc.f_91066_.f_92088_.m_7249_(false);

        TestStart.player().m_8127_();
        ArmoredCarEntity car = TestClient.spawn(WorldWarContent.ARMORED_CAR_ENTITY.get(), -6.5, 0, 0.5, 0.0F);
        car.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        TestClient.tick(1);
        assertSame(TestClient.copyOf(car), mc.f_91074_.m_20202_());
        // Holding forward for 10 ticks must move the car more than 0.1 toward +z from where it
        // started.
        double z = car.m_20189_();
        mc.f_91066_.f_92085_.m_7249_(true);
        TestClient.tick(10);
        assertTrue(car.m_20189_() > z + 0.1, "forward key drives the car (yaw 0 faces +z): " + z + " -> " + car.m_20189_());
    }

    @Test
    void inactiveKeysSendStoppedInputAndTankFireNeedsAFreshPress() {
        Minecraft mc = TestClient.mc();
        AAMachineGunEntity gun = TestClient.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), 3.5, 0, 0.5, 0.0F);
        gun.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        TestClient.tick(1);
        mc.f_91066_.f_92088_.m_7249_(true);
        // With the window marked unfocused, the held right key sends zero input, so the yaw stays
        // within 1e-4.
        mc.m_7440_(false);
        float yaw = gun.getTurretYaw();
        TestClient.tick(3);
        assertEquals(yaw, gun.getTurretYaw(), 1.0E-4F, "an unfocused window sends zero input");
        mc.m_7440_(true);
        mc.f_91066_.f_92088_.m_7249_(false);
        TestStart.player().m_8127_();

        HeavyTankEntity tank = TestClient.spawn(WorldWarContent.HEAVY_TANK_ENTITY.get(), -8.5, 0, 0.5, 0.0F);
        // Five shells in slot 0; the stack count serves as the shot counter in this test.
        tank.m_6836_(0, new ItemStack(WorldWarContent.ARTILLERY_SHELL.get(), 5));
        // Fire is already held when the player boards, and 5 ticks later no shell is used, so a
        // press from before boarding does not shoot.
        mc.f_91066_.f_92089_.m_7249_(true);
        tank.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        TestClient.tick(5);
        assertEquals(5, tank.m_8020_(0).m_41613_(), "fire held while boarding does not shoot");
        mc.f_91066_.f_92089_.m_7249_(false);
        // One tick with fire released and then a new press uses exactly one shell, 5 down to 4
        // over 3 ticks, even though fire stays held.
        TestClient.tick(1);
        mc.f_91066_.f_92089_.m_7249_(true);
        TestClient.tick(3);
        assertEquals(4, tank.m_8020_(0).m_41613_(), "a fresh press fires one shell");
    }

    @Test
    void carTurretKeysAimItsGunAndForwardTaxisALandedBomber() {
        Minecraft mc = TestClient.mc();
        ArmoredCarEntity car = TestClient.spawn(WorldWarContent.ARMORED_CAR_ENTITY.get(), -6.5, 0, 0.5, 0.0F);
        car.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        TestClient.tick(1);
        float elevation = car.getElevation(), turret = car.getTurretYaw();
        // R and C go in as real key events through the keyboard handler with action 1. In the car,
        // R raises the gun and C turns the turret, and no screen opens, though R opens the AA
        // gun's screen in GunAndHelmScreenTest.
        mc.f_91068_.m_90893_(0L, GLFW.GLFW_KEY_R, 0, 1, 0);
        mc.f_91068_.m_90893_(0L, GLFW.GLFW_KEY_C, 0, 1, 0);
        TestClient.tick(3);
        assertTrue(car.getElevation() > elevation, "R raises the car's gun");
        assertTrue(car.getTurretYaw() > turret, "C turns the car's turret right");
        assertNull(mc.f_91080_, "R is no inventory key in the car");
        mc.f_91068_.m_90893_(0L, GLFW.GLFW_KEY_R, 0, 0, 0);
        mc.f_91068_.m_90893_(0L, GLFW.GLFW_KEY_C, 0, 0, 0);
        // Both keys are released first so they don't carry into the bomber part of the test.
        TestStart.player().m_8127_();

        // The bomber starts at y 0 and z -30.5; 20 ticks of forward must carry it past z -30.0
        // while it stays out of flight.
        BomberEntity bomber = TestClient.spawn(WorldWarContent.BOMBER_ENTITY.get(), 30.5, 0, -30.5, 0.0F);
        bomber.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        TestClient.tick(1);
        assertSame(TestClient.copyOf(bomber), mc.f_91074_.m_20202_());
        mc.f_91066_.f_92085_.m_7249_(true);
        TestClient.tick(20);
        assertTrue(bomber.m_20189_() > -30.0, "forward taxis a landed bomber: z " + bomber.m_20189_());
        assertTrue(!bomber.isFlying());
    }
}
