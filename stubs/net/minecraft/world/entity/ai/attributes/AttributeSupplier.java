// Stand-in for Minecraft (host): AttributeSupplier, only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

/** The attribute set of an entity type: each attribute with its base value. */
public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Collections.unmodifiableMap(new LinkedHashMap<>(instances));
    }

    private AttributeInstance instance(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance;
    }

    /** getValue */
    public double m_22245_(Attribute attribute) { return instance(attribute).m_22135_(); }
    /** createInstance: a fresh instance holding this set's base value */
    @Nullable
    public AttributeInstance m_22250_(Attribute attribute) {
        // Minecraft's createInstance also takes a change callback for the new instance; this stub
        // takes none.
        AttributeInstance base = instances.get(attribute);
        if (base == null) return null;
        AttributeInstance copy = new AttributeInstance(attribute);
        copy.m_22102_(base);
        return copy;
    }

    public Iterable<Attribute> attributes() { return instances.keySet(); }

    /** builder */
    public static Builder m_22244_() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        private boolean instanceFrozen;

        public Builder() {}

        private AttributeInstance create(Attribute attribute) {
            // Here any add after build throws; in Minecraft the frozen check sits in the
            // instance's change callback, so only a later base-value change throws.
            if (instanceFrozen) throw new UnsupportedOperationException("Tried to change value for default attribute instance: " + attribute);
            AttributeInstance instance = new AttributeInstance(attribute);
            builder.put(attribute, instance);
            return instance;
        }

        /** add(attribute): with its default value */
        public Builder m_22266_(Attribute attribute) {
            create(attribute);
            return this;
        }

        /** add(attribute, base) */
        public Builder m_22268_(Attribute attribute, double value) {
            create(attribute).m_22100_(value);
            return this;
        }

        /** build */
        public AttributeSupplier m_22265_() {
            instanceFrozen = true;
            return new AttributeSupplier(builder);
        }
    }
}
