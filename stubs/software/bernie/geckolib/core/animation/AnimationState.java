// Stand-in for GeckoLib: AnimationState, only the members the addon calls.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The render-frame values handed to a model's handleAnimations. */
public class AnimationState<T extends GeoAnimatable> {
    private final float partialTick;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.partialTick = partialTick;
    }

    public float getPartialTick() {
        return this.partialTick;
    }
}
