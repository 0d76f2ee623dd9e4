// Stand-in for Valkyrien Skies: ShipInertiaData, mass and inertia computed from a ship's blocks.
package org.valkyrienskies.core.api.ships.properties;

import org.joml.Matrix3dc;

public interface ShipInertiaData {
    double getShipMass();

    /** About the centre of mass, in ship axes. */
    Matrix3dc getMomentOfInertiaTensor();
}
