// Stand-in for Valkyrien Skies: ShipTransformImpl, an immutable shipyard -> world pose (translation, rotation, scale).
package org.valkyrienskies.core.impl.game.ships;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

public final class ShipTransformImpl implements ShipTransform {
    private final Vector3d positionInWorld;
    private final Vector3d positionInShip;
    private final Quaterniond rotation;
    private final Vector3d scaling;
    private final Matrix4d shipToWorld;
    private final Matrix4d worldToShip;

    public ShipTransformImpl(Vector3dc positionInWorld, Vector3dc positionInShip, Quaterniondc rotation, Vector3dc scaling) {
        this.positionInWorld = new Vector3d(positionInWorld);
        this.positionInShip = new Vector3d(positionInShip);
        this.rotation = new Quaterniond(rotation).normalize();
        this.scaling = new Vector3d(scaling);
        // world = positionInWorld + R * S * (ship - positionInShip)
        this.shipToWorld = new Matrix4d()
            .translation(positionInWorld)
            .rotate(this.rotation)
            .scale(scaling)
            .translate(-positionInShip.x(), -positionInShip.y(), -positionInShip.z());
        this.worldToShip = shipToWorld.invert(new Matrix4d());
    }

    /** The same pose with its reference point moved to another shipyard position (the block placement is unchanged). */
    public ShipTransformImpl withPositionInShip(Vector3dc newPositionInShip) {
        Vector3d world = shipToWorld.transformPosition(new Vector3d(newPositionInShip));
        return new ShipTransformImpl(world, newPositionInShip, rotation, scaling);
    }

    @Override public Vector3dc getPositionInWorld() { return positionInWorld; }
    @Override public Vector3dc getPositionInShip() { return positionInShip; }
    @Override public Quaterniondc getShipToWorldRotation() { return rotation; }
    @Override public Vector3dc getShipToWorldScaling() { return scaling; }
    @Override public Matrix4dc getShipToWorld() { return shipToWorld; }
    @Override public Matrix4dc getWorldToShip() { return worldToShip; }

    @Override
    public String toString() {
        return "ShipTransform[world=" + positionInWorld + ", ship=" + positionInShip + ", rotation=" + rotation + "]";
    }
}
