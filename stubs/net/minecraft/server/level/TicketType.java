// Stand-in for Minecraft (host): TicketType, only the members the mod calls.
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket: its name, how its values compare and its timeout in ticks. */
public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int timeout) {
        return new TicketType<>(name, comparator, timeout);
    }

    @Override
    public String toString() {
        return name;
    }
}
