/*
 * Animates a heavy tank's bones each frame: after GeckoLib's keyframe pass, every bone is reset to
 * its initial snapshot, then turret yaw, gun elevation, both track belts, their wheels and a short
 * gun recoil are set from the entity's interpolated state. Each belt is a closed loop of 60 link
 * bones per side. sampleTrack maps a distance along the loop to a position and angle, and
 * animateTrackSide moves each link by the gap between its sampled position after travel and its
 * rest position. Rest positions and bone names are built once in static tables indexed by link
 * number.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyTankEntity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class HeavyTankModel extends GeoModel<HeavyTankEntity>
{
	private static final ResourceLocation MODEL = WorldWarMod.id("geo/entity/vehicle/heavy_tank.geo.json");
	private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/heavy_tank.png");
	private static final ResourceLocation ANIMATION = WorldWarMod.id("animations/entity/vehicle/heavy_tank.animation.json");
	/**
	 * Loop geometry in model pixels: two 50-pixel straights joined by half circles of radius 7.3,
	 * each 7.3π ≈ 22.934 long, so the whole loop is 2 × 50 + 2 × 22.934 ≈ 145.867.
	 */
	private static final double TRACK_RADIUS = 7.3D;
	private static final double STRAIGHT_LENGTH = 50.0D;
	private static final double HALF_ARC_LENGTH = 22.933626371205488D;
	private static final double TRACK_LENGTH = 145.86725274241098D;
	/**
	 * Links sit evenly along the loop, about 145.867 / 60 ≈ 2.431 pixels apart.
	 */
	private static final int LINK_COUNT = 60;
	/**
	 * Rest pose of each link at zero travel; animateTrackSide subtracts these so each bone carries
	 * only an offset from where the model places it.
	 */
	private static final TrackPoint[] INITIAL_LINKS = createInitialLinks();
	/**
	 * Row 0 holds left names and row 1 right names, matching the sideIndex passed to
	 * animateTrackSide.
	 */
	private static final String[][] LINK_BONES = createLinkNames();

	@Override
	public ResourceLocation getModelResource(HeavyTankEntity object)
	{
		return MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(HeavyTankEntity object)
	{
		return TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(HeavyTankEntity animatable)
	{
		return ANIMATION;
	}

	@Override
	public void handleAnimations(HeavyTankEntity entity, long instanceId, AnimationState<HeavyTankEntity> animationState)
	{
		super.handleAnimations(entity, instanceId, animationState);
		// Resetting every bone first keeps the manual offsets below from piling up and returns the
		// recoil bone to rest once its window has passed.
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
			gun.setRotX(Mth.m_14036_(entity.getRenderElevation(partialTick),
					HeavyTankEntity.MIN_ELEVATION, HeavyTankEntity.MAX_ELEVATION) * ((float) Math.PI / 180.0F));
		}

		// Each side uses its own travelled distance, so the two belts can move at different
		// speeds.
		this.animateTrackSide(0, "l", entity.getRenderLeftTrackDistance(partialTick));
		this.animateTrackSide(1, "r", entity.getRenderRightTrackDistance(partialTick));

		final CoreGeoBone recoil = this.getAnimationProcessor().getBone("gun_recoil");
		if (recoil != null && entity.getShotSequence() != 0)
		{
			final float age = entity.f_19797_ - entity.getLastClientShotTick()
					+ partialTick;
			if (age >= 0.0F && age < 10.0F)
			{
				// The stroke rises to 1 over 1.25 ticks, holds until 2.5, then falls linearly to 0
				// at 10; at age 6.25 it is 1 - 3.75 / 7.5 = 0.5, an offset of 0.85.
				final float stroke = age < 1.25F
						? age / 1.25F
						: age < 2.5F ? 1.0F : 1.0F - (age - 2.5F) / 7.5F;
				recoil.setPosZ(1.7F * stroke);
			}
		}
	}

	private void animateTrackSide(final int sideIndex, final String side,
		final double distanceBlocks)
	{
		// A non-finite distance would spoil every sampled position, so this side keeps its reset
		// pose instead.
		if (!Double.isFinite(distanceBlocks))
		{
			return;
		}
		// Distance travelled moves the links toward -Z, in model pixels.
		final double travelPixels = -distanceBlocks * 16.0D;
		for (int link = 0; link < LINK_COUNT; ++link)
		{
			final CoreGeoBone bone = this.getAnimationProcessor().getBone(LINK_BONES[sideIndex][link]);
			if (bone == null)
			{
				continue;
			}
			final TrackPoint initial = INITIAL_LINKS[link];
			// Adding travel to the link's rest distance slides it along the loop; after 1 block of
			// travel, link 0 samples -16, which wraps to about 129.867 on the second arc.
			final TrackPoint current = sampleTrack(link * TRACK_LENGTH / LINK_COUNT + travelPixels);
			bone.setPosY((float) (current.y() - initial.y()));
			bone.setPosZ((float) (current.z() - initial.z()));
			bone.setRotX((float) (current.angleRadians() - initial.angleRadians()));
		}
		// IEEEremainder keeps the angle between -π and π however far the tank has driven; sprocket
		// and idler divide by 6.3 instead of 5.8, so they turn a little less than the roadwheels.
		final float roadwheelAngle = (float) Math.IEEEremainder(travelPixels / 5.8D, Math.PI * 2.0D);
		for (int wheel = 0; wheel < 6; ++wheel)
		{
			setWheelRotation("roadwheel_" + side + "_" + wheel, roadwheelAngle);
		}
		final float endWheelAngle = (float) Math.IEEEremainder(travelPixels / 6.3D, Math.PI * 2.0D);
		setWheelRotation("sprocket_" + side, endWheelAngle);
		setWheelRotation("idler_" + side, endWheelAngle);
	}

	private void setWheelRotation(final String name, final float radians)
	{
		final CoreGeoBone wheel = this.getAnimationProcessor().getBone(name);
		if (wheel != null)
		{
			wheel.setRotX(radians);
		}
	}

	private static TrackPoint sampleTrack(double distancePixels)
	{
		// Java's % keeps the sign, so a negative remainder gets one loop length added; -10 becomes
		// about 135.867.
		double s = distancePixels % TRACK_LENGTH;
		if (s < 0.0D)
		{
			s += TRACK_LENGTH;
		}
		final double top = 25.0D;
		final double bottom = -25.0D;
		final double rx = 8.0D;
		// Segments in order: a straight at y 15.3 from z -25 to 25, a half circle around (8, 25),
		// a straight at y 0.7 from 25 back to -25, and a half circle around (8, -25) back to the
		// start; each end meets the next start, e.g. arc angle 0 gives y 8 + 7.3 = 15.3.
		if (s < STRAIGHT_LENGTH)
		{
			return new TrackPoint(15.3D, bottom + s, 0.0D);
		}
		if (s < STRAIGHT_LENGTH + HALF_ARC_LENGTH)
		{
			final double angle = (s - STRAIGHT_LENGTH) / TRACK_RADIUS;
			return new TrackPoint(rx + TRACK_RADIUS * Math.cos(angle), top + TRACK_RADIUS * Math.sin(angle), angle);
		}
		if (s < 2.0D * STRAIGHT_LENGTH + HALF_ARC_LENGTH)
		{
			return new TrackPoint(0.7D, top - (s - STRAIGHT_LENGTH - HALF_ARC_LENGTH), Math.PI);
		}
		// Along the last arc the angle runs from 0 to π and is added to π, so the link angle
		// reaches a full turn at the loop's end; at s 135.867 it is about 1.772.
		final double angle = (s - 2.0D * STRAIGHT_LENGTH - HALF_ARC_LENGTH)
				/ TRACK_RADIUS;
		return new TrackPoint(rx - TRACK_RADIUS * Math.cos(angle), bottom - TRACK_RADIUS * Math.sin(angle), Math.PI + angle);
	}

	private static TrackPoint[] createInitialLinks()
	{
		final TrackPoint[] points = new TrackPoint[LINK_COUNT];
		for (int i = 0; i < LINK_COUNT; ++i)
		{
			points[i] = sampleTrack(i * TRACK_LENGTH / LINK_COUNT);
		}
		return points;
	}

	private static String[][] createLinkNames()
	{
		final String[][] names = new String[2][LINK_COUNT];
		for (int i = 0; i < LINK_COUNT; ++i)
		{
			// Indices below 10 get a leading zero, giving names such as track_l_05 through
			// track_r_59.
			final String suffix = i < 10 ? "0" + i : Integer.toString(i);
			names[0][i] = "track_l_" + suffix;
			names[1][i] = "track_r_" + suffix;
		}
		return names;
	}

	private record TrackPoint(double y, double z, double angleRadians)
	{
	}
}
