// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client's connection events on the game bus, here leaving.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client is disconnecting from the server. */
    public static final class LoggingOut extends ClientPlayerNetworkEvent {}
}
