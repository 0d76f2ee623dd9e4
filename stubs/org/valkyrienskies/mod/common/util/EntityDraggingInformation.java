// Stand-in for Valkyrien Skies: EntityDraggingInformation, which ship an entity stands on and whether it is still carried.
package org.valkyrienskies.mod.common.util;

import org.joml.Vector3dc;

public final class EntityDraggingInformation {
    /** An entity keeps being carried this many physics ticks after it last stood on the ship. */
    public static final int TICKS_TO_DRAG = 3;

    private Long lastShipStoodOn;
    private int ticksSinceStoodOnShip;
    long lastDragPhysTick = -1;

    public Long getLastShipStoodOn() { return lastShipStoodOn; }

    public void setLastShipStoodOn(Long shipId) {
        this.lastShipStoodOn = shipId;
        this.ticksSinceStoodOnShip = 0;
    }

    public int getTicksSinceStoodOnShip() { return ticksSinceStoodOnShip; }
    public void setTicksSinceStoodOnShip(int ticks) { this.ticksSinceStoodOnShip = ticks; }

    public void setAddedMovementLastTick(Vector3dc movement) { }

    public void setAddedYawRotLastTick(double yaw) { }

    public boolean isEntityBeingDraggedByAShip() {
        return lastShipStoodOn != null && ticksSinceStoodOnShip < TICKS_TO_DRAG;
    }

    @Override
    public String toString() {
        return "EntityDraggingInformation[ship=" + lastShipStoodOn + ", ticksSince=" + ticksSinceStoodOnShip + "]";
    }
}
