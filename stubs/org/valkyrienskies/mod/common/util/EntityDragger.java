// Stand-in for Valkyrien Skies: EntityDragger, carries entities standing on ships along with each physics step.
package org.valkyrienskies.mod.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServer;
import org.valkyrienskies.core.impl.world.ServerShipWorld;

public final class EntityDragger {
    private static final Map<ServerShipWorld, Set<Entity>> TRACKED = new WeakHashMap<>();

    private EntityDragger() {
    }

    private static synchronized Set<Entity> tracked(ServerShipWorld world) {
        return TRACKED.computeIfAbsent(world, w -> Collections.newSetFromMap(new WeakHashMap<>()));
    }

    /** The entity stands on the ship: remember it and carry it by the ship's latest step if not done this tick. */
    public static void dragImmediately(Entity entity, Ship ship) {
        EntityDraggingInformation info = entity.getDraggingInformation();
        info.setLastShipStoodOn(ship.getId());
        ServerShipWorld world = ServerShipWorld.of(entity.m_9236_());
        tracked(world).add(entity);
        if (info.lastDragPhysTick != world.getPhysTicks() && ship instanceof ShipObjectServer object) {
            drag(entity, info, object, world.getPhysTicks());
        }
    }

    /** After each physics tick: carry every entity still being dragged, and age its dragging information. */
    public static void dragTracked(ServerShipWorld world) {
        Set<Entity> set = tracked(world);
        for (Entity entity : new ArrayList<>(set)) {
            EntityDraggingInformation info = entity.getDraggingInformation();
            Long shipId = info.getLastShipStoodOn();
            ShipObjectServer ship = shipId == null ? null : (ShipObjectServer) world.getLoadedShips().getById(shipId);
            if (entity.m_213877_() || entity.m_9236_() != world.getLevel() || ship == null || !info.isEntityBeingDraggedByAShip()) {
                set.remove(entity);
                continue;
            }
            drag(entity, info, ship, world.getPhysTicks());
            info.setTicksSinceStoodOnShip(info.getTicksSinceStoodOnShip() + 1);
        }
    }

    private static void drag(Entity entity, EntityDraggingInformation info, ShipObjectServer ship, long physTick) {
        info.lastDragPhysTick = physTick;
        // The ship's latest step as one world -> world motion: previous world -> ship, then ship -> current world.
        Matrix4d step = new Matrix4d(ship.getTransform().getShipToWorld()).mul(ship.getPrevTransform().getWorldToShip());
        Vector3d before = new Vector3d(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        Vector3d movement = step.transformPosition(new Vector3d(before)).sub(before);
        Quaterniond turn = new Quaterniond(ship.getTransform().getShipToWorldRotation())
            .mul(new Quaterniond(ship.getPrevTransform().getShipToWorldRotation()).conjugate());
        Vector3d forward = turn.transform(new Vector3d(0, 0, 1));
        double yaw = Math.toDegrees(Math.atan2(-forward.x, forward.z));
        if (entity.m_20159_()) {
            return; // a passenger is placed by its vehicle
        }
        if (movement.lengthSquared() > 0.0) {
            entity.m_6034_(before.x + movement.x, before.y + movement.y, before.z + movement.z);
        }
        if (yaw != 0.0) {
            entity.m_146922_((float) (entity.m_146908_() + yaw));
        }
    }
}
