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

    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public Comparator<T> m_9467_() {
        return comparator;
    }

    public long m_9470_() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
