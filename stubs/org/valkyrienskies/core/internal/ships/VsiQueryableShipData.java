// Stand-in for Valkyrien Skies: VsiQueryableShipData, a set of ships looked up by id or by world box.
package org.valkyrienskies.core.internal.ships;

import java.util.List;

import org.joml.primitives.AABBdc;
import org.valkyrienskies.core.api.ships.Ship;

public interface VsiQueryableShipData<T extends Ship> extends Iterable<T> {
    T getById(long id);

    List<T> getIntersecting(AABBdc worldBox);

    int size();
}
