/*
 * Renders frames and reads GeckoLib bones to check that vehicle models are posed from entity
 * state. It covers turret yaw and gun elevation on the AA gun, wheel turn and steering on a driven
 * armoured car, and the gun's recoil slide after one shot. Tests set entities up on the server,
 * tick until the client copies catch up, render a frame, then look up bones by name through the
 * type's renderer. cleanUp resets the client, including the camera type.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

class VehicleModelTest {
    /**
     * Degrees to radians, about pi / 180; bone rotations are compared in radians.
     */
    private static final float RAD = 0.017453292F;

    @AfterEach
    void cleanUp() {
        TestClient.reset();
    }

    private static CoreGeoBone bone(Object renderer, String name) {
        // The cast means only types drawn by a GeoEntityRenderer can be passed in.
        return ((GeoEntityRenderer<?>) renderer).getGeoModel().getAnimationProcessor().getBone(name);
    }

    @Test
    void aFramePosesTurretGunWheelAndSteeringBonesFromTheEntity() {
        Minecraft mc = TestClient.mc();
        AAMachineGunEntity gun = TestClient.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), 4.5, 0, -4.5, 0.0F);
        gun.setTurretYaw(40.0F);
        gun.setElevation(25.0F);
        TestClient.tick(2);
        TestClient.frame();
        Object gunRenderer = mc.m_91290_().rendererFor(WorldWarContent.AA_MACHINE_GUN_ENTITY.get());
        // Turret yaw 40 turns the turret_yaw bone to -40 degrees, in radians, around Y with the
        // sign flipped; elevation 25 turns gun_pitch to +25 around X.
        assertEquals(-40.0F * RAD, bone(gunRenderer, "turret_yaw").getRotY(), 1.0E-4F);
        assertEquals(25.0F * RAD, bone(gunRenderer, "gun_pitch").getRotX(), 1.0E-4F);

        ArmoredCarEntity car = TestClient.spawn(WorldWarContent.ARMORED_CAR_ENTITY.get(), -6.5, 0, 0.5, 0.0F);
        car.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        // Holding these two keys for 8 ticks gives the car nonzero wheel and steering values,
        // which are checked below.
        mc.f_91066_.f_92085_.m_7249_(true);
        mc.f_91066_.f_92088_.m_7249_(true);
        TestClient.tick(8);
        GeoEntityRenderer<?> carRenderer = (GeoEntityRenderer<?>) mc.m_91290_().rendererFor(WorldWarContent.ARMORED_CAR_ENTITY.get());
        ArmoredCarEntity copy = TestClient.copyOf(car);
        TestClient.frame();
        // From inside in first person the renderer's animatable is not the car copy, so the car
        // was not posed; the third-person frame below does pose it.
        assertNotSame(copy, carRenderer.getAnimatable(), "from inside in first person the car is not drawn or posed");

        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        TestClient.frame();
        assertSame(copy, carRenderer.getAnimatable());
        assertNotEquals(0.0F, copy.getRenderWheelRotation(1.0F), "driving turned the wheels");
        // The wheel and steering bones take the render values negated and converted to radians.
        assertEquals(-copy.getRenderWheelRotation(1.0F) * RAD, bone(carRenderer, "wheel_rr").getRotX(), 1.0E-4F);
        assertEquals(-copy.getRenderSteeringAngle(1.0F) * RAD, bone(carRenderer, "steer_fl").getRotY(), 1.0E-4F);
        assertTrue(copy.getRenderSteeringAngle(1.0F) != 0.0F, "the turn key steers the front wheels");
    }

    @Test
    void recoilShowsOnlyWithinTheTickAfterAShot() {
        Minecraft mc = TestClient.mc();
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        AAMachineGunEntity gun = TestClient.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), 4.5, 0, -4.5, 0.0F);
        gun.m_6836_(0, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get()));
        gun.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        TestClient.tick(1);
        int shots = gun.getShotSequence();
        // Holding fire for a single tick shoots one round, which the shot sequence counter
        // confirms.
        mc.f_91066_.f_92089_.m_7249_(true);
        TestClient.tick(1);
        mc.f_91066_.f_92089_.m_7249_(false);
        assertEquals(shots + 1, gun.getShotSequence(), "one round fired");
        // An extra client tick brings the new shot to the client copy before any frame is
        // rendered.
        mc.m_91398_();
        Object renderer = mc.m_91290_().rendererFor(WorldWarContent.AA_MACHINE_GUN_ENTITY.get());
        TestClient.frame(0.1F);
        // Partial ticks 0.1 and 0.6 both give an offset of 0.325, half the stroke as the messages
        // say, once on the way out and once on the way back.
        assertEquals(0.325F, bone(renderer, "gun_recoil").getPosZ(), 1.0E-4F, "half the stroke 0.1 tick after the shot");
        TestClient.frame(0.6F);
        assertEquals(0.325F, bone(renderer, "gun_recoil").getPosZ(), 1.0E-4F, "and again on the way back at 0.6");
        TestClient.tick(1);
        TestClient.frame(0.1F);
        // After one more tick the offset is 0, so recoil shows only within the tick after the
        // shot.
        assertEquals(0.0F, bone(renderer, "gun_recoil").getPosZ(), 1.0E-4F, "back at rest a tick later");
    }
}
