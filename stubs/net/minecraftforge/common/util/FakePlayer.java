// Stand-in for Forge (host): FakePlayer, only the members the mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/** A server player that no one controls: it takes no damage, is never ticked, and ignores messages. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_7654_(), level, profile);
    }

    @Override public void m_5661_(Component message, boolean actionBar) {}
    @Override public boolean m_6673_(DamageSource source) { return true; }
    @Override public void m_6667_(DamageSource source) {}
    @Override public void m_8119_() {}
}
