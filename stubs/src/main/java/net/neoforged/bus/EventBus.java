// Stand-in for NeoForge's EventBus: the IEventBus the host creates (the mod bus) and NeoForge.EVENT_BUS.
package net.neoforged.bus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public final class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener((Consumer<Event>) listener));
    }

    /** Runs, in registration order, every listener whose event type the event is (how the host fires it). */
    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) listener.offer(event);
        return event;
    }

    /**
     * A listener's event type is its lambda's parameter type, which erasure hides from the bus. So the first
     * event of each class is offered; a ClassCastException thrown by the lambda's own parameter cast (its
     * top frame is {@link #offer}, as the lambda's bridge frame is hidden) means another type, and the
     * answer is kept per event class.
     */
    private record Listener(Consumer<Event> consumer, Map<Class<?>, Boolean> takes) {
        Listener(Consumer<Event> consumer) {
            this(consumer, new ConcurrentHashMap<>());
        }

        void offer(Event event) {
            Boolean known = takes.get(event.getClass());
            if (Boolean.FALSE.equals(known)) return;
            try {
                consumer.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                if (known == null && (trace.length == 0 || (trace[0].getClassName().equals(Listener.class.getName())
                        && trace[0].getMethodName().equals("offer")))) {
                    takes.put(event.getClass(), false);
                    return;
                }
                throw e;
            }
            takes.put(event.getClass(), true);
        }
    }
}
