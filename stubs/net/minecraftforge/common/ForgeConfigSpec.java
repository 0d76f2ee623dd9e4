// Stand-in for Forge (host): ForgeConfigSpec, typed config values with defaults and bounds; loaded by setting values.
package net.minecraftforge.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = new PathMap(values);
        for (ConfigValue<?> value : values.values()) value.spec = this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Every value by its dotted path ("flak.blastRadius"), in definition order; get also takes the path as a list, as Forge's config does. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    private static final class PathMap extends AbstractMap<String, ConfigValue<?>> {
        private final Map<String, ConfigValue<?>> byPath;

        PathMap(Map<String, ConfigValue<?>> byPath) {
            this.byPath = Collections.unmodifiableMap(byPath);
        }

        @Override
        public Set<Entry<String, ConfigValue<?>>> entrySet() {
            return byPath.entrySet();
        }

        @Override
        public ConfigValue<?> get(Object key) {
            return byPath.get(key instanceof List<?> path ? path.stream().map(String::valueOf).collect(Collectors.joining(".")) : key);
        }
    }

    /**
     * Loads the config from dotted-path values (as read from the TOML file). Missing entries or
     * ones of the wrong type get the default, out-of-range numbers the nearest bound, as Forge does.
     */
    public void load(Map<String, ?> stored) {
        for (String key : stored.keySet()) {
            // An unknown key throws here, whereas Forge's correction removes unknown entries from
            // the stored config.
            if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown config key " + key);
        }
        for (Map.Entry<String, ConfigValue<?>> entry : values.entrySet()) {
            entry.getValue().loadFrom(stored.get(entry.getKey()));
        }
        loaded = true;
    }

    /** Back to the state before loading: get() throws again. */
    public void unload() {
        loaded = false;
        for (ConfigValue<?> value : values.values()) value.current = null;
    }

    public static class Range<V extends Comparable<? super V>> implements Predicate<Object> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        @Override
        public boolean test(Object o) {
            if (!clazz.isInstance(o)) return false;
            V v = clazz.cast(o);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        /** A value of the wrong type gets the default; one out of range, the nearest bound. */
        public Object correct(Object value, Object def) {
            if (!clazz.isInstance(value)) return def;
            V v = clazz.cast(value);
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : value;
        }

        @Override
        public String toString() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class ValueSpec {
        private final Range<?> range;
        private final Predicate<Object> validator;

        ValueSpec(Range<?> range, Predicate<Object> validator) {
            this.range = range;
            this.validator = validator;
        }

        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() {
            return (Range<V>) range;
        }

        public boolean test(Object value) {
            return validator.test(value);
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();

        /**
         * The comment text is ignored here; Forge's builder keeps it and writes it above the entry
         * in the config file.
         */
        public Builder comment(String comment) {
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <T, C extends ConfigValue<T>> C add(String path, C value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            String key = String.join(".", full);
            if (values.containsKey(key)) throw new IllegalArgumentException("Config key " + key + " defined twice");
            value.path = List.copyOf(full);
            values.put(key, value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(() -> defaultValue, new ValueSpec(null, Boolean.class::isInstance)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return add(path, new IntValue(() -> defaultValue, new ValueSpec(range, range)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return add(path, new DoubleValue(() -> defaultValue, new ValueSpec(range, range)));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Predicate<Object> validator = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(path, new ConfigValue<List<? extends T>>(() -> defaultValue, new ValueSpec(null, validator)));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: still in " + currentPath);
            return new ForgeConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        final ValueSpec valueSpec;
        List<String> path;
        ForgeConfigSpec spec;
        T current;

        ConfigValue(Supplier<T> defaultSupplier, ValueSpec valueSpec) {
            this.defaultSupplier = defaultSupplier;
            this.valueSpec = valueSpec;
        }

        public ValueSpec getSpec() {
            return valueSpec;
        }

        /** The loaded value; throws before the spec is loaded, as Forge does. */
        @Override
        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return current;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** Sets the value of a loaded config; a value that fails the spec's check is refused. */
        public void set(T value) {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot set " + String.join(".", path) + " before the config is loaded");
            // This check is stub behaviour: Forge's set writes the value into the config and its
            // cache without testing it against the spec.
            if (!valueSpec.test(convert(value))) throw new IllegalArgumentException("Invalid value " + value + " for " + String.join(".", path));
            current = convert(value);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        @SuppressWarnings("unchecked")
        void loadFrom(Object raw) {
            T value = raw == null ? null : convert(raw);
            current = value != null && valueSpec.test(value) ? value
                : valueSpec.range != null ? (T) valueSpec.range.correct(value, getDefault()) : getDefault();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Supplier<Boolean> def, ValueSpec spec) {
            super(def, spec);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Supplier<Integer> def, ValueSpec spec) {
            super(def, spec);
        }

        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.intValue() ? n.intValue() : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Supplier<Double> def, ValueSpec spec) {
            super(def, spec);
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }
    }

    @Override
    public String toString() {
        return "ForgeConfigSpec" + values.keySet();
    }
}
