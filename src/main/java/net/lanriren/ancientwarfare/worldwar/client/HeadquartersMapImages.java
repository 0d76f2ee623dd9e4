/*
 * Keeps up to 16 terrain color grids, each keyed by its exact size, center and span, and blends
 * them into one image for any requested viewport. accept creates or refreshes a grid and copies
 * only known colors, so repeated partial updates fill a grid in over time. compose orders the
 * grids finest first and then newest first. For each output pixel, sample takes the first grid
 * that covers the point with a known color, and the pixel stays 0 when none does.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded cache of map images for the HQ camera, evicting the least recently used one.
 *
 * <p>When composing, higher resolution wins; ties are resolved by the newest snapshot. Unknown
 * colors are skipped so they never overwrite known map data.</p>
 */
public final class HeadquartersMapImages {
    public static final int MAX_SNAPSHOTS = 16;
    public static final int DEFAULT_SIZE = 128;
    public static final int UNKNOWN_COLOR = 0xFF20282D;

    /**
     * Access order (the third argument) means get and put move a grid to the end, so the first
     * entry is always the least recently used.
     */
    private final LinkedHashMap<Geometry, Snapshot> snapshots = new LinkedHashMap<>(16, 0.75F, true);
    private long nextSequence;

    /** Adds or refines one independent sampling grid. */
    public void accept(int size, double centerX, double centerZ, int span, int[] colors) {
        if (!validGeometry(size, centerX, centerZ, span) || colors == null || colors.length != size * size) return;
        Geometry geometry = new Geometry(size, centerX, centerZ, span);
        Snapshot snapshot = snapshots.get(geometry);
        if (snapshot == null) {
            // A new array starts as zeros, whose alpha is 0, so isKnown treats every cell as
            // unknown until data arrives.
            snapshot = new Snapshot(geometry, new int[colors.length], nextSequence++);
            snapshots.put(geometry, snapshot);
            // Exceeding 16 evicts the first, least recently used grid; the grid just inserted is
            // last, so it is never the one removed.
            if (snapshots.size() > MAX_SNAPSHOTS) snapshots.remove(snapshots.entrySet().iterator().next().getKey());
        }
        // Refreshing the sequence makes a re-sent grid count as newest when compose breaks
        // resolution ties.
        snapshot.sequence = nextSequence++;
        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            if (isKnown(color)) snapshot.colors[i] = color;
        }
    }

    /** Composites the current viewport, allowing older details outside a newer crop to remain visible. */
    public int[] compose(int outputSize, double centerX, double centerZ, int span) {
        if (!validGeometry(outputSize, centerX, centerZ, span)) return new int[0];
        int[] output = new int[outputSize * outputSize];
        List<Snapshot> candidates = new ArrayList<>(snapshots.values());
        // Resolution is blocks per pixel, so ascending order puts the finest grids first; for
        // example, span 256 at size 256 (1.0) comes before span 512 at size 128 (4.0).
        candidates.sort(Comparator.comparingDouble(HeadquartersMapImages::resolution)
                .thenComparing((a, b) -> Long.compare(b.sequence, a.sequence)));
        double left = centerX - span / 2.0;
        double top = centerZ - span / 2.0;
        double outputScale = (double) span / outputSize;
        for (int y = 0; y < outputSize; y++) {
            // Each output pixel is sampled at its center; with span 256 over 128 pixels, pixel 0
            // maps to left + 1.
            double worldZ = top + (y + 0.5) * outputScale;
            for (int x = 0; x < outputSize; x++) {
                double worldX = left + (x + 0.5) * outputScale;
                output[y * outputSize + x] = sample(candidates, worldX, worldZ);
            }
        }
        return output;
    }

    public void clear() { snapshots.clear(); }

    public int snapshotCount() { return snapshots.size(); }

    /**
     * A color counts as unknown when its alpha byte is zero or when it equals UNKNOWN_COLOR.
     */
    public static boolean isKnown(int color) { return color >>> 24 != 0 && color != UNKNOWN_COLOR; }

    private static int sample(List<Snapshot> candidates, double worldX, double worldZ) {
        for (Snapshot snapshot : candidates) {
            Geometry g = snapshot.geometry;
            double sourceLeft = g.centerX - g.span / 2.0;
            double sourceTop = g.centerZ - g.span / 2.0;
            // Maps the world point into this grid's cells, and flooring keeps points just left of
            // or above the grid negative so the bounds check below rejects them.
            int sourceX = (int) Math.floor((worldX - sourceLeft) * g.size / g.span);
            int sourceZ = (int) Math.floor((worldZ - sourceTop) * g.size / g.span);
            if (sourceX < 0 || sourceZ < 0 || sourceX >= g.size || sourceZ >= g.size) continue;
            int color = snapshot.colors[sourceZ * g.size + sourceX];
            if (isKnown(color)) return color;
        }
        return 0;
    }

    private static double resolution(Snapshot snapshot) {
        return (double) snapshot.geometry.span / snapshot.geometry.size;
    }

    private static boolean validGeometry(int size, double centerX, double centerZ, int span) {
        return size > 0 && size <= 512 && span > 0 && Double.isFinite(centerX) && Double.isFinite(centerZ);
    }

    private record Geometry(int size, double centerX, double centerZ, int span) {}

    private static final class Snapshot {
        final Geometry geometry;
        final int[] colors;
        long sequence;

        Snapshot(Geometry geometry, int[] colors, long sequence) {
            this.geometry = geometry;
            this.colors = colors;
            this.sequence = sequence;
        }
    }
}
