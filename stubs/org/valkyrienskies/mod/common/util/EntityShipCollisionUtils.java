// Stand-in for Valkyrien Skies: EntityShipCollisionUtils, entities collide with ship blocks, are carried by the ship they stand on, leave the shipyard.
package org.valkyrienskies.mod.common.util;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public final class EntityShipCollisionUtils {
    /** Larger queries (a huge box against a ship) are skipped rather than scanned. */
    private static final int MAX_CELLS = 32768;

    private EntityShipCollisionUtils() {
    }

    /** Adds the world boxes (bounds of each turned block) of every solid ship block near the area. */
    public static void addShipBoxes(Level level, AABB area, List<AABB> out) {
        for (Ship ship : VSGameUtilsKt.getShipsIntersecting(level, area)) {
            collect(level, ship, area, out);
        }
    }

    /** An entity that landed on a ship block is noted as standing on that ship and carried with it. */
    public static void noteShipStoodOn(Entity entity) {
        AABB box = entity.m_20191_();
        AABB feet = new AABB(box.f_82288_, box.f_82289_ - 0.05, box.f_82290_, box.f_82291_, box.f_82289_ + 0.01, box.f_82293_);
        List<AABB> found = new java.util.ArrayList<>();
        for (Ship ship : VSGameUtilsKt.getShipsIntersecting(entity.m_9236_(), feet)) {
            found.clear();
            collect(entity.m_9236_(), ship, feet, found);
            for (AABB solid : found) {
                if (solid.m_82381_(feet)) {
                    entity.vs$dragImmediately(ship);
                    return;
                }
            }
        }
    }

    /**
     * An entity added inside a ship's shipyard is put at its world position, through the ship's transform. Players
     * are left alone: the host adds a joining player by its own path, which Valkyrien Skies does not hook.
     */
    public static void moveOutOfShipyard(Level level, Entity entity) {
        Ship ship = VSGameUtilsKt.getLoadedShipManagingPos(level, entity.m_20183_());
        if (ship != null && !(entity instanceof net.minecraft.world.entity.player.Player)) {
            Vector3d p = ship.getTransform().getShipToWorld().transformPosition(new Vector3d(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()));
            entity.m_7678_(p.x, p.y, p.z, entity.m_146908_(), entity.m_146909_());
        }
    }

    private static void collect(Level level, Ship ship, AABB area, List<AABB> out) {
        Matrix4dc toShip = ship.getTransform().getWorldToShip();
        Matrix4dc toWorld = ship.getTransform().getShipToWorld();
        double[] local = bounds(toShip, area.f_82288_, area.f_82289_, area.f_82290_, area.f_82291_, area.f_82292_, area.f_82293_);
        int x0 = (int) Math.floor(local[0]), y0 = (int) Math.floor(local[1]), z0 = (int) Math.floor(local[2]);
        int x1 = (int) Math.floor(local[3]), y1 = (int) Math.floor(local[4]), z1 = (int) Math.floor(local[5]);
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > MAX_CELLS) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    pos.m_122178_(x, y, z);
                    if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                        double[] w = bounds(toWorld, x, y, z, x + 1, y + 1, z + 1);
                        out.add(new AABB(w[0], w[1], w[2], w[3], w[4], w[5]));
                    }
                }
            }
        }
    }

    /** The axis-aligned bounds of a box's eight corners after the transform: {minX, minY, minZ, maxX, maxY, maxZ}. */
    private static double[] bounds(Matrix4dc m, double ax, double ay, double az, double bx, double by, double bz) {
        double[] r = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        Vector3d p = new Vector3d();
        for (int i = 0; i < 8; i++) {
            m.transformPosition(p.set((i & 1) == 0 ? ax : bx, (i & 2) == 0 ? ay : by, (i & 4) == 0 ? az : bz));
            r[0] = Math.min(r[0], p.x); r[1] = Math.min(r[1], p.y); r[2] = Math.min(r[2], p.z);
            r[3] = Math.max(r[3], p.x); r[4] = Math.max(r[4], p.y); r[5] = Math.max(r[5], p.z);
        }
        // Rounding noise of the transform must not make a block on the grid reach into the next cell.
        for (int i = 0; i < 6; i++) r[i] = Math.rint(r[i] * 1e6) / 1e6;
        return r;
    }
}
