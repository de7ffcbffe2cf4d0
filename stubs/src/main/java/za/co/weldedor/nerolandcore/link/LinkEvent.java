// Stand-in for NeroLandCore's NeroLink push event, addressed to one player's app.
package za.co.weldedor.nerolandcore.link;

import java.util.UUID;

import com.google.gson.JsonObject;

public record LinkEvent(String moduleId, String topic, UUID player, JsonObject payload) {
    public static LinkEvent forPlayer(String moduleId, String topic, UUID player, JsonObject payload) {
        return new LinkEvent(moduleId, topic, player, payload);
    }
}
