/*
 * A GeckoLib GeoModel for FixedMachineGunEntity that returns fixed model, texture and animation
 * resources and poses three bones from entity state. handleAnimations first runs the standard pass
 * and then resets every registered bone to its initial snapshot. Only after that does it apply
 * turret yaw, bounded elevation and a short recoil push, so nothing set by keyframes or earlier
 * frames carries over.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.FixedMachineGunEntity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class FixedMachineGunModel extends GeoModel<FixedMachineGunEntity> {

	private static final ResourceLocation MODEL = WorldWarMod.id("geo/entity/vehicle/fixed_machine_gun.geo.json");
	private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/fixed_machine_gun.png");
	private static final ResourceLocation ANIMATION = WorldWarMod.id("animations/entity/vehicle/fixed_machine_gun.animation.json");
	/**
	 * Peak offset along Z, reached 0.2 ticks after a shot.
	 */
	private static final float RECOIL_PIXELS = 0.9F;

	@Override
	public ResourceLocation getModelResource(FixedMachineGunEntity entity) {
		return MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(FixedMachineGunEntity entity) {
		return TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(FixedMachineGunEntity entity) {
		return ANIMATION;
	}

	@Override
	public void handleAnimations(FixedMachineGunEntity entity, long instanceId, AnimationState<FixedMachineGunEntity> animationState) {
		super.handleAnimations(entity, instanceId, animationState);
		// Discards whatever super.handleAnimations set, so the bone pose depends only on the code
		// below.
		for (CoreGeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
			BoneSnapshot initialSnapshot = bone.getInitialSnapshot();
			bone.updateRotation(initialSnapshot.getRotX(), initialSnapshot.getRotY(), initialSnapshot.getRotZ());
			bone.updatePosition(initialSnapshot.getOffsetX(), initialSnapshot.getOffsetY(), initialSnapshot.getOffsetZ());
			bone.updateScale(initialSnapshot.getScaleX(), initialSnapshot.getScaleY(), initialSnapshot.getScaleZ());
			bone.setHidden(false);
			bone.setChildrenHidden(false);
		}

		float partialTick = animationState.getPartialTick();
		float yaw = entity.getRenderTurretYaw(partialTick);
		float elevation = Mth.m_14036_(entity.getRenderElevation(partialTick),
				FixedMachineGunEntity.MIN_ELEVATION, FixedMachineGunEntity.MAX_ELEVATION);

		CoreGeoBone yawMount = this.getAnimationProcessor().getBone("yaw_mount");
		if (yawMount != null) {
			// Converts degrees to radians, with the yaw negated.
			yawMount.setRotY(-yaw * 0.017453292F);
		}

		CoreGeoBone gunPitch = this.getAnimationProcessor().getBone("gun_pitch");
		if (gunPitch != null) {
			gunPitch.setRotX(elevation * 0.017453292F);
		}

		CoreGeoBone gunRecoil = this.getAnimationProcessor().getBone("gun_recoil");
		// Skips recoil when getShotSequence is 0, and outside the first tick after
		// getLastClientShotTick.
		if (gunRecoil != null && entity.getShotSequence() != 0) {
			float shotElapsed = entity.f_19797_ - entity.getLastClientShotTick() + partialTick;
			if (shotElapsed >= 0.0F && shotElapsed < 1.0F) {
				// A triangle pulse over one tick that rises to 1 at 0.2 and falls back to 0 at
				// 1.0. For example, an elapsed time of 0.6 gives 0.4 / 0.8 = 0.5, an offset of
				// 0.45.
				float recoil = shotElapsed < 0.20F ? shotElapsed / 0.20F : (1.0F - shotElapsed) / 0.80F;
				gunRecoil.setPosZ(RECOIL_PIXELS * recoil);
			}
		}
	}
}
