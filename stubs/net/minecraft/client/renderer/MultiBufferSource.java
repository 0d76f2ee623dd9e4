// Stand-in for Minecraft (host): MultiBufferSource, hands out the vertex consumer for a render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** A source whose consumers discard every vertex. */
    static MultiBufferSource discarding() {
        return type -> NoopVertexConsumer.INSTANCE;
    }
}
