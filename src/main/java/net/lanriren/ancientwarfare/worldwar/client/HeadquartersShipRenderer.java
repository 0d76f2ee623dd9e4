/*
 * Draws every ship listed in HeadquartersClientState as flat colored quads in map pixel space.
 * Each ship shape is converted into a cached list of strips when first seen, or when the state
 * supplies a different shape object. A strip is placed using the ship's position and its basis
 * components, scaled by size/span and offset from the map center. Strips lying wholly outside the
 * map square are skipped. Meshes for ships no longer listed are dropped, and all quads go into one
 * buffer that is drawn once per call.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersShipMap;

import org.joml.Matrix4f;

/** Draws ship footprints on the HQ map as colored quads, caching one mesh per ship shape. */
final class HeadquartersShipRenderer {
    private record Strip(int x, int z, int width, int step, int height, int color) {}
    private record Mesh(HeadquartersShipMap.Shape shape, List<Strip> strips) {}

    /**
     * Each mesh keeps the shape it was built from, so a shape replaced in the client state can be
     * detected by reference.
     */
    private final Map<Long, Mesh> meshes = new HashMap<>();

    void draw(GuiGraphics graphics, int mapX, int mapY, int size, double centerX, double centerZ, int span) {
        List<HeadquartersShipMap.Ship> ships = HeadquartersClientState.ships();
        Set<Long> visible = new HashSet<>();
        for (HeadquartersShipMap.Ship ship : ships) visible.add(ship.id());
        // Pruning runs before the empty check so the cache is emptied even when no ships remain.
        meshes.keySet().retainAll(visible);
        if (ships.isEmpty()) return;
        graphics.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so quads are drawn whatever their winding, which follows the sign of the
        // ship's basis.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Map pixels per world block; for example, a 256-pixel map over a 512-block span gives
        // 0.5.
        double scale = (double) size / span;
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        for (HeadquartersShipMap.Ship ship : ships) {
            HeadquartersShipMap.Shape shape = HeadquartersClientState.shipShape(ship.id());
            // Ships whose shape has not arrived yet are skipped.
            if (shape == null) continue;
            Mesh mesh = meshes.get(ship.id());
            // The reference comparison rebuilds the mesh only when the state holds a new shape
            // object for this id.
            if (mesh == null || mesh.shape() != shape) {
                mesh = build(shape);
                meshes.put(ship.id(), mesh);
            }
            for (Strip strip : mesh.strips()) {
                // The strip's origin is the ship position shifted by the strip height along the
                // ship's yx and yz components, measured from the view center and offset to the
                // middle of the map.
                double ox = mapX + size / 2.0 + (ship.x() + strip.height() * ship.yx() - centerX) * scale;
                double oz = mapY + size / 2.0 + (ship.z() + strip.height() * ship.yz() - centerZ) * scale;
                // One corner of the quad; dx/dy run along the strip's width on the ship's x axis,
                // and zx/zy run one step along its z axis.
                double x1 = ox + (strip.x() * ship.xx() + strip.z() * ship.zx()) * scale;
                double y1 = oz + (strip.x() * ship.xz() + strip.z() * ship.zz()) * scale;
                double dx = strip.width() * ship.xx() * scale;
                double dy = strip.width() * ship.xz() * scale;
                double zx = strip.step() * ship.zx() * scale;
                double zy = strip.step() * ship.zz() * scale;
                // Skip strips entirely outside the map area.
                if (Math.max(Math.max(x1, x1 + dx), Math.max(x1 + zx, x1 + dx + zx)) < mapX
                        || Math.min(Math.min(x1, x1 + dx), Math.min(x1 + zx, x1 + dx + zx)) > mapX + size
                        || Math.max(Math.max(y1, y1 + dy), Math.max(y1 + zy, y1 + dy + zy)) < mapY
                        || Math.min(Math.min(y1, y1 + dy), Math.min(y1 + zy, y1 + dy + zy)) > mapY + size) continue;
                int color = strip.color();
                // Only the RGB channels are used, and the quad is drawn fully opaque.
                int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
                buffer.m_252986_(matrix, (float) x1, (float) y1, 0).m_6122_(r, g, b, 255).m_5752_();
                buffer.m_252986_(matrix, (float) (x1 + zx), (float) (y1 + zy), 0).m_6122_(r, g, b, 255).m_5752_();
                buffer.m_252986_(matrix, (float) (x1 + zx + dx), (float) (y1 + zy + dy), 0).m_6122_(r, g, b, 255).m_5752_();
                buffer.m_252986_(matrix, (float) (x1 + dx), (float) (y1 + dy), 0).m_6122_(r, g, b, 255).m_5752_();
            }
        }
        // The buffer is drawn once for all ships, and the render states changed above are restored
        // afterwards.
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Merges horizontally adjacent cells of equal color and height into strips, sorted by height. */
    private static Mesh build(HeadquartersShipMap.Shape shape) {
        List<Strip> strips = new ArrayList<>();
        for (int z = 0; z < shape.depth(); z++) {
            for (int x = 0; x < shape.width();) {
                int index = z * shape.width() + x;
                int color = shape.colors()[index];
                int height = shape.heights()[index];
                // Extends the run while color and height both match; the row A A B yields one
                // strip two steps wide and then a strip one step wide.
                int end = x + 1;
                while (end < shape.width() && shape.colors()[z * shape.width() + end] == color
                        && shape.heights()[z * shape.width() + end] == height) end++;
                // Cells with zero alpha still end a run but produce no strip.
                if (color >>> 24 != 0)
                    strips.add(new Strip(x * shape.step(), z * shape.step(), (end - x) * shape.step(),
                            shape.step(), height, color));
                x = end;
            }
        }
        // Sorting by height draws higher strips after lower ones, so they end up on top.
        strips.sort(Comparator.comparingInt(Strip::height));
        return new Mesh(shape, List.copyOf(strips));
    }

    /**
     * Drops every cached mesh; they are rebuilt from the client state's shapes on the next draw.
     */
    void clear() { meshes.clear(); }
}
