// Stand-in for Valkyrien Skies: ShipTeleportData, where a teleported ship ends up.
package org.valkyrienskies.core.api.ships;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface ShipTeleportData {
    Vector3dc getNewPos();

    Quaterniondc getNewRot();

    Vector3dc getNewVel();

    Vector3dc getNewOmega();

    Double getNewScale();

    Vector3dc getNewPosInShip();
}
