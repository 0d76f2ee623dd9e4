package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyCannonBaseEntity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the single and twin heavy cannons with {@link HeavyCannonModel}, hiding them when the
 * turret is viewed from inside and turning them to the interpolated body yaw.
 */
public final class HeavyCannonRenderer<T extends HeavyCannonBaseEntity> extends GeoEntityRenderer<T> {
    public HeavyCannonRenderer(EntityRendererProvider.Context context, boolean twin) {
        super(context, new HeavyCannonModel<>(twin));
        f_114477_ = 1.2F;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (EnclosedVehicleView.shouldHideVehicle(entity)) {
            return;
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    protected void applyRotations(T entity, PoseStack poseStack, float ageInTicks,
            float rotationYaw, float partialTick) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.getBodyYaw(partialTick)));
    }
}
