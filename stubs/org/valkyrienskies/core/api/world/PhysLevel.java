// Stand-in for Valkyrien Skies: PhysLevel, the physics world handed to ShipPhysicsListener.physTick.
package org.valkyrienskies.core.api.world;

public interface PhysLevel {
}
