// Stand-in for Valkyrien Skies: ShipTransform, only the members the addon calls.
package org.valkyrienskies.core.api.ships.properties;

import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface ShipTransform {
    /** Centre of mass in world coordinates. */
    Vector3dc getPositionInWorld();

    /** Centre of mass in shipyard coordinates. */
    Vector3dc getPositionInShip();

    Quaterniondc getShipToWorldRotation();

    Vector3dc getShipToWorldScaling();

    Matrix4dc getShipToWorld();

    Matrix4dc getWorldToShip();
}
