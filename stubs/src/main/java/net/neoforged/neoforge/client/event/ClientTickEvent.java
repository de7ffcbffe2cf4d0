// Stand-in for NeoForge's ClientTickEvent: fired on the game bus around each client tick, here after it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** After each client tick. */
    public static final class Post extends ClientTickEvent {}
}
