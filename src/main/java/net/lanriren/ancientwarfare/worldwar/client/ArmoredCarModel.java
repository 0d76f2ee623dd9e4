/*
 * Poses the armored car's GeckoLib model from entity state each frame. It resets every bone to
 * rest, then aims the turret and gun, spins all four wheels, steers the two front steering bones,
 * and adds a brief gun recoil after a shot. Angles are given in degrees to the two private
 * helpers, which look up a bone by name, skip it if the model lacks it, and set the rotation in
 * radians.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class ArmoredCarModel extends GeoModel<ArmoredCarEntity> {
    private static final ResourceLocation MODEL = WorldWarMod.id("geo/entity/vehicle/armored_car.geo.json");
    private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/armored_car.png");
    private static final ResourceLocation ANIMATION = WorldWarMod.id("animations/entity/vehicle/armored_car.animation.json");
    /**
     * All four wheels get the same rolling angle, and only the front pair is steered.
     */
    private static final String[] WHEELS = {"wheel_fl", "wheel_fr", "wheel_rl", "wheel_rr"};
    private static final String[] STEERING_BONES = {"steer_fl", "steer_fr"};

    @Override
    public ResourceLocation getModelResource(ArmoredCarEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ArmoredCarEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ArmoredCarEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void handleAnimations(ArmoredCarEntity animatable, long instanceId,
                                 AnimationState<ArmoredCarEntity> animationState) {
        super.handleAnimations(animatable, instanceId, animationState);

        // The reset ensures the recoil bone returns to rest once its one-tick window has passed,
        // because the later returns leave it untouched.
        for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
            BoneSnapshot initialSnapshot = bone.getInitialSnapshot();
            bone.updateRotation(initialSnapshot.getRotX(), initialSnapshot.getRotY(), initialSnapshot.getRotZ());
            bone.updatePosition(initialSnapshot.getOffsetX(), initialSnapshot.getOffsetY(), initialSnapshot.getOffsetZ());
            bone.updateScale(initialSnapshot.getScaleX(), initialSnapshot.getScaleY(), initialSnapshot.getScaleZ());
            bone.setHidden(false);
            bone.setChildrenHidden(false);
        }

        float partialTick = animationState.getPartialTick();
        setRotationY("turret_yaw", -animatable.getRenderTurretYaw(partialTick));
        // The elevation is bounded through m_14036_ by the entity's MIN_ELEVATION and
        // MAX_ELEVATION. Unlike the anti-aircraft guns, it may go below 0.
        setRotationX("gun_pitch", Mth.m_14036_(animatable.getRenderElevation(partialTick),
                ArmoredCarEntity.MIN_ELEVATION, ArmoredCarEntity.MAX_ELEVATION));

        float wheelRotation = animatable.getRenderWheelRotation(partialTick);
        for (String wheel : WHEELS) {
            // Negated so the model's X rotation direction matches the entity's wheel rotation
            // value.
            setRotationX(wheel, -wheelRotation);
        }

        float steeringAngle = animatable.getRenderSteeringAngle(partialTick);
        for (String wheel : STEERING_BONES) {
            // The steering bones turn on Y, opposite in sign to the entity's steering angle.
            setRotationY(wheel, -steeringAngle);
        }

        CoreGeoBone gunRecoil = getAnimationProcessor().getBone("gun_recoil");
        // No recoil without the bone or before the first shot, where the sequence is 0.
        if (gunRecoil == null || animatable.getShotSequence() == 0) {
            return;
        }

        // Ticks since the last client-side shot plus the partial tick.
        float timeSinceShot = animatable.f_19797_ - animatable.getLastClientShotTick() + partialTick;
        if (timeSinceShot < 0.0F || timeSinceShot >= 1.0F) {
            return;
        }

        float stroke;
        // The stroke rises to 1 over the first 0.2 ticks and decays to 0 at 1 tick. At 0.6 ticks
        // the stroke is 0.5, which gives an offset of 0.11.
        if (timeSinceShot < 0.2F) {
            stroke = timeSinceShot / 0.2F;
        } else {
            stroke = (1.0F - timeSinceShot) / 0.8F;
        }
        gunRecoil.setPosZ(0.22F * stroke);
    }

    private void setRotationX(String boneName, float degrees) {
        CoreGeoBone bone = getAnimationProcessor().getBone(boneName);
        if (bone != null) {
            // 0.017453292 converts degrees to radians.
            bone.setRotX(degrees * 0.017453292F);
        }
    }

    private void setRotationY(String boneName, float degrees) {
        CoreGeoBone bone = getAnimationProcessor().getBone(boneName);
        if (bone != null) {
            bone.setRotY(degrees * 0.017453292F);
        }
    }
}
