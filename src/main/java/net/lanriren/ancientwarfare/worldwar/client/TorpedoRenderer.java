/*
 * Builds a torpedo mesh once from boxes and draws it aligned to the entity's yaw and pitch blended
 * by partialTick. The constructor adds body, warhead, collars, tail and propeller parts under one
 * root, bakes them into model and keeps a direct handle on the propeller part. m_7392_ sets that
 * part's f_104205_ field before drawing the whole model. The pose is pushed and popped around the
 * rotation and draw, so the base renderer gets the pose as it was passed in.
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
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.TorpedoEntity;

/**
 * Renders torpedoes with a body, warhead, collars, tail fins and a propeller.
 * The propeller stays still unless the torpedo is running in water.
 */
public final class TorpedoRenderer extends EntityRenderer<TorpedoEntity> {
    private static final ResourceLocation TEXTURE = WorldWarMod.id("textures/entity/vehicle/torpedo.png");

    private final ModelPart model;
    private final ModelPart propeller;

    public TorpedoRenderer(EntityRendererProvider.Context context) {
        super(context);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Two crossed boxes, 4.8 by 3.4 and 3.4 by 4.8, running from z -10 to 11, give the body a
        // stepped cross-section rather than a plain rectangle.
        root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.4F, -1.7F, -10.0F, 4.8F, 3.4F, 21.0F)
                .m_171514_(0, 0).m_171481_(-1.7F, -2.4F, -10.0F, 3.4F, 4.8F, 21.0F),
                PartPose.f_171404_);
        // The warhead continues from z 11 as stacked boxes that narrow toward the tip and end at z
        // 16.
        root.m_171599_("warhead", CubeListBuilder.m_171558_()
                .m_171514_(0, 32).m_171481_(-2.25F, -1.55F, 11.0F, 4.5F, 3.1F, 2.0F)
                .m_171514_(0, 32).m_171481_(-1.55F, -2.25F, 11.0F, 3.1F, 4.5F, 2.0F)
                .m_171514_(0, 32).m_171481_(-1.65F, -1.65F, 13.0F, 3.3F, 3.3F, 2.0F)
                .m_171514_(0, 32).m_171481_(-1.0F, -1.0F, 15.0F, 2.0F, 2.0F, 1.0F),
                PartPose.f_171404_);
        // Two rings 0.8 deep sit on the body at z 5 and z -7, each again made of two crossed boxes
        // slightly wider than the body.
        root.m_171599_("collars", CubeListBuilder.m_171558_()
                .m_171514_(32, 32).m_171481_(-2.5F, -1.8F, 5.0F, 5.0F, 3.6F, 0.8F)
                .m_171514_(32, 32).m_171481_(-1.8F, -2.5F, 5.0F, 3.6F, 5.0F, 0.8F)
                .m_171514_(32, 32).m_171481_(-2.5F, -1.8F, -7.0F, 5.0F, 3.6F, 0.8F)
                .m_171514_(32, 32).m_171481_(-1.8F, -2.5F, -7.0F, 3.6F, 5.0F, 0.8F),
                PartPose.f_171404_);
        // The tail closes the body from z -13 to -10, adds a thin shaft back to z -16.8, and
        // crosses a 9-wide horizontal fin with a vertical one from z -14 to -9.
        root.m_171599_("tail", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1.7F, -1.7F, -13.0F, 3.4F, 3.4F, 3.0F)
                .m_171514_(0, 32).m_171481_(-0.6F, -0.6F, -16.8F, 1.2F, 1.2F, 3.8F)
                .m_171514_(0, 0).m_171481_(-4.5F, -0.3F, -14.0F, 9.0F, 0.6F, 5.0F)
                .m_171514_(0, 0).m_171481_(-0.3F, -4.5F, -14.0F, 0.6F, 9.0F, 5.0F),
                PartPose.f_171404_);
        // The blade boxes are laid out around a part offset of z -15.4, which puts them on the
        // tail shaft.
        root.m_171599_("propeller", CubeListBuilder.m_171558_()
                .m_171514_(32, 32).m_171481_(-3.1F, -0.45F, -0.35F, 6.2F, 0.9F, 0.7F)
                .m_171514_(32, 32).m_171481_(-0.45F, -3.1F, -0.35F, 0.9F, 6.2F, 0.7F),
                PartPose.m_171419_(0.0F, 0.0F, -15.4F));
        // The 64 by 64 texture size covers every offset used above: 0,0, 0,32 and 32,32.
        model = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
        // The propeller part is looked up by name once here, so each frame only assigns a field on
        // it.
        propeller = model.m_171324_("propeller");
        f_114477_ = 0.15F;
    }

    @Override
    public void m_7392_(TorpedoEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_())));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())));
        // The part belongs to this renderer and is reused for every torpedo it draws, so the value
        // is written on every call, and the 0 branch keeps a stopped torpedo from taking the value
        // left by a running one. At age 20 and partialTick 0.5 the value is 20.5 times 1.9, about
        // 38.95.
        propeller.f_104205_ = entity.isWaterRunning()
                ? (entity.f_19797_ + partialTick) * 1.9F
                : 0.0F;
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        model.m_104301_(poseStack, consumer, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(TorpedoEntity entity) {
        return TEXTURE;
    }
}
