// Stand-in for Valkyrien Skies: ServerShip, only the members the addon calls.
package org.valkyrienskies.core.api.ships;

import java.util.function.Supplier;

import org.valkyrienskies.core.api.ships.properties.ShipInertiaData;

public interface ServerShip extends Ship {
    void setStatic(boolean isStatic);

    ShipInertiaData getInertiaData();

    <T> T getAttachment(Class<T> type);

    <T> T getOrPutAttachment(Class<T> type, Supplier<T> factory);
}
