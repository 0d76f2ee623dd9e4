// Stand-in for Minecraft (host): EntityRendererProvider, makes a renderer from the shared render context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ModelManager modelManager;
        private final EntityModelSet modelSet;

        /**
         * The font argument is dropped and no getter is offered for it, unlike the game's Context,
         * which keeps the font along with item, block and resource managers.
         */
        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemInHandRenderer itemInHandRenderer,
                       ModelManager modelManager, EntityModelSet modelSet, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemInHandRenderer = itemInHandRenderer;
            this.modelManager = modelManager;
            this.modelSet = modelSet;
        }

        /** A context over fresh parts, for building renderers outside the game. */
        public Context() {
            this(new EntityRenderDispatcher(), new ItemInHandRenderer(), new ModelManager(), new EntityModelSet(), new Font());
        }

        /** getEntityRenderDispatcher */
        public EntityRenderDispatcher m_174022_() {
            return entityRenderDispatcher;
        }

        /** getItemInHandRenderer */
        public ItemInHandRenderer m_234598_() {
            return itemInHandRenderer;
        }

        /** getModelManager */
        public ModelManager m_266367_() {
            return modelManager;
        }

        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }
    }
}
