// Stand-in for Minecraft (host): Direction, only the members the mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 1, 0, -1, 0),
    UP(1, -1, 0, 0, 1, 0),
    NORTH(2, 2, 3, 0, 0, -1),
    SOUTH(3, 0, 2, 0, 0, 1),
    WEST(4, 1, 5, -1, 0, 0),
    EAST(5, 3, 4, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int data3d;
    private final int data2d;
    private final int opposite;
    private final Vec3i normal;

    Direction(int data3d, int data2d, int opposite, int x, int y, int z) {
        this.data3d = data3d;
        this.data2d = data2d;
        this.opposite = opposite;
        this.normal = new Vec3i(x, y, z);
    }

    public int m_122416_() {
        return data2d;
    }

    public Direction m_122424_() {
        return values()[opposite];
    }

    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction m_122428_() {
        return m_122427_().m_122424_();
    }

    public int m_122429_() {
        return normal.m_123341_();
    }

    public int m_122430_() {
        return normal.m_123342_();
    }

    public int m_122431_() {
        return normal.m_123343_();
    }

    public Vec3i m_122436_() {
        return normal;
    }

    public Axis m_122434_() {
        return normal.m_123341_() != 0 ? Axis.X : normal.m_123342_() != 0 ? Axis.Y : Axis.Z;
    }

    public float m_122435_() {
        return (data2d & 3) * 90.0F;
    }

    public static Direction m_122407_(int data2d) {
        // floorMod maps -1 to 3 (EAST), while Minecraft takes the absolute remainder and gives 1
        // (WEST).
        return BY_2D[Math.floorMod(data2d, 4)];
    }

    public static Direction m_122364_(double yRot) {
        return m_122407_((int) Math.floor(yRot / 90.0D + 0.5D) & 3);
    }

    public enum Axis {
        X, Y, Z;

        public boolean m_122478_() {
            return this == Y;
        }
    }
}
