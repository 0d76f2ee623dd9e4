// Stand-in for Minecraft (host): AbstractTexture, a texture object (no GL id).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
