// Stand-in for GeckoLib: BoneSnapshot, only the members the addon calls.
package software.bernie.geckolib.core.state;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** A copy of a bone's rotation, position offset and scale at one moment. */
public class BoneSnapshot {
    /**
     * The fields are final, so a snapshot here never changes. GeckoLib's BoneSnapshot also has
     * update methods that overwrite these values.
     */
    private final float rotX, rotY, rotZ;
    private final float offsetX, offsetY, offsetZ;
    private final float scaleX, scaleY, scaleZ;

    public BoneSnapshot(CoreGeoBone bone) {
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
        this.offsetX = bone.getPosX();
        this.offsetY = bone.getPosY();
        this.offsetZ = bone.getPosZ();
        this.scaleX = bone.getScaleX();
        this.scaleY = bone.getScaleY();
        this.scaleZ = bone.getScaleZ();
    }

    public float getRotX() {
        return this.rotX;
    }

    public float getRotY() {
        return this.rotY;
    }

    public float getRotZ() {
        return this.rotZ;
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public float getOffsetZ() {
        return this.offsetZ;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getScaleZ() {
        return this.scaleZ;
    }
}
