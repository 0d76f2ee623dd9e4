// Stand-in for Valkyrien Skies: QueryableShipDataImpl, ships kept by id in creation order.
package org.valkyrienskies.core.impl.game.ships;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.primitives.AABBdc;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.internal.ships.VsiQueryableShipData;

public final class QueryableShipDataImpl<T extends Ship> implements VsiQueryableShipData<T> {
    private final Map<Long, T> byId = new LinkedHashMap<>();

    public void add(T ship) { byId.put(ship.getId(), ship); }
    public T remove(long id) { return byId.remove(id); }

    @Override public T getById(long id) { return byId.get(id); }
    @Override public int size() { return byId.size(); }

    @Override
    public List<T> getIntersecting(AABBdc box) {
        List<T> result = new ArrayList<>();
        for (T ship : byId.values()) {
            AABBdc w = ship.getWorldAABB();
            if (w.minX() <= box.maxX() && w.maxX() >= box.minX() && w.minY() <= box.maxY() && w.maxY() >= box.minY()
                    && w.minZ() <= box.maxZ() && w.maxZ() >= box.minZ()) {
                result.add(ship);
            }
        }
        return result;
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "QueryableShipData" + byId.values();
    }
}
