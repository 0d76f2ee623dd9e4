// Stand-in for Minecraft (host): ServerPlayer, only the members the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * The server's player without a network connection: what would be sent to its client
 * (chat and action-bar messages) is kept in a list instead.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final List<Component> receivedMessages = new ArrayList<>();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
    }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override
    public void m_5661_(Component message, boolean actionBar) { receivedMessages.add(message); }

    /** The messages this player was sent, oldest first. */
    public List<Component> receivedMessages() { return Collections.unmodifiableList(receivedMessages); }

    /** nextContainerCounter */
    public int m_9217_() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** openMenu: closes the open menu, creates the provider's menu with the next container id and makes it current. */
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        int id = m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(id, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        return OptionalInt.of(id);
    }

    @Override
    public void m_6915_() { m_9230_(); }

    /** tick: as a player, then the open menu sends what changed to the client */
    @Override
    public void m_8119_() {
        super.m_8119_();
        f_36096_.m_38946_();
    }

    @Override
    public void m_6021_(double x, double y, double z) {
        m_8127_();
        super.m_6021_(x, y, z);
    }
}
