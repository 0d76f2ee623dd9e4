// Stand-in for Minecraft (host): TextureManager, registered textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    /** register(location, texture): replaces (and closes) any texture there */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    /** register(name, dynamicTexture): a fresh location dynamic/<name>_<n> */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = prefixes.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, n));
        m_118495_(location, texture);
        return location;
    }

    /** release: removes and closes the texture */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }
}
