// Stand-in for Valkyrien Skies: IEntityDraggingInformationProvider, implemented by every Entity.
package org.valkyrienskies.mod.common.util;

import org.valkyrienskies.core.api.ships.Ship;

public interface IEntityDraggingInformationProvider {
    EntityDraggingInformation getDraggingInformation();

    /** Marks the entity as standing on the ship and moves it along with the ship's latest physics step. */
    void vs$dragImmediately(Ship ship);
}
