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
        this.pixels = new int[width * height];
    }

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    /** format */
    public Format m_85102_() {
        return format;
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

    /** getPixelRGBA (ABGR int) */
    public int m_84985_(int x, int y) {
        return pixels[index(x, y)];
    }

    /** setPixelRGBA (ABGR int) */
    public void m_84988_(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** fillRect */
    public void m_84997_(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                m_84988_(i, j, abgr);
            }
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    public boolean isClosed() {
        return pixels == null;
    }

    public enum Format {
        RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE
    }
}
