// Stand-in for Minecraft (host, with Forge's overlay events): Gui, the HUD: each vanilla overlay in order between Pre and Post events (drawing nothing).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** render */
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        if (minecraft.f_91066_.f_92062_) {
            return;
        }
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(minecraft.m_91268_(), graphics, partialTick, overlay.type()))) {
                continue;
            }
            overlay.type().overlay().render(graphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), graphics, partialTick, overlay.type()));
        }
    }
}
