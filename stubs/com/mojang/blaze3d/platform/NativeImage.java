// Stand-in for Minecraft (host): NativeImage, an RGBA pixel array kept in Java memory (ABGR ints, as the game stores them).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        // One int per pixel for any format; the real class sizes its native memory by channel
        // count.
        this.pixels = new int[width * height];
    }

    private int index(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }

    /** setPixelRGBA (ABGR int) */
    public void m_84988_(int x, int y, int abgr) {
        // Unlike the real setPixelRGBA, there is no check that the image is RGBA.
        pixels[index(x, y)] = abgr;
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE
    }
}
