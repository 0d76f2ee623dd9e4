// Stand-in for Forge (host): IGuiOverlay, draws one HUD element (nothing here).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
