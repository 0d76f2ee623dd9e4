// Stand-in for GeckoLib: GeoModel, only the members the addon calls.
package software.bernie.geckolib.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

/**
 * Names an animatable's model, texture and animation files. The model file is read from the classpath
 * (assets/namespace/path); a missing file is a model without bones. Keyframe animations are not played.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private final Map<ResourceLocation, BakedGeoModel> bakedModels = new HashMap<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** Loads (once) the model at that location and makes its bones the processor's registered bones. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = this.bakedModels.computeIfAbsent(location, GeoModel::load);
        if (model != this.currentModel) {
            this.currentModel = model;
            this.processor.setActiveModel(model.allBones());
        }
        return model;
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return this.processor;
    }

    /**
     * Makes the animatable's current model the active one and hands its instance manager the frame
     * (creating the manager, and so registering the controllers, on the first frame).
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        getBakedModel(getModelResource(animatable));
        animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
    }

    private static BakedGeoModel load(ResourceLocation location) {
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        ClassLoader loader = GeoModel.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return BakedGeoModel.EMPTY;
            }
            return BakedGeoModel.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read geo model " + path, e);
        }
    }
}
