/*
 * Maps world x/z coordinates onto a 128 by 128 pixel map centred on a point and covering span
 * blocks per side. The constructor picks a power-of-two step from the span. sampleX and sampleZ
 * take either a world coordinate or a pixel index and snap it to the centre of its step-sized
 * cell, while rawX and rawZ give the unsnapped world position of a pixel centre.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

/** Centre-sampled, fixed-resolution square coordinate grid for the HQ map. */
public final class HeadquartersMapGrid {

    public static final int SIZE = 128;
    public static final int MIN_STEP = 1;
    public static final int MAX_STEP = 32;

    private final double centerX;
    private final double centerZ;
    private final int span;
    private final int step;

    public record Cell(int x, int z) {}

    public HeadquartersMapGrid(double centerX, double centerZ, int span) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.span = Math.max(1, span);
        this.step = chooseStep(this.span);
    }

    /**
     * Smallest power of two that is at least ceil(span / SIZE), capped at MAX_STEP; e.g. span 1000
     * gives 8, 1500 gives 16 and 10000 gives 32.
     */
    public static int chooseStep(int span) {
        int pixels = Math.max(1, (span + SIZE - 1) / SIZE);
        int result = 1;
        while (result < pixels && result < MAX_STEP) {
            result <<= 1;
        }
        return Math.min(MAX_STEP, result);
    }

    public static int cellIndex(double coordinate, int step) {
        int safeStep = Math.max(MIN_STEP, Math.min(MAX_STEP, step));
        // Floor rather than truncation puts negative coordinates in the right cell: -1 with step 8
        // is cell -1, not 0.
        return (int) Math.floor(coordinate / safeStep);
    }

    public static int cellCenter(int cell, int step) {
        int safeStep = Math.max(MIN_STEP, Math.min(MAX_STEP, step));
        // Long arithmetic and clamping keep extreme cells inside int range; e.g. cell -1 with step
        // 8 gives -8 + 4 = -4.
        long start = (long) cell * safeStep;
        long centre = start + (long) Math.floor(safeStep / 2.0D);
        if (centre > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (centre < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) centre;
    }

    public static int quantize(double coordinate, int step) {
        return cellCenter(cellIndex(coordinate, step), step);
    }

    public Cell cellAt(double x, double z) {
        return new Cell(cellIndex(x, step), cellIndex(z, step));
    }

    public int sampleX(double x) {
        return quantize(x, step);
    }

    public int sampleZ(double z) {
        return quantize(z, step);
    }

    /**
     * An int argument picks this pixel overload rather than the world-coordinate one. With span
     * 256 and centre 0, pixel 0 maps to -127 before snapping and pixel 127 maps to 127.
     */
    public int sampleX(int pixel) {
        return sampleX(centerX + ((pixel + 0.5D) / SIZE - 0.5D) * span);
    }

    public int sampleZ(int pixel) {
        return sampleZ(centerZ + ((pixel + 0.5D) / SIZE - 0.5D) * span);
    }

    public double rawX(int pixel) {
        return centerX + ((pixel + 0.5D) / SIZE - 0.5D) * span;
    }

    public double rawZ(int pixel) {
        return centerZ + ((pixel + 0.5D) / SIZE - 0.5D) * span;
    }

    public int step() {
        return step;
    }

    public int span() {
        return span;
    }
}
