/*
 * Part of the backend stand-in (see StubServer): the web page's shares that succeeded, kept with
 * the logged-in user.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class ShareApi {

    static void register(StubServer server) {
        // {shareId, shareType} of each share, in the user's "shares".
        server.on("shareSucc", call -> {
            JsonObject user = call.user();
            if (!user.has("shares")) {
                user.add("shares", new JsonArray());
            }
            user.getAsJsonArray("shares").add(call.params.deepCopy());
            return null;
        });
    }
}
