// Stand-in for Minecraft (host): CubeDeformation, how far a box grows (not kept: nothing is drawn).
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    /** NONE */
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F);

    public CubeDeformation(float grow) {
    }
}
