// Stand-in for Minecraft (host): ClientLevel, the client's level: an in-memory Level on the client side.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;

public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel() {
        super(true);
    }

    /** entitiesForRendering: the live entities */
    public Iterable<Entity> m_104735_() {
        return liveEntities();
    }
}
