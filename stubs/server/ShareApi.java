/*
 * Part of the backend stand-in (see StubServer): the web page's shares, computed from its state.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class ShareApi {

    static void register(StubServer server) {
        // A share the user made: kept in the user's "shares" as {shareId, shareType}.
        server.on("shareSucc", call -> {
            JsonObject user = call.user();
            if (!user.has("shares")) {
                user.add("shares", new JsonArray());
            }
            JsonObject share = new JsonObject();
            share.addProperty("shareId", call.param("shareId"));
            share.addProperty("shareType", call.param("shareType"));
            user.getAsJsonArray("shares").add(share);
            JsonObject body = new JsonObject();
            body.addProperty("count", user.getAsJsonArray("shares").size());
            return body;
        });
    }
}
