/*
 * Drives the small turret's GeckoLib bones from entity state after the base animation pass has
 * run. handleAnimations puts every registered bone back to its initial snapshot, aims the
 * turret_yaw and gun_pitch bones from interpolated entity angles, and then, for 17 ticks after the
 * last client shot, plays a scripted recoil on barrel_recoil and an open and close on
 * breech_block. Each bone lookup can return null, and a missing bone is skipped while the rest
 * still animate.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.SmallTurretEntity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class SmallTurretModel extends GeoModel<SmallTurretEntity> {
    private static final ResourceLocation MODEL = WorldWarMod.id("geo/entity/vehicle/small_turret.geo.json");
    private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/small_turret.png");
    private static final ResourceLocation ANIMATION = WorldWarMod.id("animations/entity/vehicle/small_turret.animation.json");
    private static final float FIRE_CYCLE_TICKS = 17.0F;

    @Override
    public ResourceLocation getModelResource(SmallTurretEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SmallTurretEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SmallTurretEntity entity) {
        return ANIMATION;
    }

    @Override
    public void handleAnimations(
            SmallTurretEntity entity,
            long instanceId,
            AnimationState<SmallTurretEntity> state) {
        super.handleAnimations(entity, instanceId, state);
        // Reset every bone to its initial snapshot before applying the scripted
        // turret, gun and firing transforms below.
        for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
            BoneSnapshot initial = bone.getInitialSnapshot();
            bone.updateRotation(initial.getRotX(), initial.getRotY(), initial.getRotZ());
            bone.updatePosition(
                    initial.getOffsetX(),
                    initial.getOffsetY(),
                    initial.getOffsetZ());
            bone.updateScale(initial.getScaleX(), initial.getScaleY(), initial.getScaleZ());
            bone.setHidden(false);
            bone.setChildrenHidden(false);
        }
        float partialTick = state.getPartialTick();
        CoreGeoBone turret = getAnimationProcessor().getBone("turret_yaw");
        if (turret != null) {
            // Degrees become radians through the factor 0.017453292, which is pi over 180; the yaw
            // is negated before conversion.
            turret.setRotY(-entity.getRenderTurretYaw(partialTick) * 0.017453292F);
        }
        CoreGeoBone gun = getAnimationProcessor().getBone("gun_pitch");
        if (gun != null) {
            // Elevation is clamped to MIN_ELEVATION..MAX_ELEVATION before conversion, so the gun
            // is never drawn outside that range even if the entity reports more.
            gun.setRotX(Mth.m_14036_(entity.getRenderElevation(partialTick),
                    SmallTurretEntity.MIN_ELEVATION, SmallTurretEntity.MAX_ELEVATION)
                    * 0.017453292F);
        }
        // With a shot sequence of 0 no firing motion is drawn and only the aiming above applies.
        if (entity.getShotSequence() == 0) {
            return;
        }
        // Age counts ticks since the last client shot plus the frame fraction; a shot at tick 100
        // drawn at tick 104 with partialTick 0.5 gives 4.5, so phase is about 0.265. A negative
        // age, or one of 17 or more, leaves the bones in their reset pose.
        float shotAge = entity.f_19797_ - entity.getLastClientShotTick() + partialTick;
        if (shotAge < 0.0F || shotAge >= FIRE_CYCLE_TICKS) {
            return;
        }
        float phase = shotAge / FIRE_CYCLE_TICKS;
        CoreGeoBone barrel = getAnimationProcessor().getBone("barrel_recoil");
        if (barrel != null) {
            final float recoil;
            // Recoil rises linearly to 1.6 by phase 0.10, eases back toward 0.9 by 0.35, then
            // returns to 0 by phase 0.825 and stays there; at phase 0.265 it is about 1.14.
            if (phase < 0.10F) {
                recoil = 1.6F * (phase / 0.10F);
            } else if (phase < 0.35F) {
                recoil = Mth.m_14179_((phase - 0.10F) / 0.25F, 1.6F, 0.9F);
            } else {
                recoil = Mth.m_14179_(Mth.m_14036_((phase - 0.35F) / 0.475F, 0.0F, 1.0F), 0.9F, 0.0F);
            }
            barrel.setPosZ(recoil);
        }
        CoreGeoBone breech = getAnimationProcessor().getBone("breech_block");
        if (breech != null) {
            final float open;
            // The breech stays shut until phase 0.15, is fully open at 0.30, holds until 0.65 and
            // is closed again by 0.92; at phase 0.265 open is about 0.77, so the bone sits about
            // 2.0 lower.
            if (phase < 0.30F) {
                open = Mth.m_14036_((phase - 0.15F) / 0.15F, 0.0F, 1.0F);
            } else {
                open = 1.0F - Mth.m_14036_((phase - 0.65F) / 0.27F, 0.0F, 1.0F);
            }
            breech.setPosY(-2.6F * open);
        }
    }
}
