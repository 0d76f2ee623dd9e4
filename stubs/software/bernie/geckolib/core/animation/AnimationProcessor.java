// Stand-in for GeckoLib: AnimationProcessor, only the members the addon calls.
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** Holds the bones of the model a GeoModel last loaded, by name. */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    /** Replaces the registered bones with the given ones (a newly active model). */
    public void setActiveModel(List<? extends CoreGeoBone> modelBones) {
        this.bones.clear();
        for (CoreGeoBone bone : modelBones) {
            registerGeoBone(bone);
        }
    }

    public void registerGeoBone(CoreGeoBone bone) {
        this.bones.put(bone.getName(), bone);
    }

    public Collection<CoreGeoBone> getRegisteredBones() {
        return Collections.unmodifiableCollection(this.bones.values());
    }

    /** The bone of that name, or null when the model has none. */
    public CoreGeoBone getBone(String boneName) {
        return this.bones.get(boneName);
    }
}
