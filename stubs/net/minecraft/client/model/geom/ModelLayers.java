// Stand-in for Minecraft (host): ModelLayers, the vanilla layers the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    /** PLAYER */
    public static final ModelLayerLocation f_171162_ = register("player", "main");
    /** PLAYER_INNER_ARMOR */
    public static final ModelLayerLocation f_171164_ = register("player", "inner_armor");
    /** PLAYER_OUTER_ARMOR */
    public static final ModelLayerLocation f_171165_ = register("player", "outer_armor");
    /** PLAYER_SLIM */
    public static final ModelLayerLocation f_171166_ = register("player_slim", "main");

    private static ModelLayerLocation register(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
