// Stand-in for Forge (host): ParallelDispatchEvent, a setup event whose enqueueWork runs after all mods handled it.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    private final List<Runnable> queue;

    public ParallelDispatchEvent(List<Runnable> queue) {
        this.queue = queue;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        queue.add(() -> {
            try {
                work.run();
                future.complete(null);
            } catch (RuntimeException | Error e) {
                future.completeExceptionally(e);
                throw e;
            }
        });
        return future;
    }

    /** Runs the queued work in order (the loader calls this once every mod has seen the event). */
    public static void runQueued(List<Runnable> queue) {
        List<Runnable> work = new ArrayList<>(queue);
        queue.clear();
        work.forEach(Runnable::run);
    }
}
