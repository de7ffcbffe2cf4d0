// Stand-in for Forge EventBus 7's EventBus: one event type's listeners, run in order when the event is posted.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    /** Runs every listener with the event (how the host fires it). */
    public T post(T event) {
        listeners.forEach(listener -> listener.accept(event));
        return event;
    }
}
