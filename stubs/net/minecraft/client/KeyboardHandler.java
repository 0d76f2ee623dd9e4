// Stand-in for Minecraft (host): KeyboardHandler, key events from the (absent) window: to the open screen, else to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

/**
 * The window argument is never checked, and no debug, screenshot or Escape hotkeys are handled,
 * unlike the real KeyboardHandler.
 */
public class KeyboardHandler {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** keyPress(window, key, scancode, action 0/1/2, modifiers) */
    public void m_90893_(long window, int key, int scancode, int action, int modifiers) {
        InputConstants.setPhysicalKeyDown(key, action != RELEASE);
        InputConstants.Key mapped = InputConstants.m_84827_(key, scancode);
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            if (action == RELEASE) {
                KeyMapping.m_90837_(mapped, false);
                screen.m_7920_(key, scancode, modifiers);
            } else {
                screen.m_7933_(key, scancode, modifiers);
            }
            return;
        }
        if (action == RELEASE) {
            KeyMapping.m_90837_(mapped, false);
        } else {
            KeyMapping.m_90837_(mapped, true);
            if (action == PRESS) {
                KeyMapping.m_90835_(mapped);
            }
        }
    }
}
