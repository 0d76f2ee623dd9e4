// Stand-in for Forge (host): the client side of the start: key mappings, renderers, joining the in-process server, opening menu screens, client ticks and frames.
package net.minecraftforge.client.loading;

import java.util.Map;
import java.util.TreeMap;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.fml.loading.StandInServer;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

public final class StandInClient {
    private StandInClient() {
    }

    /** Before FMLClientSetupEvent: key mappings and entity renderers; menus opened for the local player open their screens. */
    public static void start() {
        Minecraft mc = Minecraft.m_91087_();
        StandInLoader.postToMods(new RegisterKeyMappingsEvent(mc.f_91066_));
        StandInLoader.postToMods(new EntityRenderersEvent.RegisterRenderers());
        NetworkHooks.setClientHandler(open -> Minecraft.m_91087_().execute(() -> openScreen(open)));
    }

    /** After the server started: the local player joins it (same profile, so the same UUID); the renderers are built. */
    public static LocalPlayer join() {
        StandInServer server = StandInServer.current();
        return Minecraft.m_91087_().joinSingleplayer(server.server(), server.player().m_36316_());
    }

    /**
     * On the client tick after the server opened a menu: the client builds its copy of the menu from
     * the extra data and opens the screen registered for its type (not when the server closed it meanwhile).
     */
    private static void openScreen(NetworkHooks.OpenScreen open) {
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer serverPlayer = StandInServer.localPlayer();
        if (mc.f_91074_ == null || serverPlayer == null || serverPlayer.f_36096_.f_38840_ != open.containerId()) return;
        AbstractContainerMenu menu = open.createClientMenu(mc.f_91074_.m_150109_());
        if (!MenuScreens.open(open.type(), menu, mc, open.title())) return;
        // The server menu's slot and data changes reach the client copy (the container packets).
        serverPlayer.f_36096_.m_150416_(new ContainerSynchronizer() {
            @Override
            public void sendSlotChange(AbstractContainerMenu server, int slot, ItemStack stack) {
                if (slot < menu.f_38839_.size()) menu.m_182406_(slot, menu.m_182424_(), stack);
            }

            @Override
            public void sendDataChange(AbstractContainerMenu server, int index, int value) {
                menu.m_7511_(index, value);
            }
        });
    }

    /** One client tick. */
    public static void tick() {
        Minecraft.m_91087_().m_91398_();
    }

    /** One frame (camera, entity renderers, GUI overlays, the open screen); nothing is drawn. */
    public static void frame(float partialTick) {
        Minecraft.m_91087_().f_91063_.m_109093_(partialTick, 0L, true);
    }

    /** Each mod's entity type id to the class of the renderer built for it ("-" when none). */
    public static Map<String, String> renderers() {
        Map<String, String> out = new TreeMap<>();
        Minecraft mc = Minecraft.m_91087_();
        ForgeRegistries.ENTITY_TYPES.getValues().forEach(type -> {
            EntityRenderer<?> renderer = mc.m_91290_().rendererFor(type);
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (!id.m_135827_().equals("minecraft")) out.put(id.toString(), renderer == null ? "-" : renderer.getClass().getSimpleName());
        });
        return out;
    }

    /** Menu type id to the class of the screen its registered factory makes for a client menu built from empty opening data ("-" when none). */
    public static Map<String, String> screens() {
        Map<String, String> out = new TreeMap<>();
        for (MenuType<?> type : ForgeRegistries.MENU_TYPES.getValues()) {
            out.put(String.valueOf(ForgeRegistries.MENU_TYPES.getKey(type)), screenOf(type));
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String screenOf(MenuType<?> type) {
        Minecraft mc = Minecraft.m_91087_();
        Component title = Component.m_237119_();
        return MenuScreens.getScreenFactory(type, mc, 0, title).map(factory -> {
            AbstractContainerMenu menu = type.create(0, mc.f_91074_.m_150109_(), new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[64])));
            Screen screen = ((MenuScreens.ScreenConstructor) factory).m_96214_(menu, mc.f_91074_.m_150109_(), title);
            return screen.getClass().getSimpleName();
        }).orElse("-");
    }
}
