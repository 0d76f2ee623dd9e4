// Stand-in for Valkyrien Skies: RaycastUtilsKt, the clip its Level mixin uses, which also meets ship blocks.
package org.valkyrienskies.mod.common.world;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public final class RaycastUtilsKt {
    private RaycastUtilsKt() {
    }

    /**
     * The nearest of the world hit and each ship's hit: the ray is carried into the ship's shipyard and clipped there.
     * A ship hit keeps its shipyard block position and ship-space face; its location is put back in world space.
     */
    public static BlockHitResult clipIncludeShips(Level level, ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        BlockHitResult best = level.clipBlocks(context);
        double bestDistance = best.m_6662_() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : from.m_82557_(best.m_82450_());
        for (Ship ship : VSGameUtilsKt.getShipsIntersecting(level, new AABB(from, to))) {
            BlockHitResult hit = level.clipBlocks(context.withEnds(
                transform(ship.getTransform().getWorldToShip(), from), transform(ship.getTransform().getWorldToShip(), to)));
            if (hit.m_6662_() == HitResult.Type.MISS) {
                continue;
            }
            Vec3 location = transform(ship.getTransform().getShipToWorld(), hit.m_82450_());
            double distance = from.m_82557_(location);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new BlockHitResult(location, hit.m_82434_(), hit.m_82425_(), hit.m_82436_());
            }
        }
        return best;
    }

    private static Vec3 transform(Matrix4dc matrix, Vec3 point) {
        Vector3d p = matrix.transformPosition(new Vector3d(point.f_82479_, point.f_82480_, point.f_82481_));
        return new Vec3(p.x, p.y, p.z);
    }
}
