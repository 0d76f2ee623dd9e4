// Stand-in for Forge (host): IEventBus, listeners by event type, posted in priority order.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers a class (its static @SubscribeEvent methods) or an object (its instance ones). */
    void register(Object target);

    /** The event type is the listener's parameter type, learned when the listener first rejects an event. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);

    void unregister(Object target);

    /** Returns true when the event ended cancelled. */
    boolean post(Event event);
}
