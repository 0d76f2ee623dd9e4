package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.entity.TracerBulletEntity;

/**
 * Renders each tracer as a single two-vertex line along its velocity instead of
 * a model.
 */
public class TracerBulletRenderer extends EntityRenderer<TracerBulletEntity> {
    /** Visual tracer length. */
    private static final double TRACER_LENGTH = 0.9D;

    public TracerBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(TracerBulletEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Vec3 velocity = entity.m_20184_();
        // A squared speed under 1e-8, which is a speed under 1e-4, gives no usable direction, so
        // nothing is drawn.
        if (velocity.m_82556_() < 1.0E-8D) {
            return;
        }
        Vec3 direction = velocity.m_82541_();
        // For a velocity of (0, 0, 2) the direction is (0, 0, 1) and the tail sits at (0, 0,
        // -0.9), behind the entity.
        Vec3 tail = direction.m_82490_(-TRACER_LENGTH);
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110504_());
        // Both vertices take the unit direction as their normal; the second vertex is the head at
        // the entity origin.
        consumer.m_252986_(pose.m_252922_(), (float) tail.f_82479_,
                        (float) tail.f_82480_, (float) tail.f_82481_)
                .m_6122_(190, 12, 10, 255)
                .m_252939_(pose.m_252943_(), (float) direction.f_82479_,
                        (float) direction.f_82480_, (float) direction.f_82481_)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), 0.0F, 0.0F, 0.0F)
                .m_6122_(255, 52, 38, 255)
                .m_252939_(pose.m_252943_(), (float) direction.f_82479_,
                        (float) direction.f_82480_, (float) direction.f_82481_)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(TracerBulletEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
