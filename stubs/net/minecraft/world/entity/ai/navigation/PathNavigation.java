// Stand-in for Minecraft (host): PathNavigation, only the members the mod calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Walks its mob straight toward a target through the mob's MoveControl; there is no path search. */
public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    @Nullable protected Path f_26496_;
    protected double f_26497_;
    protected int f_26498_;
    private int stuckTicks;
    private Vec3 lastPosition = Vec3.f_82478_;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /** createPath(pos, accuracy): checks the straight walk to {@code pos} over the terrain. */
    @Nullable
    public Path m_7864_(BlockPos pos, int accuracy) {
        return new Path(pos, walkable(pos, accuracy));
    }

    /** createPath(x, y, z, accuracy) */
    @Nullable
    public Path m_26524_(double x, double y, double z, int accuracy) { return m_7864_(BlockPos.m_274561_(x, y, z), accuracy); }

    /** createPath(entity, accuracy) */
    @Nullable
    public Path m_6570_(Entity entity, int accuracy) { return m_7864_(entity.m_20183_(), accuracy); }

    private boolean solid(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        return !f_26495_.m_8055_(pos).m_60812_(f_26495_, pos).m_83281_();
    }

    /** Steps along the straight line; each column may rise one block (with headroom) or drop up to three. */
    private boolean walkable(BlockPos target, int accuracy) {
        double sx = f_26494_.m_20185_(), sz = f_26494_.m_20189_();
        double tx = target.m_123341_() + 0.5D, tz = target.m_123343_() + 0.5D;
        int y = Mth.m_14107_(f_26494_.m_20186_() + 0.5D);
        double dist = Math.sqrt((tx - sx) * (tx - sx) + (tz - sz) * (tz - sz));
        int steps = Math.max(1, (int) Math.ceil(dist / 0.5D));
        int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            int x = Mth.m_14107_(sx + (tx - sx) * t), z = Mth.m_14107_(sz + (tz - sz) * t);
            if (x == lastX && z == lastZ) continue;
            lastX = x;
            lastZ = z;
            if (solid(x, y, z) || solid(x, y + 1, z)) {
                if (solid(x, y + 1, z) || solid(x, y + 2, z)) return false;
                y++;
            } else {
                int drop = 0;
                while (!solid(x, y - 1, z) && drop < 4 && y > f_26495_.m_141937_()) {
                    y--;
                    drop++;
                }
                if (drop > 3) return false;
            }
        }
        return Math.abs(y - target.m_123342_()) <= Math.max(1, accuracy);
    }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_26524_(x, y, z, 1), speed);
    }

    /** moveTo(entity, speed) */
    public boolean m_5624_(Entity entity, double speed) {
        return m_26536_(m_6570_(entity, 1), speed);
    }

    /** moveTo(path, speed) */
    public boolean m_26536_(@Nullable Path path, double speed) {
        if (path == null) {
            f_26496_ = null;
            return false;
        }
        f_26496_ = path;
        f_26497_ = speed;
        stuckTicks = 0;
        lastPosition = f_26494_.m_20182_();
        return true;
    }

    /** isDone */
    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }

    /** stop */
    public void m_26573_() { f_26496_ = null; }

    /** tick: aims the move control at the target until the mob is there, or stuck for 60 ticks. */
    public void m_7638_() {
        ++f_26498_;
        if (m_26571_()) return;
        BlockPos target = f_26496_.m_77406_();
        double tx = target.m_123341_() + 0.5D, ty = target.m_123342_(), tz = target.m_123343_() + 0.5D;
        double dx = tx - f_26494_.m_20185_(), dz = tz - f_26494_.m_20189_();
        double reach = Math.max(0.5D, f_26494_.m_20205_() * 0.75D);
        if (dx * dx + dz * dz < reach * reach && Math.abs(ty - f_26494_.m_20186_()) < 1.5D) {
            f_26496_.markDone();
            return;
        }
        if (f_26498_ % 20 == 0) {
            if (f_26494_.m_20182_().m_82557_(lastPosition) < 0.0625D) {
                if (++stuckTicks >= 3) {
                    m_26573_();
                    return;
                }
            } else {
                stuckTicks = 0;
            }
            lastPosition = f_26494_.m_20182_();
        }
        f_26494_.m_21566_().m_6849_(tx, ty, tz, f_26497_);
    }
}
