// Stand-in for Valkyrien Skies: PhysShip, the physics-side view of a ship during one physics tick.
package org.valkyrienskies.core.api.ships;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

public interface PhysShip {
    boolean isStatic();

    ShipTransform getTransform();

    double getMass();

    Vector3dc getVelocity();

    Vector3dc getAngularVelocity();

    /** Moment of inertia about the centre of mass, in ship (model) axes. */
    Matrix3dc getMomentOfInertia();

    /** A world-frame force acting at a shipyard (model) position. */
    void applyWorldForceToModelPos(Vector3dc force, Vector3dc modelPos);

    void applyWorldForce(Vector3dc force);

    void applyWorldTorque(Vector3dc torque);
}
