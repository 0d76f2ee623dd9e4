// Stand-in for Valkyrien Skies: ShipMountedToData, the ship a passenger is mounted to and the mount point in the shipyard, as a vehicle hands them over (nothing reads them).
package org.valkyrienskies.mod.common.entity;

import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.LoadedShip;

public final class ShipMountedToData {
    public ShipMountedToData(LoadedShip shipMountedTo, Vector3dc mountPosInShip) {
    }
}
