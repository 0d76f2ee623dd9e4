/*
 * Draws bomber entities with the GeckoLib model and skips the whole render when
 * EnclosedVehicleView asks for the vehicle to be hidden. Before the base pre-render, the pose is
 * raised by MODEL_Y_OFFSET. applyRotations replaces the default body rotation with the entity's
 * own yaw, pitch and roll, each taken at the partial tick.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyBomberEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class BomberRenderer extends GeoEntityRenderer<BomberEntity> {
	public static final double MODEL_Y_OFFSET = 0.01D;
	public static final double BODY_PIVOT_Y = 0.9375D;
	private static final double GECKOLIB_ENTITY_Y_OFFSET = 0.01F;

	public BomberRenderer(EntityRendererProvider.Context context) {
		super(context, new BomberModel());
		f_114477_ = 1.5F;
	}

	@Override
	public void m_7392_(BomberEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		// Returning here skips the base render, so nothing of the aircraft is drawn for that
		// frame.
		if (EnclosedVehicleView.shouldHideVehicle(entity)) {
			return;
		}
		super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public void preRender(PoseStack poseStack, BomberEntity entity, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red,
			float green, float blue, float alpha) {
		poseStack.m_85837_(0.0D, MODEL_Y_OFFSET, 0.0D);
		super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected void applyRotations(BomberEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
			float partialTick) {
		// Yaw is mirrored against 180°, so a body yaw of 90° turns the pose by 90° and a yaw of 0°
		// turns it by 180°.
		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.getBodyYaw(partialTick)));
		// Pitch and roll around the body pivot rather than the entity origin.
		double pivot = entity instanceof HeavyBomberEntity ? 3.375D : BODY_PIVOT_Y;
		poseStack.m_85837_(0.0D, pivot, 0.0D);
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-entity.getBodyPitch(partialTick)));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(entity.getRenderRoll(partialTick)));
		// Stepping back down by the pivot plus GECKOLIB_ENTITY_Y_OFFSET leaves the model about
		// 0.01 lower than before the pitch and roll. This roughly cancels the MODEL_Y_OFFSET lift
		// applied in preRender.
		poseStack.m_85837_(0.0D, -pivot - GECKOLIB_ENTITY_Y_OFFSET, 0.0D);
	}
}
