// Stand-in for NeroLandCore's NeroLink action reply: success with a JSON body, or an error code and message.
package za.co.weldedor.nerolandcore.link;

import com.google.gson.JsonObject;
import org.jetbrains.annotations.Nullable;

public record LinkActionResult(boolean ok, @Nullable JsonObject data, @Nullable Error error, @Nullable String message) {
    public enum Error { INTERNAL, NOT_OWNER, VALIDATION, ACTION_DISABLED, OFFLINE }

    public static LinkActionResult ok(JsonObject data) {
        return new LinkActionResult(true, data, null, null);
    }

    public static LinkActionResult error(Error error, String message) {
        return new LinkActionResult(false, null, error, message);
    }
}
