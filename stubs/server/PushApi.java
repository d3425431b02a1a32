/*
 * Part of the backend stand-in (see StubServer): the report of a push the app got, kept with the
 * logged-in user.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class PushApi {

    static void register(StubServer server) {
        server.on("pushReport", call -> {
            JsonObject user = call.user();
            if (!user.has("pushReports")) {
                user.add("pushReports", new JsonArray());
            }
            user.getAsJsonArray("pushReports").add(call.params.deepCopy());
            return null;
        });
    }
}
