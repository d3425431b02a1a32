/*
 * Part of the backend stand-in (see StubServer): the large (H5) tasks (state "largeTasks", the
 * download each task's page hands to the app) and the steps the app reports for them, kept with
 * the user as "cpl" {appId: [Status...]}: 1 download started, 2 downloaded, 3 installed, 4 opened.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class LargeTaskApi {

    static void register(StubServer server) {
        server.on("cplIng", call -> {
            JsonObject user = call.user();
            String id = call.param("IDTask");
            boolean known = false;
            for (JsonElement task : server.state.getAsJsonArray("largeTasks")) {
                known |= task.getAsJsonObject().get("appId").getAsString().equals(id);
            }
            if (!known) {
                throw new StubServer.ApiError(-3, "任务已下架");
            }
            if (!user.has("cpl")) {
                user.add("cpl", new JsonObject());
            }
            JsonObject cpl = user.getAsJsonObject("cpl");
            if (!cpl.has(id)) {
                cpl.add(id, new JsonArray());
            }
            cpl.getAsJsonArray(id).add(Integer.parseInt(call.param("Status")));
            return null;
        });
    }
}
