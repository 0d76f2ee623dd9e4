// Stand-in for Minecraft (host): StateDefinition, only the members the mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/** Every combination of the owner's property values, each made once, so equal states are the same object. */
public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final List<S> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties,
            BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.m_6908_()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> c : combos) {
            Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(c);
            S state = factory.apply(owner, values);
            states.add(state);
            byValues.put(values, state);
        }
    }

    public S m_61090_() {
        return states.get(0);
    }

    /** The state with exactly these values, or null if the values do not fit this definition. */
    public S lookup(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> p : added) {
                // Only duplicate names are rejected here; the game also rejects properties with
                // fewer than two values and names or value names that break its naming pattern.
                if (properties.containsKey(p.m_61708_())) {
                    throw new IllegalArgumentException(owner + " has duplicate property: " + p.m_61708_());
                }
                properties.put(p.m_61708_(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            // Keeps properties in the order they were added, whereas the game sorts them by name.
            return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }
}
