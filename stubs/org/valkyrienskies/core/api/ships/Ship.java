// Stand-in for Valkyrien Skies: Ship, only the members the addon calls.
package org.valkyrienskies.core.api.ships;

import org.joml.Vector3dc;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

public interface Ship {
    long getId();

    String getSlug();

    ShipTransform getTransform();

    /** Block bounds in the shipyard, both ends inclusive; null when the ship has no blocks. */
    AABBic getShipAABB();

    AABBdc getWorldAABB();

    String getChunkClaimDimension();

    Vector3dc getVelocity();

    Vector3dc getAngularVelocity();
}
