/*
 * Renders army soldiers as humanoid mobs with held items and armor layers. Each soldier is drawn
 * with either a wide-arm or a slim-arm NpcHumanoidModel, and its skin texture comes from
 * NpcSkinRegistry.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.lanriren.ancientwarfare.core.client.NpcHumanoidModel;
import net.lanriren.ancientwarfare.core.client.NpcSkinRegistry;
import net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity;

public final class ArmySoldierRenderer extends HumanoidMobRenderer<ArmySoldierEntity, HumanoidModel<ArmySoldierEntity>> {
    /**
     * Both models are built once in the constructor. The active one is swapped per entity in
     * m_7392_.
     */
    private final HumanoidModel<ArmySoldierEntity> wideModel;
    private final HumanoidModel<ArmySoldierEntity> slimModel;

    public ArmySoldierRenderer(EntityRendererProvider.Context context) {
        super(context, (HumanoidModel) new NpcHumanoidModel(context.m_174023_(ModelLayers.f_171162_)), 0.5F);
        // The model built for the superclass doubles as the wide variant. The slim variant is made
        // from the f_171166_ layer.
        this.wideModel = this.f_115290_;
        this.slimModel = (HumanoidModel) new NpcHumanoidModel(context.m_174023_(ModelLayers.f_171166_));
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        // The armor layer gets two HumanoidModel instances, from the f_171164_ and f_171165_
        // layers.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    @Override
    public void m_7392_(ArmySoldierEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // One renderer instance draws every soldier, so the model is chosen again on each call.
        // Otherwise the previous soldier's arm shape would carry over.
        this.f_115290_ = entity.isAlexModel() ? slimModel : wideModel;
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ArmySoldierEntity entity) {
        // The texture is looked up per entity, so soldiers can differ in skin.
        return NpcSkinRegistry.textureFor(entity);
    }
}
