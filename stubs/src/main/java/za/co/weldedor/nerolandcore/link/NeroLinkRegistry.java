// Stand-in for NeroLandCore's NeroLink registry: modules' snapshot providers, action handlers and the event bus.
package za.co.weldedor.nerolandcore.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import net.minecraft.server.MinecraftServer;

public final class NeroLinkRegistry {
    private record Registered<T>(T impl, LinkModuleInfo info) {}

    private static final Map<String, Registered<LinkSnapshotProvider>> PROVIDERS = new ConcurrentHashMap<>();
    private static final Map<String, Registered<LinkActionHandler>> HANDLERS = new ConcurrentHashMap<>();
    private static final EventBus BUS = new EventBus();

    private NeroLinkRegistry() {}

    public static void registerSnapshotProvider(LinkSnapshotProvider provider, LinkModuleInfo info) {
        PROVIDERS.put(provider.moduleId(), new Registered<>(provider, info));
    }

    public static void registerActionHandler(LinkActionHandler handler, LinkModuleInfo info) {
        HANDLERS.put(handler.moduleId(), new Registered<>(handler, info));
    }

    public static EventBus eventBus() {
        return BUS;
    }

    /** Stand-in side, for the host: the app asks a module for one section. */
    public static JsonObject snapshot(UUID player, String module, String section, Map<String, String> params) {
        Registered<LinkSnapshotProvider> p = PROVIDERS.get(module);
        if (p == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "unknown module");
            return error;
        }
        return p.impl().snapshot(player, section, params);
    }

    /** Stand-in side, for the host: the app runs a module's action; offline players only where the handler allows. */
    public static LinkActionResult action(MinecraftServer server, UUID player, String module, String actionId, JsonObject params) {
        Registered<LinkActionHandler> h = HANDLERS.get(module);
        if (h == null || !h.impl().actionIds().contains(actionId))
            return LinkActionResult.error(LinkActionResult.Error.VALIDATION, "Unknown action.");
        if (server.getPlayerList().getPlayer(player) == null && !h.impl().allowOffline(actionId))
            return LinkActionResult.error(LinkActionResult.Error.OFFLINE, "The player is offline.");
        return h.impl().execute(player, actionId, params);
    }

    /** Keeps published events until the host drains and prints them. */
    public static final class EventBus {
        private final List<LinkEvent> published = new ArrayList<>();

        public synchronized void publish(LinkEvent event) {
            published.add(event);
        }

        /** Stand-in side, for the host: the events published since the last drain. */
        public synchronized List<LinkEvent> drain() {
            List<LinkEvent> out = new ArrayList<>(published);
            published.clear();
            return out;
        }
    }
}
