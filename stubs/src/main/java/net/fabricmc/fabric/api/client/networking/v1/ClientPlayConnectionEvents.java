// Stand-in for Fabric API's ClientPlayConnectionEvents: the client-disconnect event.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, client) ->
            listeners.forEach(l -> l.onPlayDisconnect(handler, client)));

    private ClientPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Disconnect {
        /** The stand-in has no packet listener object; {@code handler} is always null. */
        void onPlayDisconnect(Object handler, Minecraft client);
    }
}
