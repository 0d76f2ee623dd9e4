// Stand-in for Minecraft (host): Window, the window size and GUI scale (no native window).
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private double guiScale = 1.0D;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** getScreenWidth */
    public int m_85443_() {
        return width;
    }

    /** getScreenHeight */
    public int m_85444_() {
        return height;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }
}
