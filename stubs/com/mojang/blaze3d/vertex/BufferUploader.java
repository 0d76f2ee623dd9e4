// Stand-in for Minecraft (host): BufferUploader, takes finished buffers and draws nothing; counts draws.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static int draws;
    private static int lastVertexCount;

    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        draws++;
        lastVertexCount = buffer.vertexCount();
        buffer.m_231200_();
    }

    /** Draws so far and the vertex count of the last one (for tests). */
    public static int drawCount() {
        return draws;
    }

    public static int lastVertexCount() {
        return lastVertexCount;
    }
}
