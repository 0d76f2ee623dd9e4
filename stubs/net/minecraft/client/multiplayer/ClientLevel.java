// Stand-in for Minecraft (host): ClientLevel, the client's level: an in-memory Level on the client side.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel() {
        super(true);
    }
}
