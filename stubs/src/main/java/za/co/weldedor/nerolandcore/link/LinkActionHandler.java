// Stand-in for NeroLandCore's NeroLink action handler: the actions a module runs for the companion app.
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

public interface LinkActionHandler {
    String moduleId();

    List<String> actionIds();

    /** Whether the action may run while the player is offline. */
    boolean allowOffline(String actionId);

    LinkActionResult execute(UUID player, String actionId, JsonObject params);
}
