// Stand-in for Minecraft (host): LocalPlayer, the client's player: movement input each tick, container closing.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    protected final Minecraft f_108619_;
    /** input */
    public Input f_108618_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108619_ = minecraft;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    /** Reads the movement input for this tick and posts MovementInputUpdateEvent (the input step of aiStep). */
    public void updateMovementInput() {
        boolean slow = m_6047_();
        f_108618_.m_214106_(slow, 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
    }

    /** closeContainer: the server side closes its menu, the client goes back to the inventory menu and closes the screen */
    @Override
    public void m_6915_() {
        ServerPlayer server = f_108619_.f_91072_ != null ? f_108619_.f_91072_.serverPlayer() : null;
        if (server != null && server.f_36096_ != server.f_36095_) {
            server.m_6915_();
        }
        m_108763_();
    }

    /** clientSideCloseContainer */
    public void m_108763_() {
        f_36096_ = f_36095_;
        f_108619_.m_91152_(null);
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    @Override
    public boolean m_7500_() {
        return false;
    }
}
