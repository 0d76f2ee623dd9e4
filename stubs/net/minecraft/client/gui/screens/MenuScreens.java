// Stand-in for Minecraft (host): MenuScreens, the screen factory registered for each menu type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** register: one factory per menu type */
    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        ScreenConstructor<?, ?> previous = SCREENS.put(type, factory);
        if (previous != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
    }

    /** Forge getScreenFactory */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    /** Whether a factory is registered for the type (for the loader and tests). */
    public static boolean isRegistered(MenuType<?> type) {
        return SCREENS.containsKey(type);
    }

    /**
     * Opens the registered screen for a menu already built on the client: the local player's
     * container menu becomes this menu and the screen is set. False when no factory is registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean open(MenuType<?> type, AbstractContainerMenu menu, Minecraft minecraft, Component title) {
        ScreenConstructor factory = SCREENS.get(type);
        if (factory == null || minecraft.f_91074_ == null) {
            return false;
        }
        Screen screen = factory.m_96214_(menu, minecraft.f_91074_.m_150109_(), title);
        minecraft.f_91074_.f_36096_ = menu;
        minecraft.m_91152_(screen);
        return true;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        /** create */
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
