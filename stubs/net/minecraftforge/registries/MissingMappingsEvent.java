// Stand-in for Forge (host): MissingMappingsEvent, ids a save names that the registry no longer has; handlers remap them.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    /**
     * Forge also has IGNORE, WARN and FAIL actions, but this stub offers only leaving an entry at
     * the default or remapping it.
     */
    public enum Action { DEFAULT, REMAP }

    private final ResourceKey<? extends Registry<?>> key;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> key, List<? extends Mapping<?>> mappings) {
        this.key = key;
        this.mappings = List.copyOf(mappings);
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    /** The missing entries of that registry whose id is in the namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        if (!registryKey.equals(key)) return List.of();
        return mappings.stream().filter(m -> m.getKey().m_135827_().equals(namespace)).map(m -> (Mapping<T>) m).toList();
    }

    public static class Mapping<T> {
        private final IForgeRegistry<T> registry;
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        public Mapping(IForgeRegistry<T> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public void remap(T target) {
            if (target == null || registry.getKey(target) == null || !registry.containsValue(target)) {
                throw new IllegalArgumentException("Cannot remap " + key + " to a value that is not registered in " + registry.getRegistryName());
            }
            this.action = Action.REMAP;
            this.target = target;
        }

        public Action getAction() {
            return action;
        }

        public T getTarget() {
            return target;
        }
    }
}
