// Stand-in for Forge (host): the example main (pom exec mainClass): loads the mod, runs the server a little, prints what was registered.
package net.minecraftforge.fml.loading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

public final class StandInMain {
    private StandInMain() {
    }

    public static void main(String[] args) {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 40;
        // The client side runs too (a single-player game), unless -Dclient=false.
        StandInLoader.State state = StandInLoader.boot(!"false".equals(System.getProperty("client")));
        if (!state.hasMods()) {
            System.out.println("No @Mod class found in the build output; nothing to load.");
            return;
        }
        for (ModContainer mod : state.mods()) {
            System.out.println("Loaded mod " + mod.getModId() + " (" + mod.getDisplayName() + " " + mod.getVersion() + ") from " + mod.getModClass().getName()
                    + ", " + mod.getSubscribers().size() + " event subscriber classes");
        }
        StandInServer server = state.server();
        if (server != null && state.client()) {
            // Each server tick is followed by a client tick and a frame.
            try {
                Class<?> client = Class.forName("net.minecraftforge.client.loading.StandInClient");
                // The server and client tick in lockstep, with one frame per tick at a partial
                // tick of 1.0. The real client renders frames on its own schedule, with a
                // fractional partial tick.
                for (int i = 0; i < ticks; i++) {
                    server.tick();
                    client.getMethod("tick").invoke(null);
                    client.getMethod("frame", float.class).invoke(null, 1.0F);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Client side failed", e instanceof java.lang.reflect.InvocationTargetException t ? t.getCause() : e);
            }
            System.out.println("Server and client ran " + server.ticks() + " ticks");
        } else if (server != null) {
            server.tick(ticks);
            System.out.println("Server ran " + server.ticks() + " ticks");
        }
        for (ModContainer mod : state.mods()) printRegistered(mod.getModId());
        if (state.client()) printClient();
        printCreativeTabs();
        System.out.println("Entity attribute sets: " + ForgeHooks.getAttributesView().size());
        System.out.println("Game tests registered by annotation: " + state.gameTests().size()
                + (state.gameTests().isEmpty() ? "" : " (e.g. " + state.gameTests().get(0).testName() + " in " + state.gameTests().get(0).structureName() + ")"));
        for (SimpleChannel channel : NetworkRegistry.getChannels()) {
            System.out.println("Network channel " + channel.getName() + " v" + channel.getVersion() + ": " + channel.getMessages().size() + " messages");
        }
        for (ModConfig config : ModList.get().getConfigs()) {
            System.out.println("Config " + config.getType() + " " + config.getFileName() + " (" + config.getModId() + "): "
                    + config.getSpec().getValues().size() + " values, loaded=" + config.getSpec().isLoaded());
        }
    }

    /** The client side: every entity type with the renderer built for it, every menu with the screen it opens. */
    private static void printClient() {
        try {
            Class<?> client = Class.forName("net.minecraftforge.client.loading.StandInClient");
            Map<?, ?> renderers = (Map<?, ?>) client.getMethod("renderers").invoke(null);
            System.out.println("Client entity renderers: " + renderers.size());
            renderers.forEach((type, renderer) -> System.out.println("  " + type + " -> " + renderer));
            Map<?, ?> screens = (Map<?, ?>) client.getMethod("screens").invoke(null);
            System.out.println("Client menu screens: " + screens.size());
            screens.forEach((menu, screen) -> System.out.println("  " + menu + " -> " + screen));
        } catch (ReflectiveOperationException e) {
            System.out.println("No client side in the build: " + e);
        }
    }

    /** Builds each tab's entries the way the client does when it shows them, and lists them. */
    private static void printCreativeTabs() {
        ForgeRegistry<CreativeModeTab> tabs = RegistryManager.of(Registries.f_279569_);
        for (ResourceLocation id : tabs.getKeys()) {
            CreativeModeTab tab = tabs.getValue(id);
            tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.f_244332_, false, null));
            List<String> entries = new ArrayList<>();
            for (ItemStack stack : tab.m_260957_()) entries.add(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
            System.out.println("Creative tab " + id + ": " + entries.size() + " entries " + entries);
        }
    }

    private static void printRegistered(String modId) {
        for (ForgeRegistry<?> registry : RegistryManager.all()) {
            Map<String, Object> ids = new TreeMap<>();
            for (ResourceLocation id : registry.getKeys()) {
                if (id.m_135827_().equals(modId)) ids.put(id.m_135815_(), registry.getValue(id));
            }
            if (ids.isEmpty()) continue;
            System.out.println(modId + " " + registry.getRegistryName().m_135815_() + ": " + ids.size() + " " + List.copyOf(ids.keySet()));
        }
    }
}
