// Stand-in for Valkyrien Skies: ShipMountedToData, the ship a passenger is mounted to and the mount point in the shipyard.
package org.valkyrienskies.mod.common.entity;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.LoadedShip;

public final class ShipMountedToData {
    private final LoadedShip shipMountedTo;
    private final Vector3dc mountPosInShip;

    public ShipMountedToData(LoadedShip shipMountedTo, Vector3dc mountPosInShip) {
        this.shipMountedTo = shipMountedTo;
        this.mountPosInShip = new Vector3d(mountPosInShip);
    }

    public LoadedShip getShipMountedTo() { return shipMountedTo; }
    public Vector3dc getMountPosInShip() { return mountPosInShip; }

    /** The mount point in world coordinates under the ship's current pose. */
    public Vector3d getMountPosInWorld() {
        return shipMountedTo.getTransform().getShipToWorld().transformPosition(new Vector3d(mountPosInShip));
    }
}
