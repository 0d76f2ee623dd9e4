// Stand-in for Minecraft (host): RenderType, a named render state with its texture (nothing is drawn).
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final String name;
    private final ResourceLocation texture;

    /**
     * The vertex format and mode are dropped here. The game's RenderType keeps them, along with
     * buffer size and its render state setup.
     */
    protected RenderType(String name, ResourceLocation texture, VertexFormat format, VertexFormat.Mode mode) {
        this.name = name;
        this.texture = texture;
    }

    private static RenderType of(String name, ResourceLocation texture, VertexFormat.Mode mode) {
        return CACHE.computeIfAbsent(name + "|" + texture, key -> new RenderType(name, texture, DefaultVertexFormat.f_85812_, mode));
    }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture, VertexFormat.Mode.QUADS);
    }

    /** entityTranslucentEmissive */
    public static RenderType m_234338_(ResourceLocation texture) {
        return of("entity_translucent_emissive", texture, VertexFormat.Mode.QUADS);
    }

    /** lines */
    public static RenderType m_110504_() {
        return of("lines", null, VertexFormat.Mode.LINES);
    }

    @Override
    public String toString() {
        return name + (texture == null ? "" : "[" + texture + "]");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(name) && Objects.equals(type.texture, texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }
}
