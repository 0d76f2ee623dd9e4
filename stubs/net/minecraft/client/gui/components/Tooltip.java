// Stand-in for Minecraft (host): Tooltip, the message a widget shows on hover (nothing is shown, so none is kept).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private Tooltip() {
    }

    /** create */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip();
    }
}
