// Stand-in for Minecraft (host): GameEvent, only the members the mod calls.
package net.minecraft.world.level.gameevent;

/** A named game event with its notification radius (no listeners exist here). */
public class GameEvent {
    /** ENTITY_PLACE */
    public static final GameEvent f_157810_ = new GameEvent("entity_place", 16);
    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

    @Override
    public String toString() {
        return "Game Event{ " + name + " , " + notificationRadius + "}";
    }
}
