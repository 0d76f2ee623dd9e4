// Stand-in for Minecraft (host): MultiPlayerGameMode, the client's container actions, handed to the same-process server player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The server's player for the local player (same UUID), or null without a server or player. */
    public ServerPlayer serverPlayer() {
        MinecraftServer server = minecraft.m_91092_();
        if (server == null || minecraft.f_91074_ == null) {
            return null;
        }
        return server.m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
    }

    /** handleInventoryButtonClick: the server player's open menu gets the button when its id matches */
    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer player = serverPlayer();
        if (player == null) {
            return;
        }
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ == containerId && menu.m_6366_(player, buttonId)) {
            menu.m_38946_();
        }
    }

    /**
     * handleInventoryMouseClick: the click is applied to the player's client menu, then to the server
     * player's menu with the same id (once when both are the same object).
     */
    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu clientMenu = player.f_36096_;
        if (clientMenu.f_38840_ != containerId) {
            return;
        }
        clientMenu.m_150399_(slotId, button, type, player);
        ServerPlayer server = serverPlayer();
        if (server != null && server.f_36096_.f_38840_ == containerId && server.f_36096_ != clientMenu) {
            server.f_36096_.m_150399_(slotId, button, type, server);
            server.f_36096_.m_38946_();
        }
    }
}
