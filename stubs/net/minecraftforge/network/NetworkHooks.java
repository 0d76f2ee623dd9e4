// Stand-in for Forge (host): NetworkHooks, entity spawn packets and opening menus with extra data.
package net.minecraftforge.network;

import java.util.OptionalInt;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class NetworkHooks {
    /** What the server sent the client when it opened a menu: enough for the client to build its copy. */
    public record OpenScreen(int containerId, MenuType<?> type, Component title, byte[] extraData) {
        public FriendlyByteBuf data() {
            return new FriendlyByteBuf(Unpooled.wrappedBuffer(extraData));
        }

        /** The client's copy of the menu, built by its type's factory from the extra data. */
        public AbstractContainerMenu createClientMenu(Inventory inventory) {
            if (type == null) throw new IllegalStateException("Menu " + containerId + " has no registered MenuType");
            return type.create(containerId, inventory, data());
        }
    }

    private static OpenScreen lastOpened;
    private static Consumer<OpenScreen> clientHandler;

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new PlayMessages.SpawnEntity(entity);
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buffer -> buffer.m_130064_(pos));
    }

    /**
     * Opens the provider's menu on the server player (closing the one open), then writes the
     * extra data the client's menu factory reads, and hands it to the client side when it runs.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        OptionalInt id = player.m_5893_(provider);
        if (id.isEmpty()) return;
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        extraDataWriter.accept(buffer);
        byte[] bytes = new byte[buffer.unwrap().readableBytes()];
        buffer.unwrap().readBytes(bytes);
        if (bytes.length > 32600) throw new IllegalArgumentException("Invalid PacketBuffer for openGui, found " + bytes.length + " bytes");
        OpenScreen open = new OpenScreen(id.getAsInt(), player.f_36096_.m_6772_(), provider.m_5446_(), bytes);
        lastOpened = open;
        if (clientHandler != null && player == net.minecraftforge.fml.loading.StandInServer.localPlayer()) clientHandler.accept(open);
    }

    /** The last menu opened through openScreen (the packet the client would have received). */
    public static OpenScreen lastOpened() {
        return lastOpened;
    }

    /** The client side (helper "client") builds its menu and screen from each OpenScreen sent to the local player. */
    public static void setClientHandler(Consumer<OpenScreen> handler) {
        clientHandler = handler;
    }
}
