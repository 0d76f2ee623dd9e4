/*
 * Poses the anti-aircraft cannon's GeckoLib model from entity state each frame. After the base
 * animation pass, handleAnimations puts every bone back at rest, aims the turret and gun from the
 * entity's interpolated yaw and elevation, and then plays a recoil on the barrel and breech that
 * is computed in code for up to ten ticks after a shot.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.AACannonEntity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class AACannonModel extends GeoModel<AACannonEntity> {
    private static final ResourceLocation MODEL = WorldWarMod.id("geo/entity/vehicle/aa_cannon.geo.json");
    private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/aa_cannon.png");
    private static final ResourceLocation ANIMATION = WorldWarMod.id("animations/entity/vehicle/aa_cannon.animation.json");

    @Override
    public ResourceLocation getModelResource(AACannonEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(AACannonEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AACannonEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void handleAnimations(AACannonEntity animatable, long instanceId, AnimationState<AACannonEntity> animationState) {
        super.handleAnimations(animatable, instanceId, animationState);

        // Returns each registered bone to its initial snapshot and unhides it, so bones skipped by
        // the early returns below show at rest instead of keeping an offset from an earlier frame.
        for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
            BoneSnapshot initialSnapshot = bone.getInitialSnapshot();
            bone.updateRotation(initialSnapshot.getRotX(), initialSnapshot.getRotY(), initialSnapshot.getRotZ());
            bone.updatePosition(initialSnapshot.getOffsetX(), initialSnapshot.getOffsetY(), initialSnapshot.getOffsetZ());
            bone.updateScale(initialSnapshot.getScaleX(), initialSnapshot.getScaleY(), initialSnapshot.getScaleZ());
            bone.setHidden(false);
            bone.setChildrenHidden(false);
        }

        float partialTick = animationState.getPartialTick();
        CoreGeoBone turretYaw = getAnimationProcessor().getBone("turret_yaw");
        if (turretYaw != null) {
            // 0.017453292 converts degrees to radians, and the yaw is negated. A model without
            // this bone is left unaimed.
            turretYaw.setRotY(-animatable.getRenderTurretYaw(partialTick) * 0.017453292F);
        }

        CoreGeoBone gunPitch = getAnimationProcessor().getBone("gun_pitch");
        if (gunPitch != null) {
            // The elevation goes through m_14036_ with 0 and MAX_ELEVATION before it is converted.
            gunPitch.setRotX(Mth.m_14036_(animatable.getRenderElevation(partialTick), 0.0F,
                    AACannonEntity.MAX_ELEVATION) * 0.017453292F);
        }

        // A shot sequence of 0 means there is no shot to animate.
        if (animatable.getShotSequence() == 0) {
            return;
        }

        float timeSinceShot;
        // Ticks since the last client-side shot, with the partial tick added so the motion stays
        // smooth between ticks. The 10-tick window outlasts both the barrel's return at 8.25 ticks
        // and the breech closing at 9.2 ticks.
        timeSinceShot = animatable.f_19797_ - animatable.getLastClientShotTick() + partialTick;
        if (timeSinceShot < 0.0F || timeSinceShot >= 10.0F) {
            return;
        }

        float slide;
        // The barrel kicks back linearly to 1.6 within the first tick (0.5 ticks gives 0.8). It
        // then eases toward 0.9 while (t - 1) / 2.5 runs from 0 to 1 over ticks 1 to 3.5, and
        // heads to 0 as (t - 3.5) / 4.75 reaches 1 at 8.25 ticks.
        if (timeSinceShot < 1.0F) {
            slide = 1.6F * timeSinceShot;
        } else if (timeSinceShot < 3.5F) {
            slide = Mth.m_14179_((timeSinceShot - 1.0F) / 2.5F, 1.6F, 0.9F);
        } else {
            slide = Mth.m_14179_(Mth.m_14036_((timeSinceShot - 3.5F) / 4.75F, 0.0F, 1.0F), 0.9F, 0.0F);
        }

        CoreGeoBone barrelRecoil = getAnimationProcessor().getBone("barrel_recoil");
        if (barrelRecoil != null) {
            barrelRecoil.setPosZ(slide);
        }

        CoreGeoBone breechBlock = getAnimationProcessor().getBone("breech_block");
        if (breechBlock != null) {
            // The breech opens while (t - 1.5) / 1.5 goes from 0 at 1.5 ticks to 1 at 3 ticks. It
            // then stays open and closes over 6.5 to 9.2 ticks. For example, at 2.25 ticks the
            // progress is 0.5 and the block sits at -1.3.
            float openProgress = timeSinceShot < 3.0F
                    ? Mth.m_14036_((timeSinceShot - 1.5F) / 1.5F, 0.0F, 1.0F)
                    : 1.0F - Mth.m_14036_((timeSinceShot - 6.5F) / 2.7F, 0.0F, 1.0F);
            breechBlock.setPosY(-2.6F * openProgress);
        }
    }
}
