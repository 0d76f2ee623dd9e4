package net.lanriren.ancientwarfare.worldwar.client;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

/** Roster filtering that keeps roster order; a null member collection means no filter. */
public final class HeadquartersRosterView {
    private HeadquartersRosterView() {}

    public static <T, I> List<T> filter(List<T> roster, Collection<I> members, Function<T, I> id) {
        // With no filter this returns the roster instance itself, not a copy. An empty collection
        // gives an empty list.
        if (members == null) return roster;
        HashSet<I> membership = new HashSet<>(members);
        return roster.stream().filter(unit -> membership.contains(id.apply(unit))).toList();
    }
}
