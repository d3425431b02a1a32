/*
 * Part of the backend stand-in (see StubServer): the uploads of the high tasks with pictures
 * (types 3 to 9 of state "appTasks"). An upload submits the user's task in progress: its
 * screenshots and text fields are kept under the user's "uploads" (by task id), and the task
 * leaves "appTask" for "reviewing", which the task list shows as under review.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class HighTaskApi {

    static void register(StubServer server) {
        // One screenshot (appTaskGeUpload) or the screenshots and text fields of a task's list
        // (appTaskGeUploadList): both are kept as they come.
        StubServer.Endpoint upload = call -> {
            JsonObject user = call.user();
            String id = call.param("IDTask");
            AppTaskApi.doing(user, id);
            JsonObject submitted = new JsonObject();
            submitted.add("Shots", JtApi.shots(call));
            if (call.params.has("OtherInfo")) {
                submitted.add("OtherInfo", call.params.get("OtherInfo"));
            }
            user.remove("appTask");
            if (!user.has("uploads")) {
                user.add("uploads", new JsonObject());
            }
            if (!user.has("reviewing")) {
                user.add("reviewing", new JsonArray());
            }
            user.getAsJsonObject("uploads").add(id, submitted);
            user.getAsJsonArray("reviewing").add(id);
            return JtApi.submitted(AppTaskApi.find(server.state, id).get("ADFee").getAsString());
        };
        server.on("appTaskGeUpload", upload);
        server.on("appTaskGeUploadList", upload);
    }
}
