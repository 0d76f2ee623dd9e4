/*
 * Draws the secondary turret entity through a SecondaryTurretModel, with f_114477_ at 0.7. It
 * turns the pose about Axis.f_252436_ by 180 minus getBodyYaw(partialTick): a body yaw of 270
 * gives -90 degrees. This is the same turn the other turret renderers apply.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.lanriren.ancientwarfare.worldwar.entity.SecondaryTurretEntity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders {@link SecondaryTurretEntity} with its GeckoLib model, turning it to the interpolated body yaw.
 */
public final class SecondaryTurretRenderer extends GeoEntityRenderer<SecondaryTurretEntity> {
    public SecondaryTurretRenderer(EntityRendererProvider.Context context) {
        super(context, new SecondaryTurretModel());
        f_114477_ = 0.7F;
    }

    @Override
    protected void applyRotations(SecondaryTurretEntity entity, PoseStack poseStack, float ageInTicks,
            float rotationYaw, float partialTick) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.getBodyYaw(partialTick)));
    }
}
