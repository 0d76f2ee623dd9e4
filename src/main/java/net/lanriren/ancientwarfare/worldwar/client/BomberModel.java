/*
 * Supplies the geometry, texture and animation files for every bomber-family aircraft and poses
 * its moving parts procedurally each frame. Heavy bombers load their own three files and a
 * separate bone set, while fighters and torpedo planes reuse the carrier-aircraft geometry with
 * their own textures. handleAnimations lets the base class run first, then resets all registered
 * bones, then writes rotations from entity state interpolated by the partial tick. Angles are
 * given in degrees and converted to radians by helpers that skip absent bones.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.FighterEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyBomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TorpedoPlaneEntity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class BomberModel extends GeoModel<BomberEntity> {
	private static final ResourceLocation MODEL = WorldWarMod.id("geo/entity/vehicle/ww2_carrier_aircraft.geo.json");
	private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/bomber.png");
	private static final ResourceLocation TORPEDO_TEXTURE = WorldWarMod.id("textures/entity/vehicle/torpedo_aircraft.png");
	private static final ResourceLocation FIGHTER_TEXTURE = WorldWarMod.id("textures/entity/vehicle/fighter.png");
	private static final ResourceLocation ANIMATION = WorldWarMod.id("animations/entity/vehicle/ww2_carrier_aircraft.animation.json");

	@Override
	public ResourceLocation getModelResource(BomberEntity entity) {
		if (entity instanceof HeavyBomberEntity) {
			return WorldWarMod.id("geo/entity/vehicle/heavy_bomber.geo.json");
		}
		return MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(BomberEntity entity) {
		// The heavy bomber test comes first, so a heavy bomber gets its own texture even if it
		// also extends FighterEntity or TorpedoPlaneEntity; any other bomber falls through to
		// bomber.png.
		if (entity instanceof HeavyBomberEntity) {
			return WorldWarMod.id("textures/entity/vehicle/heavy_bomber.png");
		}
		if (entity instanceof FighterEntity) {
			return FIGHTER_TEXTURE;
		}
		return entity instanceof TorpedoPlaneEntity ? TORPEDO_TEXTURE : TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(BomberEntity entity) {
		if (entity instanceof HeavyBomberEntity) {
			return WorldWarMod.id("animations/entity/vehicle/heavy_bomber.animation.json");
		}
		return ANIMATION;
	}

	@Override
	public void handleAnimations(BomberEntity entity, long instanceId, AnimationState<BomberEntity> state) {
		// Because the reset loop runs after this call, whatever pose the animation file gave these
		// bones this frame is replaced, and only the procedural values below show.
		super.handleAnimations(entity, instanceId, state);
		// Reset every bone to its initial pose before applying the procedural animation.
		for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
			BoneSnapshot initial = bone.getInitialSnapshot();
			bone.updateRotation(initial.getRotX(), initial.getRotY(), initial.getRotZ());
			bone.updatePosition(initial.getOffsetX(), initial.getOffsetY(), initial.getOffsetZ());
			bone.updateScale(initial.getScaleX(), initial.getScaleY(), initial.getScaleZ());
			bone.setHidden(false);
			bone.setChildrenHidden(false);
		}

		float partialTick = state.getPartialTick();
		// Returns early so the single-engine bone names below are never written for a heavy
		// bomber.
		if (entity instanceof HeavyBomberEntity heavy) {
			heavyAnimations(heavy, partialTick);
			return;
		}
		setRotationZ("propeller", entity.getPropellerRotation(partialTick));

		// Each part moves over its own slice of gear progress: main gear over 0.10415 to 0.75,
		// tailwheel over 0.14585 to about 0.708, doors over 0.75 to 1. At gear 0.5 the main gear
		// sits near 0.613 (55.2°), the tailwheel near 0.630 (55.4°) and the doors stay at 74°.
		float gear = Mth.m_14036_(entity.getGearProgress(partialTick), 0.0F, 1.0F);
		float mainGear = Mth.m_14036_((gear - 0.10415F) / 0.64585F, 0.0F, 1.0F);
		float tailGear = Mth.m_14036_((gear - 0.14585F) / 0.5625F, 0.0F, 1.0F);
		float doorClosure = Mth.m_14036_((gear - 0.75F) / 0.25F, 0.0F, 1.0F);
		setRotationX("landing_gear_left", mainGear * 90.0F);
		setRotationX("landing_gear_right", mainGear * 90.0F);
		setRotationX("tailwheel", tailGear * 88.0F);
		setRotationZ("gear_door_left", 74.0F * (1.0F - doorClosure));
		setRotationZ("gear_door_right", -74.0F * (1.0F - doorClosure));

		float bank = Mth.m_14036_(entity.getRenderRoll(partialTick), -30.0F, 30.0F);
		// Bank is limited to ±30°, so the ailerons reach at most ±15° and the rudder ±9°, and both
		// rest at zero when not flying.
		float aileron = entity.isFlying() ? bank * 0.5F : 0.0F;
		setRotationX("aileron_left", aileron);
		setRotationX("aileron_right", -aileron);
		setRotationY("rudder", entity.isFlying() ? -bank * 0.3F : 0.0F);
		// Recovery takes priority over diving, and both override the pitch-driven deflection; in
		// normal flight a body pitch of 20° gives -8°.
		float elevator = entity.isRecovering() ? 17.0F : entity.isDiving() ? -14.0F
				: entity.isFlying() ? Mth.m_14036_(-entity.getBodyPitch(partialTick) * 0.4F, -12.0F, 12.0F) : 0.0F;
		setRotationX("elevator_left", elevator);
		setRotationX("elevator_right", elevator);
		float flap = entity.isFlying() ? (1.0F - gear) * 20.0F : 0.0F;
		setRotationX("flap_left", flap);
		setRotationX("flap_right", flap);

		// Bay doors stay open while diving and briefly after a shot.
		float shotAge = entity.f_19797_ - entity.getLastClientShotTick() + partialTick;
		// A zero shot sequence or a shot age outside 0 to 12 ticks keeps the doors shut. Otherwise
		// they stay fully open for five ticks and close linearly by tick 12, so an age of 8.5
		// gives 0.5, or 37.5°.
		float bayOpen = entity.isDiving() ? 1.0F
				: entity.getShotSequence() == 0 || shotAge < 0.0F || shotAge >= 12.0F ? 0.0F
				: 1.0F - Mth.m_14036_((shotAge - 5.0F) / 7.0F, 0.0F, 1.0F);
		setRotationZ("bay_left", 75.0F * bayOpen);
		setRotationZ("bay_right", -75.0F * bayOpen);
	}

	/**
	 * Drives the heavy bomber's own bones: all four propellers share one angle, the main gear and
	 * tailwheel move together over gear 0 to 0.75, and the doors turn to ±90° over 0.75 to 1.
	 * Unlike the single-engine path, the control surfaces move whether or not the aircraft is
	 * flying, bank is limited to ±24°, and the flaps sit at 28° only while taking off or landing.
	 */
	private void heavyAnimations(HeavyBomberEntity entity, float partialTick) {
		float prop = entity.getPropellerRotation(partialTick);
		for (String name : new String[] {"propeller_left_1", "propeller_left_2", "propeller_right_1", "propeller_right_2"}) {
			setRotationZ(name, prop);
		}
		float gear = Mth.m_14036_(entity.getGearProgress(partialTick), 0.0F, 1.0F);
		float main = Mth.m_14036_(gear / 0.75F, 0.0F, 1.0F);
		float doors = Mth.m_14036_((gear - 0.75F) / 0.25F, 0.0F, 1.0F);
		setRotationX("main_gear_left", main * 70.0F);
		setRotationX("main_gear_right", main * 70.0F);
		setRotationX("tailwheel", main * 95.0F);
		setRotationZ("gear_door_left", doors * 90.0F);
		setRotationZ("gear_door_right", doors * -90.0F);
		float bay = entity.getBayProgress(partialTick);
		setRotationZ("bomb_bay_door_left", -88.0F * bay);
		setRotationZ("bomb_bay_door_right", 88.0F * bay);
		float bank = Mth.m_14036_(entity.getRenderRoll(partialTick), -24.0F, 24.0F);
		setRotationX("aileron_left", bank * 0.5F);
		setRotationX("aileron_right", -bank * 0.5F);
		setRotationY("rudder", -bank * 0.3F);
		float elevator = Mth.m_14036_(-entity.getBodyPitch(partialTick) * 0.5F, -14.0F, 14.0F);
		setRotationX("elevator_left", elevator);
		setRotationX("elevator_right", elevator);
		float flap = entity.getFlightMode() == BomberEntity.FlightMode.TAKING_OFF
				|| entity.getFlightMode() == BomberEntity.FlightMode.LANDING ? 28.0F : 0.0F;
		setRotationX("flap_left", flap);
		setRotationX("flap_right", flap);
	}

	/**
	 * A bone the loaded model lacks is skipped silently, which lets both aircraft layouts share
	 * these helpers; 90° becomes about 1.571 radians.
	 */
	private void setRotationX(String name, float degrees) {
		CoreGeoBone bone = getAnimationProcessor().getBone(name);
		if (bone != null) {
			bone.setRotX(degrees * ((float) Math.PI / 180.0F));
		}
	}

	private void setRotationY(String name, float degrees) {
		CoreGeoBone bone = getAnimationProcessor().getBone(name);
		if (bone != null) {
			bone.setRotY(degrees * ((float) Math.PI / 180.0F));
		}
	}

	private void setRotationZ(String name, float degrees) {
		CoreGeoBone bone = getAnimationProcessor().getBone(name);
		if (bone != null) {
			bone.setRotZ(degrees * ((float) Math.PI / 180.0F));
		}
	}
}
