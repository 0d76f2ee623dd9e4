/*
 * Drives the client through boarding vehicles and rendering frames to check the view from inside.
 * In an armoured car the camera yaw is the hull yaw plus the player's free-look offset, and a
 * small turret's camera follows the turret yaw and gun elevation. Hands and crosshair are hidden
 * only inside an enclosed hull. Each test spawns on the server, boards with an interaction, ticks
 * through TestClient, then renders a frame and reads the camera or the Seen listener; cleanUp
 * resets the client afterwards.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.lanriren.ancientwarfare.worldwar.entity.SmallTurretEntity;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EnclosedVehicleViewTest {
    @AfterEach
    void cleanUp() {
        TestClient.reset();
    }

    @Test
    void firstPersonCameraFollowsTheHullPlusFreeLook() {
        Minecraft mc = TestClient.mc();
        Camera camera = mc.f_91063_.m_109153_();
        // The hull is spawned at yaw 90 so the entry check can tell a hull-aligned camera from the
        // yaw 0 that reset leaves.
        ArmoredCarEntity car = TestClient.spawn(WorldWarContent.ARMORED_CAR_ENTITY.get(), -6.5, 0, 6.5, 90.0F);
        car.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        // Two ticks let the server mount the player and bring the car's client copy over, and the
        // rider check compares against that copy.
        TestClient.tick(2);
        assertSame(TestClient.copyOf(car), mc.f_91074_.m_20202_());
        TestClient.frame();
        assertEquals(90.0F, camera.m_90590_(), 0.01F, "entering faces along the hull");
        assertEquals(90.0F, mc.f_91074_.m_146908_(), 0.01F);

        // Turning the player by 10 sets a 10-degree free-look offset, so the camera reads 90 + 10
        // = 100.
        mc.f_91074_.m_146922_(mc.f_91074_.m_146908_() + 10.0F);
        TestClient.frame();
        assertEquals(100.0F, camera.m_90590_(), 0.01F, "the mouse adds a free-look offset");

        // Turning the hull from 90 to 120 keeps the offset, giving 120 + 10 = 130; the camera
        // value goes through Mth before the comparison.
        car.m_146922_(120.0F);
        car.f_19859_ = 120.0F;
        TestClient.tick(3);
        TestClient.frame();
        assertEquals(130.0F, Mth.m_14177_(camera.m_90590_()), 0.01F, "the offset stays on the turned hull");

        // In third person the player's yaw of 5 is used as it is, with no hull yaw added.
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        mc.f_91074_.m_146922_(5.0F);
        TestClient.frame();
        assertEquals(5.0F, camera.m_90590_(), 0.01F, "third person keeps the player's own view");
    }

    @Test
    void smallTurretCameraTurnsWithItsTurretAndGun() {
        Minecraft mc = TestClient.mc();
        SmallTurretEntity turret = TestClient.spawn(WorldWarContent.SMALL_TURRET_ENTITY.get(), -6.5, 0, 6.5, 0.0F);
        // Turret yaw 60 and elevation 20 are set before boarding, and the camera reads them back
        // as yaw 60 and pitch -20; the sign flips because raising the gun looks up.
        turret.setTurretYaw(60.0F);
        turret.setElevation(20.0F);
        turret.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        TestClient.tick(2);
        TestClient.frame();
        assertEquals(60.0F, mc.f_91063_.m_109153_().m_90590_(), 0.01F, "the seat turns with the turret");
        assertEquals(-20.0F, mc.f_91063_.m_109153_().m_90589_(), 0.01F, "raising the gun looks up");
    }

    /** What the last frame's hand and crosshair events ended as, seen after every other listener. */
    public static final class Seen {
        /**
         * These Booleans stay null until their event fires, so assertEquals(false, ...) fails if a
         * frame produced no hand or crosshair event at all.
         */
        Boolean handHidden, crosshairHidden;

        /**
         * Lowest priority with receiveCanceled makes this listener run after the others and still
         * see events they cancelled, so it records the final outcome.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void hand(RenderHandEvent event) {
            handHidden = event.isCanceled();
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void overlay(RenderGuiOverlayEvent.Pre event) {
            // Only the crosshair overlay updates crosshairHidden; every other overlay event is
            // ignored.
            if (event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) crosshairHidden = event.isCanceled();
        }
    }

    @Test
    void handsAndCrosshairAreHiddenOnlyInsideTheHullInFirstPerson() {
        Minecraft mc = TestClient.mc();
        Seen seen = new Seen();
        // Unregistering in finally keeps the listener off the global bus for later tests, even
        // when an assertion fails.
        MinecraftForge.EVENT_BUS.register(seen);
        try {
            TestClient.frame();
            assertEquals(false, seen.handHidden);
            assertEquals(false, seen.crosshairHidden);
            AAMachineGunEntity gun = TestClient.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), 2.5, 0, 0.5, 0.0F);
            gun.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
            TestClient.tick(1);
            TestClient.frame();
            assertEquals(false, seen.handHidden, "an open gun is no enclosed vehicle");
            // The player leaves the gun before boarding the car, through the same call reset uses
            // to take the player off any vehicle.
            TestStart.player().m_8127_();
            ArmoredCarEntity car = TestClient.spawn(WorldWarContent.ARMORED_CAR_ENTITY.get(), -6.5, 0, 6.5, 0.0F);
            car.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
            TestClient.tick(1);
            TestClient.frame();
            assertEquals(true, seen.handHidden);
            assertEquals(true, seen.crosshairHidden, "the port's reticle replaces the crosshair");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(seen);
        }
    }
}
