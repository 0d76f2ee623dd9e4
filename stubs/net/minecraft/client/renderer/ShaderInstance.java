// Stand-in for Minecraft (host): ShaderInstance, a named shader (no GL program).
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    /** getName */
    public String m_173365_() {
        return name;
    }
}
