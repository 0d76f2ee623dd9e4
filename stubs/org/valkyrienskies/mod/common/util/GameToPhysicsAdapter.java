// Stand-in for Valkyrien Skies: GameToPhysicsAdapter, forces and torques queued from game code for the next physics tick.
package org.valkyrienskies.mod.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.PhysShip;

public final class GameToPhysicsAdapter {
    private final Map<Long, Queued> queued = new HashMap<>();

    private static final class Queued {
        final Vector3d worldForce = new Vector3d();
        final Vector3d worldTorque = new Vector3d();
        /** Pairs of (force in ship axes, position in the shipyard). */
        final List<Vector3d[]> modelForces = new ArrayList<>();
    }

    private synchronized Queued of(long shipId) {
        return queued.computeIfAbsent(shipId, id -> new Queued());
    }

    /** A world-frame force through the centre of mass. */
    public synchronized void applyInvariantForce(long shipId, Vector3dc force) {
        of(shipId).worldForce.add(force);
    }

    /** A world-frame torque. */
    public synchronized void applyInvariantTorque(long shipId, Vector3dc torque) {
        of(shipId).worldTorque.add(torque);
    }

    public synchronized void applyWorldTorque(long shipId, Vector3dc torque) {
        of(shipId).worldTorque.add(torque);
    }

    /** A force in ship axes acting at a shipyard position; it turns with the ship. */
    public synchronized void applyModelForce(long shipId, Vector3dc force, Vector3dc modelPos) {
        of(shipId).modelForces.add(new Vector3d[] {new Vector3d(force), new Vector3d(modelPos)});
    }

    /** Hands what was queued for one ship to its physics view (called by the physics tick). */
    public synchronized void applyQueued(long shipId, PhysShip ship) {
        Queued q = queued.get(shipId);
        if (q == null) {
            return;
        }
        ship.applyWorldForce(q.worldForce);
        ship.applyWorldTorque(q.worldTorque);
        for (Vector3d[] pair : q.modelForces) {
            Vector3d worldForce = ship.getTransform().getShipToWorldRotation().transform(pair[0], new Vector3d());
            ship.applyWorldForceToModelPos(worldForce, pair[1]);
        }
    }

    public synchronized void clear() {
        queued.clear();
    }
}
