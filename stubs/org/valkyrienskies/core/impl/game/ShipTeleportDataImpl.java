// Stand-in for Valkyrien Skies: ShipTeleportDataImpl, the new pose of a teleported ship (null newPosInShip keeps it).
package org.valkyrienskies.core.impl.game;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.ShipTeleportData;

public final class ShipTeleportDataImpl implements ShipTeleportData {
    private final Vector3dc newPos;
    private final Quaterniondc newRot;
    private final Vector3dc newVel;
    private final Vector3dc newOmega;
    private final Double newScale;
    private final Vector3dc newPosInShip;

    /**
     * The newDimension argument is dropped here, so a teleport never changes a ship's dimension;
     * Valkyrien Skies keeps it and can move the ship to that dimension.
     */
    public ShipTeleportDataImpl(Vector3dc newPos, Quaterniondc newRot, Vector3dc newVel, Vector3dc newOmega,
            String newDimension, Double newScale, Vector3dc newPosInShip) {
        this.newPos = new Vector3d(newPos);
        this.newRot = new Quaterniond(newRot);
        this.newVel = newVel == null ? new Vector3d() : new Vector3d(newVel);
        this.newOmega = newOmega == null ? new Vector3d() : new Vector3d(newOmega);
        this.newScale = newScale;
        this.newPosInShip = newPosInShip == null ? null : new Vector3d(newPosInShip);
    }

    @Override public Vector3dc getNewPos() { return newPos; }
    @Override public Quaterniondc getNewRot() { return newRot; }
    @Override public Vector3dc getNewVel() { return newVel; }
    @Override public Vector3dc getNewOmega() { return newOmega; }
    @Override public Double getNewScale() { return newScale; }
    @Override public Vector3dc getNewPosInShip() { return newPosInShip; }
}
