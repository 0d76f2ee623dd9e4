// Stand-in for Valkyrien Skies: PhysLevel, the physics world handed to ShipPhysicsListener.physTick.
package org.valkyrienskies.core.api.world;

import org.valkyrienskies.core.api.ships.PhysShip;

public interface PhysLevel {
    String getDimension();

    PhysShip getShipById(long id);
}
