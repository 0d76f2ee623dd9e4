// Stand-in for Minecraft (host): MouseHandler, the cursor position in window pixels (no window here, so it rests at 0, 0).
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
    }

    /** xpos (window pixels) */
    public double m_91589_() {
        return xpos;
    }

    /** ypos (window pixels) */
    public double m_91594_() {
        return ypos;
    }
}
