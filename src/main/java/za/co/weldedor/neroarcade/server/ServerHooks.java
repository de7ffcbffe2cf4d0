package za.co.weldedor.neroarcade.server;

import net.minecraft.server.MinecraftServer;

/**
 * Tiny, typed listener registration for server tick, stopping and player-leave
 * events.
 *
 * <p>Listener lists are copy-on-write, so each enumeration iterates a snapshot, and
 * every listener is isolated: a throwing listener is logged once per listener class
 * and never keeps the remaining listeners from running.
 */
public final class ServerHooks {

    /** Runs once per server tick. */
    public interface Tick { void on(MinecraftServer server); }

    /** Runs once when the server is stopping. */
    public interface Stopping { void on(MinecraftServer server); }

    /** Runs whenever a player leaves this server. Used for logout-while-seated cleanup. */
    public interface PlayerLeave { void on(net.minecraft.server.level.ServerPlayer player); }

    private static final java.util.List<Tick> TICK = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final java.util.List<Stopping> STOPPING = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final java.util.List<PlayerLeave> LEAVE = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final java.util.Set<String> WARNED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private ServerHooks() {}

    public static void onTick(Tick listener) { TICK.add(listener); }

    /** Isolated: one listener's failure neither skips the rest nor kills the tick pump. */
    public static void fireTick(MinecraftServer server) {
        for (Tick listener : TICK) guard(listener, "tick", () -> listener.on(server));
    }

    public static void onStopping(Stopping listener) { STOPPING.add(listener); }

    public static void onPlayerLeave(PlayerLeave listener) { LEAVE.add(listener); }

    /** Isolated like {@link #fireTick}. */
    public static void fireStopping(MinecraftServer server) {
        for (Stopping listener : STOPPING) guard(listener, "stopping", () -> listener.on(server));
    }

    public static void firePlayerLeave(net.minecraft.server.level.ServerPlayer player) {
        for (PlayerLeave listener : LEAVE) guard(listener, "leave", () -> listener.on(player));
    }

    private static void guard(Object listener, String hook, Runnable call) {
        try { call.run(); }
        catch (RuntimeException | LinkageError error) {
            if (WARNED.add(listener.getClass().getName())) {
                za.co.weldedor.neroarcade.NeroArcadeCommon.LOGGER.warn(
                        "[NeroArcade] server {} listener {} failed ({}); other listeners still ran.",
                        hook, listener.getClass().getName(), error.getClass().getName());
            }
        }
    }
}
