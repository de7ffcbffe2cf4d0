// Stand-in for the game's network connection: an in-process loopback carrying encoded payload bytes between the server and the client.
package standin;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * One queue per direction of (player, payload id, bytes). The running loader's networking encodes
 * into it, installs the {@link #receiver} that decodes, and the host {@link #deliver}s each queue on
 * its side's tick: {@link #TO_SERVER} on each server tick, {@link #TO_CLIENT} on each client tick.
 */
public final class Wire {
    /** One message: the player who sent it (to the server) or is to get it (to the client), the payload id, its bytes. */
    public record Packet(UUID player, Identifier id, byte[] bytes) {}

    public static final Wire TO_SERVER = new Wire();
    public static final Wire TO_CLIENT = new Wire();

    /** The server end: the running server (the host sets it when the server starts). */
    public static volatile MinecraftServer server;
    /** The client end: the player the in-process client plays as (the host sets it when the client joins). */
    public static volatile UUID clientPlayer;

    private final Queue<Packet> queue = new ConcurrentLinkedQueue<>();
    private volatile Consumer<Packet> receiver = packet -> {};

    private Wire() {}

    public void send(UUID player, Identifier id, byte[] bytes) {
        queue.add(new Packet(player, id, bytes));
    }

    /** What the receiving side does with each packet; packets delivered while none is set are dropped. */
    public void receiver(Consumer<Packet> receiver) {
        this.receiver = receiver;
    }

    /** Hands every queued packet, oldest first, to the receiver; returns how many. */
    public int deliver() {
        int n = 0;
        for (Packet packet; (packet = queue.poll()) != null; n++) receiver.accept(packet);
        return n;
    }
}
