// Stand-in for Minecraft (host): DynamicTexture, a texture over a NativeImage; upload only checks it is not disposed (nothing reaches a GPU).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    /** getPixels */
    public NativeImage m_117991_() {
        return pixels;
    }

    /** upload */
    public void m_117985_() {
        if (pixels == null) {
            throw new IllegalStateException("Trying to upload disposed texture");
        }
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
