/*
 * Draws a flak shell as one textured cube built once in the constructor, scaled to the entity's
 * render size and lit at a fixed light value. The pose is pushed before scaling and popped before
 * the base renderer runs, so the scale touches only the cube.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.FlakShellEntity;

public final class ShellRenderer extends EntityRenderer<FlakShellEntity>
{
	private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/large_shell.png");
	/**
	 * Size the unscaled cube stands for; the scale is render size divided by this, so a render
	 * size of 0.5 doubles the cube.
	 */
	private static final float MODEL_SIZE = 0.25F;
	private final ModelPart model;

	public ShellRenderer(EntityRendererProvider.Context context)
	{
		super(context);
		MeshDefinition mesh = new MeshDefinition();
		// A 4 × 4 × 4 cube centred on the origin, with texture offset 0,0 on a 16 × 16 texture.
		mesh.m_171576_().m_171599_("shell", CubeListBuilder.m_171558_()
			.m_171514_(0, 0).m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F),
			PartPose.f_171404_);
		this.model = LayerDefinition.m_171565_(mesh, 16, 16).m_171564_();
		this.f_114477_ = 0.15F;
	}

	@Override
	public void m_7392_(FlakShellEntity entity, float yaw, float partialTick,
		PoseStack poseStack, MultiBufferSource bufferSource, int packedLight)
	{
		poseStack.m_85836_();
		final float scale = entity.getRenderSize() / MODEL_SIZE;
		poseStack.m_85841_(scale, scale, scale);
		// Full-bright light so the shell is always visible.
		this.model.m_104301_(poseStack, bufferSource.m_6299_(RenderType.m_234338_(TEXTURE)),
				15728880, OverlayTexture.f_118083_);
		// Popping before super keeps the scale out of whatever the base renderer draws.
		poseStack.m_85849_();
		super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public ResourceLocation m_5478_(FlakShellEntity entity)
	{
		// The cube's texture is chosen directly in the render call above, not from this value.
		return TextureAtlas.f_118259_;
	}
}
