package net.lanriren.ancientwarfare.worldwar.entity;

/**
 * A vehicle that supplies its own view yaw and pitch.
 */
public interface EnclosedVehicle {
    /**
     * @return the view yaw for the given partial tick
     */
    float getViewYaw(float partialTick);

    /**
     * @return the view pitch for the given partial tick
     */
    float getViewPitch(float partialTick);
}
