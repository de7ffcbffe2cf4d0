// Stand-in for NeoForge's IEventBus: listeners by event type; posting runs those the event is an instance of.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is the listener's parameter type. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> T post(T event);
}
