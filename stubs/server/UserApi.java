/*
 * Part of the backend stand-in (see StubServer): the user's endpoints, computed from its state.
 */
package server;

import com.google.gson.JsonObject;

class UserApi {

    static void register(StubServer server) {
        JsonObject state = server.state;
        server.on("login", call -> {
            JsonObject user = state.getAsJsonArray("users").get(0).getAsJsonObject();
            call.session.put("user", user);
            JsonObject body = new JsonObject();
            body.addProperty("userId", user.get("id").getAsString());
            return body;
        });
        server.on("userApps", call -> {
            JsonObject user = call.user();
            user.add("apps", call.params.deepCopy());
            JsonObject body = new JsonObject();
            body.addProperty("count", call.params.size());
            return body;
        });
    }
}
