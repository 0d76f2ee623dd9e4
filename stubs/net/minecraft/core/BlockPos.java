// Stand-in for Minecraft (host): BlockPos, only the members the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    public static BlockPos m_274446_(Vec3 v) {
        return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public long m_121878_() {
        return m_121882_(m_123341_(), m_123342_(), m_123343_());
    }

    public static long m_121882_(int x, int y, int z) {
        long mask = (1L << XZ_BITS) - 1;
        return ((x & mask) << (XZ_BITS + Y_BITS)) | ((z & mask) << Y_BITS) | (y & ((1L << Y_BITS) - 1));
    }

    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - XZ_BITS - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos m_121955_(Vec3i v) {
        return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    public BlockPos m_121945_(Direction d) {
        return m_5484_(d, 1);
    }

    public BlockPos m_7494_() {
        return m_6630_(1);
    }

    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    public BlockPos m_7495_() {
        return m_6625_(1);
    }

    public BlockPos m_6625_(int n) {
        return m_7918_(0, -n, 0);
    }

    /**
     * Returns a fresh copy, where Minecraft's immutable BlockPos returns itself.
     */
    public BlockPos m_7949_() {
        return new BlockPos(m_123341_(), m_123342_(), m_123343_());
    }

    public Vec3 m_252807_() {
        return Vec3.m_82512_(this);
    }

    /**
     * Builds every position eagerly as a fresh instance, with x fastest, then z, then y, and
     * accepts corners in either order; Minecraft yields one reused mutable cursor with x fastest,
     * then y, then z.
     */
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                    out.add(new BlockPos(x, y, z));
                }
            }
        }
        return out;
    }

    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            m_142451_(x);
            m_142448_(y);
            m_142443_(z);
            return this;
        }

        /** setWithOffset: the given position moved one step in the direction. */
        public MutableBlockPos m_122159_(Vec3i pos, Direction d) {
            return m_122178_(pos.m_123341_() + d.m_122429_(), pos.m_123342_() + d.m_122430_(), pos.m_123343_() + d.m_122431_());
        }

        @Override
        public MutableBlockPos m_142451_(int x) {
            super.m_142451_(x);
            return this;
        }

        @Override
        public MutableBlockPos m_142448_(int y) {
            super.m_142448_(y);
            return this;
        }

        @Override
        public MutableBlockPos m_142443_(int z) {
            super.m_142443_(z);
            return this;
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }
    }
}
