// Stand-in for Valkyrien Skies: an event emitter listeners subscribe to with on(..).
package org.valkyrienskies.core.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenableEvent<T> {
    @FunctionalInterface
    public interface EventConsumer<T> {
        void accept(T event, RegisteredListener listener);
    }

    private final List<Handle> handles = new CopyOnWriteArrayList<>();

    public RegisteredListener on(EventConsumer<? super T> consumer) {
        Handle handle = new Handle(consumer);
        handles.add(handle);
        return handle;
    }

    public void emit(T event) {
        for (Handle handle : handles) {
            handle.consumer.accept(event, handle);
        }
    }

    private final class Handle implements RegisteredListener {
        final EventConsumer<? super T> consumer;

        Handle(EventConsumer<? super T> consumer) {
            this.consumer = consumer;
        }

        @Override
        public void unregister() {
            handles.remove(this);
        }
    }
}
