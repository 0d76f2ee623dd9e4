// Stand-in for Minecraft (host): ShaderInstance, a named shader (no GL program).
package net.minecraft.client.renderer;

public class ShaderInstance {
    public ShaderInstance(String name) {
    }
}
