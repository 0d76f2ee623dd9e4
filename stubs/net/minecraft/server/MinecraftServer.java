// Stand-in for Minecraft (host): MinecraftServer, only the members the mod calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import org.jetbrains.annotations.Nullable;

/** The server: its levels (the first is the overworld), its player list and its tick counter. */
public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    /** Called by the ServerLevel constructor. */
    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    @Nullable
    public ServerLevel m_129783_() {
        return levels.isEmpty() ? null : levels.get(0);
    }

    public Iterable<ServerLevel> m_129785_() {
        return Collections.unmodifiableList(levels);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public int m_129921_() {
        return tickCount;
    }

    /** tickServer: counts the tick and ticks every level. */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        ++tickCount;
        m_5703_(hasTimeLeft);
    }

    /** tickChildren: ticks every level. */
    public void m_5703_(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : new ArrayList<>(levels)) {
            level.m_8793_(hasTimeLeft);
        }
    }
}
