/*
 * Renders the heavy tank through GeckoLib with a HeavyTankModel and skips it entirely when
 * EnclosedVehicleView.shouldHideVehicle returns true. preRender adds a tiny vertical shift before
 * the base pre-render step. applyRotations replaces the default rotation with one built only from
 * the tank's interpolated body yaw.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyTankEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class HeavyTankRenderer extends GeoEntityRenderer<HeavyTankEntity>
{
	/**
	 * Raise of the model above the entity position, in blocks.
	 */
	public static final double MODEL_Y_OFFSET = 0.01D;

	/**
	 * The same 0.01-block offset after rounding to float.  Only the difference
	 * between the two is applied in preRender.
	 */
	private static final double GECKOLIB_ENTITY_Y_OFFSET = 0.009999999776482582D;

	public HeavyTankRenderer(EntityRendererProvider.Context context)
	{
		super(context, new HeavyTankModel());
		this.f_114477_ = 1.45F;
	}

	@Override
	public void m_7392_(HeavyTankEntity entity, float entityYaw, float partialTick,
		PoseStack poseStack, MultiBufferSource bufferSource, int packedLight)
	{
		// Returning before super means nothing of the tank is drawn this frame, not even what the
		// base renderer would add.
		if (EnclosedVehicleView.shouldHideVehicle(entity))
		{
			return;
		}
		super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public void preRender(PoseStack poseStack, HeavyTankEntity animatable, BakedGeoModel model,
		MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
		float partialTick, int packedLight, int packedOverlay, float red, float green,
		float blue, float alpha)
	{
		// The shift works out to about 2.2e-10 blocks.
		poseStack.m_85837_(0.0D, MODEL_Y_OFFSET - GECKOLIB_ENTITY_Y_OFFSET, 0.0D);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
				partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	protected void applyRotations(HeavyTankEntity entity, PoseStack poseStack, float ageInTicks,
		float rotationYaw, float partialTick)
	{
		// Only the body yaw is used and the rotationYaw argument is ignored, since super is not
		// called; a body yaw of 30 gives 150.
		final float bodyYaw = 180.0F - entity.getBodyYaw(partialTick);
		poseStack.m_252781_(Axis.f_252436_.m_252977_(bodyYaw));
	}
}
