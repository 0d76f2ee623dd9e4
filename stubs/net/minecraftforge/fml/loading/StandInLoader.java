// Stand-in for Forge (host): the mod loader: finds the mods, constructs them, registers subscribers, fires the loading events, starts the server.
package net.minecraftforge.fml.loading;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;

public final class StandInLoader {
    private static final Logger LOG = LoggerFactory.getLogger("StandInLoader");
    /** Forge fills these registries first, in this order; the rest follow in creation order. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.f_256747_, Registries.f_256913_, Registries.f_256922_, Registries.f_256939_, Registries.f_256798_, Registries.f_279569_);
    /** Optional client-side part: static start(), called before FMLClientSetupEvent, and static join(), after the server started. */
    private static final String CLIENT_HOOK = "net.minecraftforge.client.loading.StandInClient";

    private static State state;
    private static RuntimeException failure;

    /** What boot() loaded; the server, its level and its player are reachable from here. */
    public record State(List<ModContainer> mods, List<String> subscribers,
            List<TestFunction> gameTests, boolean client, StandInServer server) {
        public ModContainer mod(String modId) {
            return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst().orElse(null);
        }

        public boolean hasMods() {
            return !mods.isEmpty();
        }
    }

    private StandInLoader() {
    }

    /** Loads every mod and starts the server, once per JVM; the client side runs when client is true. */
    public static synchronized State boot(boolean client) {
        if (state != null) return state;
        if (failure != null) throw failure;
        try {
            if (client) FMLEnvironment.dist = Dist.CLIENT;
            state = load(client);
            return state;
        } catch (RuntimeException | Error e) {
            failure = e instanceof RuntimeException r ? r : new IllegalStateException("Mod loading failed", e);
            throw failure;
        }
    }

    private static State load(boolean client) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = StandInLoader.class.getClassLoader();
        Map<String, ModsToml.Entry> declared = ModsToml.read(loader);
        ClassScanner.Found found = ClassScanner.scan(loader);
        Map<String, Class<?>> modClasses = new LinkedHashMap<>();
        for (String name : found.modClasses()) {
            Class<?> type = load(name, loader);
            Mod mod = type == null ? null : type.getAnnotation(Mod.class);
            if (mod == null) continue;
            Class<?> previous = modClasses.putIfAbsent(mod.value(), type);
            if (previous != null) throw new IllegalStateException("Two @Mod classes for " + mod.value() + ": " + previous.getName() + ", " + type.getName());
        }
        LOG.info("Scanned {}: @Mod classes {}, mods.toml declares {}", found.roots(), modClasses.keySet(), declared.keySet());
        for (String id : declared.keySet()) {
            if (!modClasses.containsKey(id)) LOG.warn("mods.toml declares {} but no @Mod(\"{}\") class is in the build", id, id);
        }

        List<ModContainer> mods = new ArrayList<>();
        for (String id : order(modClasses.keySet(), declared)) {
            ModsToml.Entry entry = declared.get(id);
            ModContainer container = new ModContainer(id, entry == null ? id : entry.displayName(), entry == null ? "0" : entry.version(), modClasses.get(id));
            mods.add(container);
            ModList.get().addMod(container);
        }

        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : found.subscriberClasses()) {
            Class<?> type = load(name, loader);
            if (type != null && type.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(type);
        }

        for (ModContainer mod : mods) construct(mod, subscribers, modClasses, client);
        fillRegistries(mods);
        for (ModConfig config : ModList.get().getConfigs()) {
            boolean sideLoads = config.getType() == ModConfig.Type.COMMON || client && config.getType() == ModConfig.Type.CLIENT;
            if (sideLoads && !config.getSpec().isLoaded()) config.load();
        }
        postToMods(mods, new EntityAttributeCreationEvent(ForgeHooks.attributeTable()));
        List<Runnable> work = new ArrayList<>();
        // Forge dispatches FMLCommonSetupEvent and FMLClientSetupEvent to mods in parallel. Here
        // each mod gets the event in turn on the calling thread, and the queued work runs
        // afterwards.
        postToMods(mods, new FMLCommonSetupEvent(work));
        ParallelDispatchEvent.runQueued(work);
        if (client) {
            runClientHook(loader, "start");
            postToMods(mods, new FMLClientSetupEvent(work));
            ParallelDispatchEvent.runQueued(work);
        }
        ModLoadingContext.get().setActiveContainer(null);

        List<TestFunction> gameTests = new ArrayList<>();
        for (String name : found.gameTestClasses()) {
            Class<?> type = load(name, loader);
            if (type == null || !type.isAnnotationPresent(GameTestHolder.class)) continue;
            String owner = ownerByPackage(type, modClasses);
            if (owner != null) gameTests.addAll(ForgeGameTestHooks.register(type, owner));
        }

        List<String> subscriberNames = new ArrayList<>();
        mods.forEach(m -> m.getSubscribers().forEach(c -> subscriberNames.add(c.getName())));
        // The server starts as soon as loading ends, on the client side too. A Forge client starts
        // its integrated server only when a world is opened.
        StandInServer server = mods.isEmpty() ? null : StandInServer.start();
        if (client && server != null) runClientHook(loader, "join");
        return new State(Collections.unmodifiableList(mods), Collections.unmodifiableList(subscriberNames),
                Collections.unmodifiableList(gameTests), client, server);
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            LOG.warn("Cannot load {}: {}", name, e.toString());
            return null;
        }
    }

    /** Dependencies (from mods.toml) before dependents; otherwise by id. */
    private static List<String> order(Set<String> ids, Map<String, ModsToml.Entry> declared) {
        List<String> sorted = new ArrayList<>(ids);
        Collections.sort(sorted);
        Set<String> out = new LinkedHashSet<>();
        for (String id : sorted) visit(id, ids, declared, out, new LinkedHashSet<>());
        return new ArrayList<>(out);
    }

    private static void visit(String id, Set<String> ids, Map<String, ModsToml.Entry> declared, Set<String> out, Set<String> path) {
        // Every mods.toml dependency is placed ahead of its dependent, whatever its ordering key
        // says, and a dependency with no @Mod class in the build is passed over. Forge orders mods
        // only for BEFORE or AFTER and refuses to load when a mandatory dependency is missing.
        if (out.contains(id) || !ids.contains(id)) return;
        if (!path.add(id)) throw new IllegalStateException("Mod dependency cycle: " + path);
        ModsToml.Entry entry = declared.get(id);
        if (entry != null) entry.dependencies().stream().sorted().forEach(dep -> visit(dep, ids, declared, out, path));
        out.add(id);
    }

    /** Constructs the mod inside its FMLJavaModLoadingContext, then registers its @EventBusSubscriber classes. */
    private static void construct(ModContainer mod, List<Class<?>> subscribers, Map<String, Class<?>> modClasses, boolean client) {
        ModLoadingContext context = ModLoadingContext.get();
        context.setActiveContainer(mod);
        try {
            constructIn(mod, subscribers, modClasses, client);
        } finally {
            context.setActiveContainer(null);
        }
    }

    private static void constructIn(ModContainer mod, List<Class<?>> subscribers, Map<String, Class<?>> modClasses, boolean client) {
        try {
            Class<?> type = Class.forName(mod.getModClass().getName(), true, mod.getModClass().getClassLoader());
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing mod " + mod.getModId() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + mod.getModId(), e);
        }
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        for (Class<?> type : subscribers) {
            Mod.EventBusSubscriber annotation = type.getAnnotation(Mod.EventBusSubscriber.class);
            // With no modid on the annotation, the owner is the @Mod class with the longest
            // package prefix of the subscriber's name. Forge instead takes the mod of the file the
            // subscriber was scanned from.
            String owner = annotation.modid().isEmpty() ? ownerByPackage(type, modClasses) : annotation.modid();
            if (!mod.getModId().equals(owner) || !Arrays.asList(annotation.value()).contains(dist)) continue;
            try {
                annotation.bus().bus().get().register(type);
                mod.getSubscribers().add(type);
            } catch (IllegalArgumentException e) {
                LOG.warn("Subscriber {} of {} not registered: {}", type.getName(), owner, e.getMessage());
            }
        }
    }

    private static String ownerByPackage(Class<?> type, Map<String, Class<?>> modClasses) {
        String best = null;
        int bestLength = -1;
        for (Map.Entry<String, Class<?>> entry : modClasses.entrySet()) {
            String pkg = entry.getValue().getPackageName();
            if ((type.getName().startsWith(pkg + ".")) && pkg.length() > bestLength) {
                best = entry.getKey();
                bestLength = pkg.length();
            }
        }
        return best;
    }

    /** RegisterEvent for each registry, every mod in turn, in Forge's order. */
    private static void fillRegistries(List<ModContainer> mods) {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(REGISTRY_ORDER);
        for (ForgeRegistry<?> registry : RegistryManager.all()) {
            if (!keys.contains(registry.getRegistryKey())) keys.add(registry.getRegistryKey());
        }
        for (ResourceKey<? extends Registry<?>> key : keys) {
            ForgeRegistry<?> registry = RegistryManager.of((ResourceKey) key);
            postToMods(mods, new RegisterEvent(key, registry));
        }
    }

    /** Posts an event on every loaded mod's bus, each with its mod active. */
    public static void postToMods(Event event) {
        postToMods(ModList.get().getMods(), event);
    }

    private static void postToMods(List<ModContainer> mods, Event event) {
        for (ModContainer mod : mods) mod.post(event);
    }

    /** The client hook's public static no-argument method: start (before FMLClientSetupEvent) or join (after the server started). */
    private static void runClientHook(ClassLoader loader, String name) {
        Class<?> hook;
        try {
            hook = Class.forName(CLIENT_HOOK, true, loader);
        } catch (ClassNotFoundException e) {
            LOG.info("No client start ({}) in the build; client side events other than FMLClientSetupEvent are not fired", CLIENT_HOOK);
            return;
        }
        try {
            Method start = hook.getMethod(name);
            start.invoke(null);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Client start failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Client start " + CLIENT_HOOK + " needs a public static " + name + "()", e);
        }
    }
}
