/*
 * Draws the AA machine gun entity through an AAMachineGunModel, with f_114477_ at 0.7. Its only
 * pose change is a turn about Axis.f_252436_ of 180 minus getBodyYaw(partialTick): a body yaw of
 * 30 gives 150 degrees, so the model follows the yaw between ticks.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders {@link AAMachineGunEntity} with its GeckoLib model, turning it to the interpolated body yaw.
 */
public final class AAMachineGunRenderer extends GeoEntityRenderer<AAMachineGunEntity> {
    public AAMachineGunRenderer(EntityRendererProvider.Context context) {
        super(context, new AAMachineGunModel());
        f_114477_ = 0.7F;
    }

    @Override
    protected void applyRotations(AAMachineGunEntity entity, PoseStack poseStack, float ageInTicks,
            float rotationYaw, float partialTick) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.getBodyYaw(partialTick)));
    }
}
