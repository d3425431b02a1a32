/*
 * Part of the backend stand-in (see StubServer): the user's endpoints, computed from its state.
 */
package server;

import com.google.gson.JsonObject;

import java.util.UUID;

class UserApi {

    static void register(StubServer server) {
        JsonObject state = server.state;
        // The device's user: the app's configuration, its main page and a token for that page.
        server.on("login", call -> {
            JsonObject user = state.getAsJsonArray("users").get(0).getAsJsonObject();
            call.session.put("user", user);
            JsonObject body = server.resolve(state.getAsJsonObject("login")).getAsJsonObject();
            body.addProperty("mainUrl", server.url(body.remove("mainPage").getAsString()));
            String token = UUID.randomUUID().toString().replace("-", "");
            call.session.put("tokenWeb", token);
            body.addProperty("tokenWeb", token);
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
