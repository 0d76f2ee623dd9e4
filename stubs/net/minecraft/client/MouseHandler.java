// Stand-in for Minecraft (host): MouseHandler, mouse events from the (absent) window, scaled to GUI coordinates.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private double guiX(double x) {
        return x * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
    }

    private double guiY(double y) {
        return y * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
    }

    /** onPress(window, button, action 0/1, modifiers) */
    public void m_91530_(long window, int button, int action, int modifiers) {
        boolean pressed = action == 1;
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            double x = guiX(xpos);
            double y = guiY(ypos);
            if (pressed) {
                activeButton = button;
                screen.m_6375_(x, y, button);
            } else {
                activeButton = -1;
                screen.m_6348_(x, y, button);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
        KeyMapping.m_90837_(key, pressed);
        if (pressed) {
            KeyMapping.m_90835_(key);
        }
    }

    /** onMove(window, x, y): drags the pressed button over the open screen */
    public void m_91561_(long window, double x, double y) {
        Screen screen = minecraft.f_91080_;
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        if (screen != null) {
            double gx = guiX(x);
            double gy = guiY(y);
            screen.m_94757_(gx, gy);
            if (activeButton != -1) {
                screen.m_7979_(gx, gy, activeButton, guiX(dx), guiY(dy));
            }
        }
    }

    /** onScroll(window, xOffset, yOffset) */
    public void m_91526_(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.f_91080_;
        if (screen != null && yOffset != 0.0D) {
            screen.m_6050_(guiX(xpos), guiY(ypos), yOffset);
        }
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
