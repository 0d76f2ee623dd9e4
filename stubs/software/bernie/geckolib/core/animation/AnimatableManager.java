// Stand-in for GeckoLib: AnimatableManager, only the members the addon calls.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Per-instance animation manager; on creation it lets the animatable register its controllers. */
public class AnimatableManager<T extends GeoAnimatable> {
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    /** Handed to {@link GeoAnimatable#registerControllers}; the addon registers no keyframe controllers. */
    public static final class ControllerRegistrar {
        public ControllerRegistrar(AnimatableManager<?> manager) {
        }
    }
}
