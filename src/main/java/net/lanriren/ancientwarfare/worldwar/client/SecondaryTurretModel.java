/*
 * Drives a naval secondary turret's bones each frame after GeckoLib's keyframe pass. Every bone is
 * first reset to its initial snapshot, then turret yaw and gun elevation are set from the entity's
 * interpolated state. For 10 ticks after a shot, the barrel bone recoils along Z and the breech
 * block bone slides open and shut along Y. Bones the loaded model lacks are skipped.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.SecondaryTurretEntity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class SecondaryTurretModel extends GeoModel<SecondaryTurretEntity>
{
	private static final ResourceLocation MODEL = WorldWarMod.id("geo/entity/vehicle/naval_secondary_turret.geo.json");
	private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/naval_secondary_turret.png");
	private static final ResourceLocation ANIMATION = WorldWarMod.id("animations/entity/vehicle/naval_secondary_turret.animation.json");

	@Override
	public ResourceLocation getModelResource(SecondaryTurretEntity object)
	{
		return MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(SecondaryTurretEntity object)
	{
		return TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(SecondaryTurretEntity animatable)
	{
		return ANIMATION;
	}

	@Override
	public void handleAnimations(SecondaryTurretEntity entity, long instanceId,
		AnimationState<SecondaryTurretEntity> animationState)
	{
		super.handleAnimations(entity, instanceId, animationState);
		// The reset is what returns barrel and breech to rest once the shot window has passed,
		// since nothing sets them after that.
		for (CoreGeoBone bone : this.getAnimationProcessor().getRegisteredBones())
		{
			BoneSnapshot snapshot = bone.getInitialSnapshot();
			bone.updateRotation(snapshot.getRotX(), snapshot.getRotY(), snapshot.getRotZ());
			bone.updatePosition(snapshot.getOffsetX(), snapshot.getOffsetY(), snapshot.getOffsetZ());
			bone.updateScale(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());
			bone.setHidden(false);
			bone.setChildrenHidden(false);
		}

		final float partialTick = animationState.getPartialTick();
		final CoreGeoBone turret = this.getAnimationProcessor().getBone("turret_yaw");
		if (turret != null)
		{
			turret.setRotY(-entity.getRenderTurretYaw(partialTick) * ((float) Math.PI / 180.0F));
		}

		final CoreGeoBone gun = this.getAnimationProcessor().getBone("gun_pitch");
		if (gun != null)
		{
			// Elevation goes through Mth.m_14036_ with bounds 0 and 75 before the degree-to-radian
			// conversion.
			gun.setRotX(Mth.m_14036_(entity.getRenderElevation(partialTick), 0.0F, 75.0F) * ((float) Math.PI / 180.0F));
		}

		if (entity.getShotSequence() == 0)
		{
			return;
		}
		final float shotAge = entity.f_19797_ - entity.getLastClientShotTick()
				+ partialTick;
		if (shotAge < 0.0F || shotAge >= 10.0F)
		{
			return;
		}

		final float recoil;
		// Recoil rises linearly to 1.6 over the first tick, so 0.5 ticks gives 0.8; the later
		// phases pass fractions to Mth.m_14179_ with end values 1.6 to 0.9 and then 0.9 to 0, the
		// last fraction (shotAge - 3.5) / 4.75 reaching 1 at 8.25 ticks.
		if (shotAge < 1.0F)
		{
			recoil = 1.6F * shotAge;
		}
		else if (shotAge < 3.5F)
		{
			recoil = Mth.m_14179_((shotAge - 1.0F) / 2.5F, 1.6F, 0.9F);
		}
		else
		{
			recoil = Mth.m_14179_(Mth.m_14036_((shotAge - 3.5F) / 4.75F, 0.0F, 1.0F), 0.9F, 0.0F);
		}
		final CoreGeoBone barrel = this.getAnimationProcessor().getBone("barrel_recoil");
		if (barrel != null)
		{
			barrel.setPosZ(recoil);
		}

		final CoreGeoBone breech = this.getAnimationProcessor().getBone("breech_block");
		if (breech != null)
		{
			// Before 3 ticks the opening fraction is (shotAge - 1.5) / 1.5, which is 0.5 at 2.25;
			// from 3 ticks the closing term (shotAge - 6.5) / 2.7 starts growing at 6.5 and
			// reaches 1 at 9.2, inside the 10-tick window.
			final float open = shotAge < 3.0F
					? Mth.m_14036_((shotAge - 1.5F) / 1.5F, 0.0F, 1.0F)
					: 1.0F - Mth.m_14036_((shotAge - 6.5F) / 2.7F, 0.0F, 1.0F);
			// Slide the breech block by its open fraction.
			breech.setPosY(-2.6F * open);
		}
	}
}
