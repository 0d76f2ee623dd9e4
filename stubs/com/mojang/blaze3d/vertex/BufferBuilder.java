// Stand-in for Minecraft (host): BufferBuilder, checks that begin and end pair up (nothing is uploaded).
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;

    public BufferBuilder(int capacity) {
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
    }

    /** end */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        return this;
    }






    @Override
    public void m_5752_() {
    }

    /** A finished batch. */
    public record RenderedBuffer() {
        /** release */
        public void m_231200_() {
        }
    }
}
