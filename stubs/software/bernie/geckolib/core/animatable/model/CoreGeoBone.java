// Stand-in for GeckoLib: CoreGeoBone, only the members the addon calls.
package software.bernie.geckolib.core.animatable.model;

import software.bernie.geckolib.core.state.BoneSnapshot;

/** A named model bone: rotation in radians, position offset in model pixels, scale, hidden flags. */
public interface CoreGeoBone {
    String getName();

    float getRotX();

    float getRotY();

    float getRotZ();

    float getPosX();

    float getPosY();

    float getPosZ();

    float getScaleX();

    float getScaleY();

    float getScaleZ();

    void setRotX(float value);

    void setRotY(float value);

    void setRotZ(float value);

    void setPosX(float value);

    void setPosY(float value);

    void setPosZ(float value);

    void setScaleX(float value);

    void setScaleY(float value);

    void setScaleZ(float value);

    void setHidden(boolean hidden);

    void setChildrenHidden(boolean hideChildren);

    /** The pose the bone had when its model was loaded. */
    BoneSnapshot getInitialSnapshot();

    default void updateRotation(float xRot, float yRot, float zRot) {
        setRotX(xRot);
        setRotY(yRot);
        setRotZ(zRot);
    }

    default void updatePosition(float posX, float posY, float posZ) {
        setPosX(posX);
        setPosY(posY);
        setPosZ(posZ);
    }

    default void updateScale(float scaleX, float scaleY, float scaleZ) {
        setScaleX(scaleX);
        setScaleY(scaleY);
        setScaleZ(scaleZ);
    }
}
