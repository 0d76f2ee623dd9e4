// Stand-in for Forge (host): FakePlayerFactory, only the members the mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

/** One fake player per (level, profile), created on first request. */
public class FakePlayerFactory {
    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private record Key(ServerLevel level, GameProfile profile) {}

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), k -> new FakePlayer(level, profile));
    }
}
