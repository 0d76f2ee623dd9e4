// Stand-in for Minecraft (host): HumanoidMobRenderer, a mob renderer over a humanoid model.
package net.minecraft.client.renderer.entity;

public class HumanoidMobRenderer<T extends net.minecraft.world.entity.Mob, M extends net.minecraft.client.model.HumanoidModel<T>> extends MobRenderer<T, M> {
    private static final net.minecraft.resources.ResourceLocation DEFAULT = new net.minecraft.resources.ResourceLocation("textures/entity/steve.png");

    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    public net.minecraft.resources.ResourceLocation m_5478_(T entity) {
        return DEFAULT;
    }
}
