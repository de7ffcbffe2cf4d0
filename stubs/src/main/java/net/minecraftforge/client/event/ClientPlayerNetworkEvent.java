// Stand-in for Forge's ClientPlayerNetworkEvent: the client's connection events, here leaving the server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ClientPlayerNetworkEvent {
    private ClientPlayerNetworkEvent() {}

    /** The client is disconnecting from the server. */
    public record LoggingOut() {
        public static final EventBus<LoggingOut> BUS = new EventBus<>();
    }
}
