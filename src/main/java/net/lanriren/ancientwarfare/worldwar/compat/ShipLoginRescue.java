/*
 * Moves players out of stranded positions on login and logout, using a rescue call that reports
 * success. When the login attempt fails, the player gets a retry budget of 200 ticks, and their
 * own tick handler spends it in steps of 20. A logout drops any pending retries and then tries one
 * final rescue.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Rescues stranded players on login and logout, retrying for a while after login if needed. */
@Mod.EventBusSubscriber(modid = "aw_addon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShipLoginRescue {
    private static final int RETRY_TICKS = 200;
    /**
     * Maps player UUID to remaining retry ticks; each entry is removed on success, when the budget
     * runs out, or on logout.
     */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    private ShipLoginRescue() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!WorldWarVsCompat.rescueStrandedPlayer(player)) PENDING.put(player.m_20148_(), RETRY_TICKS);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PENDING.remove(player.m_20148_());
        WorldWarVsCompat.rescueStrandedPlayer(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        // Retries only once every 20 of the player's own ticks, so a budget of 200 gives at most
        // ten retries.
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        Integer remaining = PENDING.get(player.m_20148_());
        if (remaining == null) return;
        // A budget of 20 or less means this was the last retry, so the entry is dropped even if
        // the rescue failed.
        if (WorldWarVsCompat.rescueStrandedPlayer(player) || remaining <= 20) {
            PENDING.remove(player.m_20148_());
        } else {
            PENDING.put(player.m_20148_(), remaining - 20);
        }
    }
}
