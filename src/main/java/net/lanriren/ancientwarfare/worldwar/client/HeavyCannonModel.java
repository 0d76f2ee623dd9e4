/*
 * Drives a single- or twin-barrel cannon's bones each frame on top of GeckoLib's keyframe
 * animation. The constructor picks one of two resource sets from the twin flag. handleAnimations
 * resets every bone to its initial snapshot, then sets turret yaw, base yaw, gun pitch and, for a
 * short window after a shot, barrel recoil from the entity's interpolated state. The same flag
 * chooses which pitch and recoil bones are driven, and any named bone the loaded model lacks is
 * skipped.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyCannonBaseEntity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class HeavyCannonModel<T extends HeavyCannonBaseEntity> extends GeoModel<T>
{
	/**
	 * Length of the recoil window in ticks; once a shot is this old, the barrels stay at their
	 * reset pose.
	 */
	private static final int FIRE_CYCLE_TICKS = 14;

	private final boolean twin;
	private final ResourceLocation model;
	private final ResourceLocation texture;
	private final ResourceLocation animation;

	public HeavyCannonModel(final boolean twin)
	{
		this.twin = twin;
		// The twin flag sets both the resource file stem and, in handleAnimations, the gun bone
		// names, so the geometry file must contain the matching bones.
		final String name = twin ? "heavy_cannon_twin" : "heavy_cannon_single";
		this.model = WorldWarMod.id("geo/entity/vehicle/" + name + ".geo.json");
		this.texture = WorldWarMod.id("textures/entity/vehicle/" + name + ".png");
		this.animation = WorldWarMod.id("animations/entity/vehicle/" + name + ".animation.json");
	}

	@Override
	public ResourceLocation getModelResource(T object)
	{
		return model;
	}

	@Override
	public ResourceLocation getTextureResource(T object)
	{
		return texture;
	}

	@Override
	public ResourceLocation getAnimationResource(T animatable)
	{
		return animation;
	}

	@Override
	public void handleAnimations(T entity, long instanceId, AnimationState<T> animationState)
	{
		super.handleAnimations(entity, instanceId, animationState);
		// Restoring every bone each frame keeps the manual offsets below from carrying into the
		// next frame; after FIRE_CYCLE_TICKS nothing sets recoil, so this reset is what brings the
		// barrel back.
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
			// The yaw is converted from degrees to radians and negated, so a turret yaw of 90
			// becomes a bone rotation of about -1.571.
			turret.setRotY(-entity.getRenderTurretYaw(partialTick) * ((float) Math.PI / 180.0F));
		}

		final CoreGeoBone base = this.getAnimationProcessor().getBone("base_fixed");
		if (base != null)
		{
			final float bearing = entity.getBodyYaw(partialTick);
			// The base turns by the gap between the interpolated body yaw and the effective base
			// yaw, passed through Mth.m_14177_ before conversion to radians.
			base.setRotY(Mth.m_14177_(bearing - entity.getEffectiveBaseYaw()) * ((float) Math.PI / 180.0F));
		}

		final float elevation = Mth.m_14036_(entity.getRenderElevation(partialTick), 0.0F,
				HeavyCannonBaseEntity.MAX_ELEVATION) * ((float) Math.PI / 180.0F);
		if (this.twin)
		{
			setPitch("gun_pitch_left", elevation);
			setPitch("gun_pitch_right", elevation);
		}
		else
		{
			setPitch("gun_pitch", elevation);
		}

		if (entity.getShotSequence() == 0)
		{
			return;
		}
		// Ticks since the client last saw a shot, plus the partial tick for smooth motion; a shot
		// sequence of 0 above means no shot has been seen.
		final float shotAge = entity.f_19797_ - entity.getLastClientShotTick()
				+ partialTick;
		if (shotAge < 0.0F || shotAge >= FIRE_CYCLE_TICKS)
		{
			return;
		}

		final float recoil;
		// Recoil kicks back linearly to 3.5 over the first 1.5 ticks, so 0.75 ticks gives 1.75;
		// the next two phases pass a 0-to-1 fraction to Mth.m_14179_ with end values 3.5 to 1.2
		// and then 1.2 to 0, the last over the 11 ticks up to 14.
		if (shotAge < 1.5F)
		{
			recoil = 3.5F * (shotAge / 1.5F);
		}
		else if (shotAge < 3.0F)
		{
			recoil = Mth.m_14179_((shotAge - 1.5F) / 1.5F, 3.5F, 1.2F);
		}
		else
		{
			recoil = Mth.m_14179_(Mth.m_14036_((shotAge - 3.0F) / 11.0F, 0.0F, 1.0F), 1.2F, 0.0F);
		}
		if (!this.twin)
		{
			setRecoil("barrel_recoil", recoil);
		}
		else
		{
			setRecoil("barrel_recoil_left", recoil);
			setRecoil("barrel_recoil_right", recoil);
		}
	}

	private void setPitch(final String name, final float radians)
	{
		final CoreGeoBone bone = this.getAnimationProcessor().getBone(name);
		if (bone != null)
		{
			bone.setRotX(radians);
		}
	}

	/**
	 * Pushes the named bone along Z by the offset, ignoring a missing bone just as setPitch does.
	 */
	private void setRecoil(final String name, final float offset)
	{
		final CoreGeoBone bone = this.getAnimationProcessor().getBone(name);
		if (bone != null)
		{
			bone.setPosZ(offset);
		}
	}
}
