// Replacement for the required mod ancientwarfare (core): AWCorePlatform, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.common.platform;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraftforge.network.NetworkHooks;

/** The loader-specific calls the core makes, here on Forge. */
public final class AWCorePlatform {
    private AWCorePlatform() {}

    /** Opens the menu on the server; extraData is written for the client's menu factory. */
    public static void openMenu(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        NetworkHooks.openScreen(player, provider, extraData);
    }
}
