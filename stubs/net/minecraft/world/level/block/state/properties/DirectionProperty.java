// Stand-in for Minecraft (host): DirectionProperty, only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    protected DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class);
        this.values = List.copyOf(values);
    }

    public static DirectionProperty m_61546_(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values));
    }

    @Override
    public Collection<Direction> m_6908_() {
        return values;
    }
}
