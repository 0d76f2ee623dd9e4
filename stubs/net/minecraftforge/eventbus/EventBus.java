// Stand-in for Forge (host): the event bus behind IEventBus (MinecraftForge.EVENT_BUS and each mod's bus).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to class (\\S+)");

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    private static final class Listener {
        final Object owner;
        final EventPriority priority;
        final boolean receiveCanceled;
        volatile Class<?> type; // null until learned (plain Consumer lambdas)
        final Consumer<Event> action;

        Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> action) {
            this.owner = owner;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.action = action;
        }
    }

    private void add(Listener listener) {
        // Keep the list sorted by priority, stable in registration order.
        List<Listener> copy = new ArrayList<>(listeners);
        copy.add(listener);
        copy.sort(Comparator.comparingInt(l -> l.priority.ordinal()));
        listeners.clear();
        listeners.addAll(copy);
    }

    /**
     * Registering the same object or class again adds its listeners a second time in this stub, so
     * they run twice, unlike Forge, which ignores a target it already holds.
     */
    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != isClass) continue;
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
                }
                method.setAccessible(true);
                Object receiver = isClass ? null : target;
                add(new Listener(target, subscribe.priority(), subscribe.receiveCanceled(), method.getParameterTypes()[0],
                        event -> invoke(method, receiver, event)));
                found++;
            }
            if (isClass) break;
        }
        if (found == 0) {
            throw new IllegalArgumentException(type.getName() + " has no @SubscribeEvent methods, but register was called anyway");
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> listener) {
        // The event type starts unknown and is learned only when the lambda's cast fails during
        // post, and that event is skipped for it, unlike Forge, which resolves the type from the
        // Consumer when it is added and rejects the listener if it cannot.
        add(new Listener(listener, priority, receiveCanceled, null, (Consumer<Event>) listener));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
        add(new Listener(listener, priority, receiveCanceled, eventType, (Consumer<Event>) listener));
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (event.isCanceled() && !listener.receiveCanceled) continue;
            Class<?> type = listener.type;
            if (type != null) {
                if (type.isInstance(event)) listener.action.accept(event);
                continue;
            }
            try {
                listener.action.accept(event);
            } catch (ClassCastException e) {
                // A lambda's parameter type is checked by its generated (hidden) frame, so the
                // cast failure surfaces here with this method on top: the listener wants another type.
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length == 0 || !(trace[0].getClassName().equals(EventBus.class.getName()) || trace[0].getClassName().contains("$$Lambda"))
                        || e.getMessage() == null || !e.getMessage().contains(event.getClass().getName())) {
                    throw e;
                }
                Matcher m = CAST_TARGET.matcher(e.getMessage());
                if (m.find()) {
                    try {
                        listener.type = Class.forName(m.group(1), false, listener.owner.getClass().getClassLoader());
                    } catch (ClassNotFoundException | LinkageError ignored) {
                        // stays unknown; it is tried again on the next event
                    }
                }
            }
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
