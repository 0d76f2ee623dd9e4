/*
 * Poses the anti-aircraft machine gun's GeckoLib model each frame. It resets every bone to rest,
 * turns the turret and gun bones to the entity's interpolated yaw and elevation, and adds a short
 * recoil kick to the gun_recoil bone within one tick of the latest shot. The resource locations
 * are constants, so every instance shares the same model, texture and animation files.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class AAMachineGunModel extends GeoModel<AAMachineGunEntity> {
    private static final ResourceLocation MODEL = WorldWarMod.id("geo/entity/vehicle/aa_machine_gun.geo.json");
    private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/aa_machine_gun.png");
    private static final ResourceLocation ANIMATION = WorldWarMod.id("animations/entity/vehicle/aa_machine_gun.animation.json");
    /**
     * The recoil displacement along Z at the peak of the stroke.
     */
    private static final float RECOIL_PIXELS = 0.65F;

    @Override
    public ResourceLocation getModelResource(AAMachineGunEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(AAMachineGunEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AAMachineGunEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void handleAnimations(AAMachineGunEntity animatable, long instanceId, AnimationState<AAMachineGunEntity> animationState) {
        super.handleAnimations(animatable, instanceId, animationState);

        // Resetting first means a frame that exits early leaves the recoil bone at rest rather
        // than at its last offset.
        for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
            BoneSnapshot initialSnapshot = bone.getInitialSnapshot();
            bone.updateRotation(initialSnapshot.getRotX(), initialSnapshot.getRotY(), initialSnapshot.getRotZ());
            bone.updatePosition(initialSnapshot.getOffsetX(), initialSnapshot.getOffsetY(), initialSnapshot.getOffsetZ());
            bone.updateScale(initialSnapshot.getScaleX(), initialSnapshot.getScaleY(), initialSnapshot.getScaleZ());
            bone.setHidden(false);
            bone.setChildrenHidden(false);
        }

        float partialTick = animationState.getPartialTick();
        float yaw = animatable.getRenderTurretYaw(partialTick);
        // The elevation is passed through m_14036_ with 0 and MAX_ELEVATION. Both angles are
        // negated or scaled by 0.017453292 to turn degrees into radians.
        float elevation = Mth.m_14036_(animatable.getRenderElevation(partialTick), 0.0F,
                AAMachineGunEntity.MAX_ELEVATION);

        CoreGeoBone turretYaw = getAnimationProcessor().getBone("turret_yaw");
        if (turretYaw != null) {
            turretYaw.setRotY(-yaw * 0.017453292F);
        }

        CoreGeoBone gunPitch = getAnimationProcessor().getBone("gun_pitch");
        if (gunPitch != null) {
            gunPitch.setRotX(elevation * 0.017453292F);
        }

        CoreGeoBone gunRecoil = getAnimationProcessor().getBone("gun_recoil");
        // A missing recoil bone or a shot sequence of 0 skips the recoil, and the aiming above
        // still applies.
        if (gunRecoil == null || animatable.getShotSequence() == 0) {
            return;
        }

        float timeSinceShot;
        // Ticks since the last client-side shot plus the partial tick. Only the first tick after
        // the shot animates.
        timeSinceShot = animatable.f_19797_ - animatable.getLastClientShotTick() + partialTick;
        if (timeSinceShot < 0.0F || timeSinceShot >= 1.0F) {
            return;
        }

        // The stroke rises linearly to 1 over the first 0.2 ticks, then falls back to 0 at 1 tick.
        // At 0.1 ticks it is 0.5, giving an offset of 0.325, and at 0.6 ticks it is again 0.5.
        float stroke = timeSinceShot < 0.2F ? timeSinceShot / 0.2F : (1.0F - timeSinceShot) / 0.8F;
        gunRecoil.setPosZ(RECOIL_PIXELS * stroke);
    }
}
