/*
 * Renders the armored car through GeckoLib with its ArmoredCarModel. It skips drawing entirely
 * when EnclosedVehicleView says the vehicle should be hidden, nudges the model on Y before
 * GeckoLib's own pre-render, and replaces the default entity rotations with a single yaw turn
 * taken from the car's interpolated body yaw.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ArmoredCarRenderer extends GeoEntityRenderer<ArmoredCarEntity> {
    /**
     * The Y offset the car model should sit at, public for use elsewhere.
     */
    public static final double MODEL_Y_OFFSET = 0.01D;
    /**
     * Subtracted from MODEL_Y_OFFSET so that only the difference between the two is applied here.
     */
    private static final double GECKOLIB_ENTITY_Y_OFFSET = 0.01F;

    public ArmoredCarRenderer(EntityRendererProvider.Context context) {
        super(context, new ArmoredCarModel());
        this.f_114477_ = 1.10F;
    }

    @Override
    public void m_7392_(ArmoredCarEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // When hidden, nothing is drawn, including anything the superclass would add.
        if (EnclosedVehicleView.shouldHideVehicle(entity)) {
            return;
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, ArmoredCarEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        double renderYOffset;
        renderYOffset = MODEL_Y_OFFSET - GECKOLIB_ENTITY_Y_OFFSET;
        // Applied before super.preRender so GeckoLib's transforms build on the shifted pose.
        poseStack.m_85837_(0.0D, renderYOffset, 0.0D);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected void applyRotations(ArmoredCarEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        // Only this turn is applied: 180 minus getBodyYaw(partialTick) about Axis.f_252436_. The
        // rotationYaw parameter is ignored.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - animatable.getBodyYaw(partialTick)));
    }
}
