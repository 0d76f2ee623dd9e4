// Stand-in for Minecraft (host): ItemInHandRenderer, draws held items (nothing here).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
