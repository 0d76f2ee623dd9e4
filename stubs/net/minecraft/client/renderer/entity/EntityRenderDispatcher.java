// Stand-in for Minecraft (host): EntityRenderDispatcher, finds an entity's renderer and calls it at a position.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final ItemInHandRenderer itemInHandRenderer;
    private final ModelManager modelManager;
    private final EntityModelSet modelSet;
    private final Font font;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    public EntityRenderDispatcher() {
        this(new ItemInHandRenderer(), new ModelManager(), new EntityModelSet(), new Font());
    }

    public EntityRenderDispatcher(ItemInHandRenderer itemInHandRenderer, ModelManager modelManager, EntityModelSet modelSet, Font font) {
        this.itemInHandRenderer = itemInHandRenderer;
        this.modelManager = modelManager;
        this.modelSet = modelSet;
        this.font = font;
    }

    /** Builds a renderer for every registered provider (the game does this on resource reload). */
    public void reload() {
        renderers = EntityRenderers.m_174049_(new EntityRendererProvider.Context(this, itemInHandRenderer, modelManager, modelSet, font));
    }

    /** The renderer built for a type, or null. */
    public EntityRenderer<?> rendererFor(EntityType<?> type) {
        return renderers.get(type);
    }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        if (renderer == null) {
            throw new IllegalStateException("No renderer for " + entity.m_6095_());
        }
        return (EntityRenderer<? super T>) renderer;
    }

    /** render: the entity's renderer at (x, y, z) relative to the camera */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }
}
