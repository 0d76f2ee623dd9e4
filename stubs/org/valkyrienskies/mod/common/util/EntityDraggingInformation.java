// Stand-in for Valkyrien Skies: EntityDraggingInformation, which ship an entity stands on and how it was carried.
package org.valkyrienskies.mod.common.util;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class EntityDraggingInformation {
    /** An entity keeps being carried this many physics ticks after it last stood on the ship. */
    public static final int TICKS_TO_DRAG = 3;

    private Long lastShipStoodOn;
    private int ticksSinceStoodOnShip;
    private final Vector3d addedMovementLastTick = new Vector3d();
    private double addedYawRotLastTick;
    long lastDragPhysTick = -1;

    public Long getLastShipStoodOn() { return lastShipStoodOn; }

    public void setLastShipStoodOn(Long shipId) {
        this.lastShipStoodOn = shipId;
        this.ticksSinceStoodOnShip = 0;
    }

    public int getTicksSinceStoodOnShip() { return ticksSinceStoodOnShip; }
    public void setTicksSinceStoodOnShip(int ticks) { this.ticksSinceStoodOnShip = ticks; }

    public Vector3dc getAddedMovementLastTick() { return addedMovementLastTick; }
    public void setAddedMovementLastTick(Vector3dc movement) { addedMovementLastTick.set(movement); }

    public double getAddedYawRotLastTick() { return addedYawRotLastTick; }
    public void setAddedYawRotLastTick(double yaw) { this.addedYawRotLastTick = yaw; }

    public boolean isEntityBeingDraggedByAShip() {
        return lastShipStoodOn != null && ticksSinceStoodOnShip < TICKS_TO_DRAG;
    }

    @Override
    public String toString() {
        return "EntityDraggingInformation[ship=" + lastShipStoodOn + ", ticksSince=" + ticksSinceStoodOnShip + "]";
    }
}
