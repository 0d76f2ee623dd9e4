// Replacement for the required mod ancientwarfare (core): AwsTemplatePlacer, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.structure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places a named .aws template, read from the classpath at templates/, then
 * assets|data/ancientwarfare|aw_addon/templates/. The format is plain text, one instruction a line
 * ('#' starts a comment):
 * <pre>
 * size   X Y Z                 footprint in the template's frame (z = 0 is the far end, the bow)
 * offset SIDE DOWN FORWARD     from the marker to the template corner, as the marker blocks say
 * fill   X1 Y1 Z1 X2 Y2 Z2 ID  a box of one block (ID a block id, e.g. minecraft:iron_block)
 * block  X Y Z ID              one block
 * </pre>
 * Facing NORTH keeps the template frame (x east, z south); other facings turn it by quarter turns
 * about the footprint, so the footprint sits SIDE blocks to the left of the marker, DOWN blocks
 * below it and reaches FORWARD blocks along the facing.
 */
public final class AwsTemplatePlacer {
    private static final String[] ROOTS = {"templates/", "assets/ancientwarfare/templates/", "data/ancientwarfare/templates/",
            "assets/aw_addon/templates/", "data/aw_addon/templates/"};

    private record Placement(int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {}

    private AwsTemplatePlacer() {}

    /** False (and nothing placed) when the template is missing or malformed, or its footprint leaves the build height. */
    public static boolean place(Level level, BlockPos marker, String file, Direction facing) {
        if (level == null || marker == null || file == null || facing == null || facing.m_122434_().m_122478_()) return false;
        List<String> lines = read(file);
        if (lines == null) return false;
        int[] size = null, offset = null;
        List<Placement> placements = new ArrayList<>();
        try {
            for (String raw : lines) {
                String line = raw.contains("#") ? raw.substring(0, raw.indexOf('#')) : raw;
                String[] p = line.trim().split("\\s+");
                switch (p[0]) {
                    case "" -> { }
                    case "size" -> size = ints(p, 1, 3);
                    case "offset" -> offset = ints(p, 1, 3);
                    case "fill" -> placements.add(placement(ints(p, 1, 6), p, 7));
                    case "block" -> {
                        int[] at = ints(p, 1, 3);
                        placements.add(placement(new int[] {at[0], at[1], at[2], at[0], at[1], at[2]}, p, 4));
                    }
                    default -> { return false; }
                }
            }
        } catch (RuntimeException malformed) {
            return false;
        }
        if (size == null || offset == null || size[0] <= 0 || size[1] <= 0 || size[2] <= 0) return false;
        for (Placement pl : placements) {
            if (Math.min(pl.x1, pl.x2) < 0 || Math.min(pl.y1, pl.y2) < 0 || Math.min(pl.z1, pl.z2) < 0
                    || Math.max(pl.x1, pl.x2) >= size[0] || Math.max(pl.y1, pl.y2) >= size[1] || Math.max(pl.z1, pl.z2) >= size[2]) return false;
        }
        BlockPos c1 = marker.m_5484_(facing.m_122428_(), offset[0]).m_5484_(facing, offset[2]).m_6630_(-offset[1]);
        BlockPos c2 = c1.m_5484_(facing.m_122427_(), size[0] - 1).m_5484_(facing, -(size[2] - 1)).m_6630_(size[1] - 1);
        BlockPos min = new BlockPos(Math.min(c1.m_123341_(), c2.m_123341_()), Math.min(c1.m_123342_(), c2.m_123342_()),
                Math.min(c1.m_123343_(), c2.m_123343_()));
        if (min.m_123342_() < level.m_141937_() || min.m_123342_() + size[1] > level.m_151558_()) return false;
        int turns = (facing.m_122416_() + 2) % 4;
        for (Placement pl : placements) {
            for (int x = Math.min(pl.x1, pl.x2); x <= Math.max(pl.x1, pl.x2); x++) {
                for (int y = Math.min(pl.y1, pl.y2); y <= Math.max(pl.y1, pl.y2); y++) {
                    for (int z = Math.min(pl.z1, pl.z2); z <= Math.max(pl.z1, pl.z2); z++) {
                        level.m_7731_(min.m_7918_(turnX(x, z, turns, size[0], size[2]), y, turnZ(x, z, turns, size[0], size[2])), pl.state, 3);
                    }
                }
            }
        }
        return true;
    }

    /** Quarter turns inside the footprint, each taking (x, z) to (zSize-1-z, x) and swapping the sizes. */
    private static int turnX(int x, int z, int turns, int sizeX, int sizeZ) {
        return turns == 0 ? x : turns == 1 ? sizeZ - 1 - z : turns == 2 ? sizeX - 1 - x : z;
    }

    private static int turnZ(int x, int z, int turns, int sizeX, int sizeZ) {
        return turns == 0 ? z : turns == 1 ? x : turns == 2 ? sizeZ - 1 - z : sizeX - 1 - x;
    }

    private static Placement placement(int[] box, String[] parts, int idIndex) {
        if (parts.length != idIndex + 1) throw new IllegalArgumentException("bad line");
        ResourceLocation id = ResourceLocation.m_135820_(parts[idIndex]);
        Block block = id == null ? null : BuiltInRegistries.f_256975_.m_6612_(id).orElse(null);
        if (block == null) throw new IllegalArgumentException("unknown block " + parts[idIndex]);
        return new Placement(box[0], box[1], box[2], box[3], box[4], box[5], block.m_49966_());
    }

    private static int[] ints(String[] parts, int from, int count) {
        if (parts.length < from + count) throw new IllegalArgumentException("bad line");
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = Integer.parseInt(parts[from + i]);
        return values;
    }

    private static List<String> read(String file) {
        if (file.contains("..") || file.contains("/") || file.contains("\\")) return null;
        ClassLoader loader = AwsTemplatePlacer.class.getClassLoader();
        for (String root : ROOTS) {
            InputStream in = loader.getResourceAsStream(root + file);
            if (in == null) continue;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                return reader.lines().toList();
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
