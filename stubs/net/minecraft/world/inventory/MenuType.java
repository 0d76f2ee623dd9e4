// Stand-in for Minecraft (host): MenuType, only the members the mod calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * A registered kind of menu: makes the client-side copy of a menu from its id, the player's
 * inventory and (with Forge's factory) the extra data the server wrote when opening it.
 */
public class MenuType<T extends AbstractContainerMenu> implements net.minecraftforge.common.extensions.IForgeMenuType<T> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
    }

    public T m_39985_(int containerId, Inventory inventory) {
        return constructor.m_39994_(containerId, inventory);
    }

    /** Forge (IForgeMenuType): a factory that reads extra data gets it; a plain supplier ignores it. */
    public T create(int containerId, Inventory inventory, @Nullable FriendlyByteBuf extraData) {
        if (constructor instanceof ExtraDataSupplier<T> withData) {
            return withData.create(containerId, inventory, extraData);
        }
        return m_39985_(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int containerId, Inventory inventory);
    }

    /** A supplier that also takes the opening data (Forge's IContainerFactory extends this). */
    public interface ExtraDataSupplier<T extends AbstractContainerMenu> extends MenuSupplier<T> {
        T create(int containerId, Inventory inventory, @Nullable FriendlyByteBuf extraData);

        @Override
        default T m_39994_(int containerId, Inventory inventory) {
            return create(containerId, inventory, null);
        }
    }
}
