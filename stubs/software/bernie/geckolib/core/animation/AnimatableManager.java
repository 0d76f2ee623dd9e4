// Stand-in for GeckoLib: AnimatableManager, only the members the addon calls.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Per-instance animation manager; on creation it lets the animatable register its controllers. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final GeoAnimatable animatable;

    public AnimatableManager(GeoAnimatable animatable) {
        this.animatable = animatable;
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    public GeoAnimatable getAnimatable() {
        return this.animatable;
    }

    /** Handed to {@link GeoAnimatable#registerControllers}; the addon registers no keyframe controllers. */
    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        public ControllerRegistrar(AnimatableManager<?> manager) {
            this.manager = manager;
        }

        public AnimatableManager<?> manager() {
            return this.manager;
        }
    }
}
