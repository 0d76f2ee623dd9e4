/*
 * Draws an entity as one textured box whose width, height and length are given at construction,
 * turned each frame to the entity's yaw and pitch blended by partialTick. The constructor bakes
 * the box into model once. m_7392_ pushes the pose, rotates it, picks a render type and light
 * value from the emissive flag, draws, and pops before handing over to the base renderer. m_5478_
 * returns the texture passed in.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class SimpleProjectileRenderer<T extends Entity> extends EntityRenderer<T> {
    private final ResourceLocation texture;
    private final boolean emissive;
    private final ModelPart model;

    public SimpleProjectileRenderer(EntityRendererProvider.Context context, ResourceLocation texture, float width,
            float height, float length, boolean emissive) {
        super(context);
        this.texture = texture;
        this.emissive = emissive;
        MeshDefinition mesh = new MeshDefinition();
        // Sizes are scaled by 16 and the origin is minus half of that, so the box is centred on
        // the entity; for a width of 0.25 the box starts at -2 and is 4 units wide.
        mesh.m_171576_().m_171599_(
                "body",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(
                        -width * 8.0F,
                        -height * 8.0F,
                        -length * 8.0F,
                        width * 16.0F,
                        height * 16.0F,
                        length * 16.0F),
                PartPose.f_171404_);
        // The 16 by 16 texture size matches the single texture offset of 0, 0 used for the box.
        model = LayerDefinition.m_171565_(mesh, 16, 16).m_171564_();
        f_114477_ = 0.12F;
    }

    @Override
    public void m_7392_(
            T entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_
                .m_252977_(-Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_())));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())));
        // An emissive projectile uses a different render type and the fixed light value 0xF000F0
        // instead of packedLight, so its brightness does not follow the lighting where it is.
        VertexConsumer consumer = bufferSource.m_6299_(
                emissive ? RenderType.m_234338_(texture) : RenderType.m_110458_(texture));
        model.m_104301_(
                poseStack,
                consumer,
                emissive ? 0xF000F0 : packedLight,
                OverlayTexture.f_118083_);
        // The pose is popped before the super call so the base renderer works with the unrotated
        // pose.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return texture;
    }
}
