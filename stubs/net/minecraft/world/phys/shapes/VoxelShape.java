// Stand-in for Minecraft (host): VoxelShape, only the members the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape is a plain list of boxes, in block-local coordinates (0..1 for a full cube). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public List<AABB> m_83299_() {
        return boxes;
    }

    /** Drops boxes that lie inside another box of the shape. */
    public VoxelShape m_83296_() {
        // Minecraft's optimize rebuilds the shape from its voxel grid into merged boxes, but this
        // one only drops a box lying inside another, keeping the earlier of two equal boxes and
        // leaving overlapping ones as they are.
        List<AABB> kept = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            AABB a = boxes.get(i);
            boolean covered = false;
            for (int j = 0; j < boxes.size() && !covered; j++) {
                AABB b = boxes.get(j);
                if (i != j && contains(b, a) && (!contains(a, b) || j < i)) {
                    covered = true;
                }
            }
            if (!covered) {
                kept.add(a);
            }
        }
        return kept.size() == boxes.size() ? this : new VoxelShape(kept);
    }

    private static boolean contains(AABB outer, AABB inner) {
        return outer.f_82288_ <= inner.f_82288_ && outer.f_82289_ <= inner.f_82289_ && outer.f_82290_ <= inner.f_82290_
                && outer.f_82291_ >= inner.f_82291_ && outer.f_82292_ >= inner.f_82292_ && outer.f_82293_ >= inner.f_82293_;
    }

    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            max = Math.max(max, switch (axis) {
                case X -> b.f_82291_;
                case Y -> b.f_82292_;
                case Z -> b.f_82293_;
            });
        }
        return max;
    }

    public VoxelShape m_83216_(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB b : boxes) {
            moved.add(new AABB(b.f_82288_ + dx, b.f_82289_ + dy, b.f_82290_ + dz,
                    b.f_82291_ + dx, b.f_82292_ + dy, b.f_82293_ + dz));
        }
        return new VoxelShape(moved);
    }

    /** Ray from {@code from} to {@code to} against this shape placed at {@code pos}; null when it misses. */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) {
            return null;
        }
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        if (dx * dx + dy * dy + dz * dz < 1.0E-7) {
            return null;
        }
        double ox = pos.m_123341_(), oy = pos.m_123342_(), oz = pos.m_123343_();
        double px = from.f_82479_ + dx * 0.001 - ox, py = from.f_82480_ + dy * 0.001 - oy, pz = from.f_82481_ + dz * 0.001 - oz;
        for (AABB b : boxes) {
            if (px >= b.f_82288_ && px < b.f_82291_ && py >= b.f_82289_ && py < b.f_82292_ && pz >= b.f_82290_ && pz < b.f_82293_) {
                Vec3 at = new Vec3(px + ox, py + oy, pz + oz);
                return new BlockHitResult(at, nearest(dx, dy, dz).m_122424_(), pos, true);
            }
        }
        double best = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        for (AABB b : boxes) {
            double[] hit = clipBox(from.f_82479_ - ox, from.f_82480_ - oy, from.f_82481_ - oz, dx, dy, dz, b);
            if (hit != null && hit[0] < best) {
                best = hit[0];
                bestFace = FACES[(int) hit[1]];
            }
        }
        if (bestFace == null) {
            return null;
        }
        return new BlockHitResult(new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best),
                bestFace, pos, false);
    }

    private static final Direction[] FACES = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    /** Slab test on a segment start + t*delta, t in [0,1]; returns {t, face index} of the entry face or null. */
    static double[] clipBox(double sx, double sy, double sz, double dx, double dy, double dz, AABB b) {
        double tEnter = 0.0, tExit = 1.0;
        int face = -1;
        double[] s = {sx, sy, sz}, d = {dx, dy, dz};
        double[] lo = {b.f_82288_, b.f_82289_, b.f_82290_}, hi = {b.f_82291_, b.f_82292_, b.f_82293_};
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1.0E-12) {
                if (s[a] < lo[a] || s[a] > hi[a]) {
                    return null;
                }
                continue;
            }
            double t1 = (lo[a] - s[a]) / d[a], t2 = (hi[a] - s[a]) / d[a];
            int f1 = a * 2, f2 = a * 2 + 1;
            if (t1 > t2) {
                double t = t1; t1 = t2; t2 = t;
                int f = f1; f1 = f2; f2 = f;
            }
            if (t1 > tEnter) {
                tEnter = t1;
                face = f1;
            }
            tExit = Math.min(tExit, t2);
            if (tEnter > tExit) {
                return null;
            }
        }
        // A segment starting inside the box (no entry face) is not a surface hit.
        return face < 0 ? null : new double[] {tEnter, face};
    }

    /**
     * Ties prefer x, then y. Minecraft's getNearest keeps the first best match in the order DOWN,
     * UP, NORTH, SOUTH, WEST, EAST, so (1, 1, 0) gives EAST here but UP there.
     */
    static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) {
            return x >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return y >= 0 ? Direction.UP : Direction.DOWN;
        }
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
