package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.lanriren.ancientwarfare.worldwar.entity.SmallTurretEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders {@link SmallTurretEntity} with its GeckoLib model, hiding it when the
 * vehicle is viewed from inside and turning it to the interpolated body yaw.
 */
public final class SmallTurretRenderer extends GeoEntityRenderer<SmallTurretEntity> {
    /** Vertical offset of the model above the entity origin. */
    public static final double MODEL_Y_OFFSET = 0.01D;

    /** Part of {@link #MODEL_Y_OFFSET} that is already applied elsewhere. */
    private static final double GECKOLIB_ENTITY_Y_OFFSET = 0.009999999776482582D;

    public SmallTurretRenderer(EntityRendererProvider.Context context) {
        super(context, new SmallTurretModel());
        f_114477_ = 0.7F;
    }

    @Override
    // Skip rendering entirely while the vehicle is hidden from the current view.
    public void m_7392_(SmallTurretEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Returning here draws nothing for this entity, including anything the super call would
        // add.
        if (EnclosedVehicleView.shouldHideVehicle(entity)) {
            return;
        }
        super.m_7392_(
                    entity,
                    entityYaw,
                    partialTick,
                    poseStack,
                    bufferSource,
                    packedLight
            );
    }

    /**
     * Lifts the model by the net correction
     * {@code MODEL_Y_OFFSET - GECKOLIB_ENTITY_Y_OFFSET} before GeckoLib renders it.
     */
    @Override
    public void preRender(
            PoseStack poseStack,
            SmallTurretEntity entity,
            BakedGeoModel model,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha) {
        // 0.01 minus 0.009999999776482582 is about 2.2e-10, so the net lift is practically zero.
        // The second constant is 0.01 stored as a float and widened to double.
        poseStack.m_85837_(0.0D, MODEL_Y_OFFSET - GECKOLIB_ENTITY_Y_OFFSET, 0.0D);
        super.preRender(
                poseStack,
                entity,
                model,
                bufferSource,
                buffer,
                isReRender,
                partialTick,
                packedLight,
                packedOverlay,
                red,
                green,
                blue,
                alpha);
    }

    /**
     * This replaces the base rotation entirely. rotationYaw and ageInTicks are ignored and only
     * the entity's body yaw is used.
     */
    @Override
    protected void applyRotations(
            SmallTurretEntity entity,
            PoseStack poseStack,
            float ageInTicks,
            float rotationYaw,
            float partialTick) {
        // Turn the model to the interpolated body yaw, offset by 180 degrees.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.getBodyYaw(partialTick)));
    }
}
