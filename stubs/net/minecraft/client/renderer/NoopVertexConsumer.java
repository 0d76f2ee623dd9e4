// Stand-in helper for Minecraft (host): a VertexConsumer that takes vertices and draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public final class NoopVertexConsumer implements VertexConsumer {
    public static final NoopVertexConsumer INSTANCE = new NoopVertexConsumer();

    private NoopVertexConsumer() {
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }






    @Override
    public void m_5752_() {
    }
}
