// Stand-in for Minecraft (host): BlockState, only the members the mod calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One block kind with one value for each of its properties; made once per combination by StateDefinition. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return tag.contains(owner);
    }

    public boolean m_60795_() {
        return owner.f_60439_.isAir;
    }

    public boolean m_247087_() {
        return owner.f_60439_.replaceable;
    }

    public FluidState m_60819_() {
        return owner.m_5888_(this);
    }

    public boolean m_155947_() {
        return owner instanceof EntityBlock;
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (current.equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        BlockState state = owner.m_49965_().lookup(changed);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        return state;
    }

    public BlockState m_60717_(Rotation rotation) {
        return owner.m_6843_(this, rotation);
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner.f_60439_.destroyTime;
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return owner.f_60439_.mapColor;
    }

    public boolean m_60815_() {
        return owner.f_60439_.canOcclude;
    }

    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.m_5940_(this, level, pos, context);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return m_60742_(level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.m_5939_(this, level, pos, context);
    }

    /** blocksMotion: anything with a collision shape stops movement. */
    public boolean m_280555_() {
        // Goes by a non-empty collision shape alone, unlike the game, which also rules out cobweb
        // and bamboo sapling and checks the state's solid flag.
        return !owner.m_5939_(this, null, BlockPos.f_121853_, CollisionContext.m_82749_()).m_83281_();
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return owner.m_7898_(this, level, pos);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(owner.toString());
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(e.getKey().m_61708_()).append('=').append(e.getValue().toString().toLowerCase(java.util.Locale.ROOT));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
