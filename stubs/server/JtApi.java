/*
 * Part of the backend stand-in (see StubServer): the screenshot (Jt) tasks of state "jtApps",
 * computed from its state: the paged list, a task's detail, the reported progress and the upload.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Map;

class JtApi {
    /** Apps on one page of appTaskJtList. */
    static final int PAGE_SIZE = 2;

    static void register(StubServer server) {
        JsonArray apps = server.state.getAsJsonArray("jtApps");
        server.on("appTaskJtList", call -> {
            call.user();
            int page = Math.max(1, Integer.parseInt(call.param("Page").isEmpty() ? "1" : call.param("Page")));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, apps.size()); i++) {
                JsonObject app = apps.get(i).getAsJsonObject();
                JsonObject row = new JsonObject();
                for (String key : new String[]{"IDTask", "AppName", "Logo"}) {
                    row.add(key, app.get(key));
                }
                JsonArray jts = new JsonArray();
                for (JsonElement e : app.getAsJsonArray("JTList")) {
                    JsonObject jt = new JsonObject();
                    for (String key : new String[]{"IDJT", "Title", "Gold", "Status", "JTType"}) {
                        jt.add(key, e.getAsJsonObject().get(key));
                    }
                    jts.add(jt);
                }
                row.add("JTList", jts);
                list.add(row);
            }
            JsonObject body = new JsonObject();
            body.addProperty("CurPage", page);
            body.addProperty("MaxPage", Math.max(1, (apps.size() + PAGE_SIZE - 1) / PAGE_SIZE));
            body.add("List", server.resolve(list));
            return body;
        });
        // The task's own fields with its app's.
        server.on("appTaskJtDetail", call -> {
            call.user();
            JsonObject app = app(apps, call.param("IDTask"));
            JsonObject body = jt(app, call.param("IDJT")).deepCopy();
            body.remove("Shots");
            for (String key : new String[]{"IDTask", "AppName", "Logo", "UrlDownload", "CredentialID"}) {
                body.add(key, app.get(key));
            }
            return server.resolve(body);
        });
        server.on("appTaskJtIng", call -> {
            call.user();
            app(apps, call.param("IDTask")).addProperty("IngStatus", Integer.parseInt(call.param("Status")));
            return null;
        });
        // The screenshots (userfile1..N) are kept with the task, which is then under review.
        server.on("appTaskJtUpload", call -> {
            call.user();
            JsonObject jt = jt(app(apps, call.param("IDTask")), call.param("IDJT"));
            jt.add("Shots", shots(call));
            jt.addProperty("Status", 1);
            return submitted(jt.get("Gold").getAsString());
        });
    }

    /** The uploaded screenshots (userfile1..N), base64; an upload without one is refused. */
    static JsonObject shots(StubServer.Call call) {
        if (call.files.isEmpty()) {
            throw new StubServer.ApiError(1, "请上传截图");
        }
        JsonObject shots = new JsonObject();
        for (Map.Entry<String, byte[]> file : call.files.entrySet()) {
            shots.addProperty(file.getKey(), Base64.getEncoder().encodeToString(file.getValue()));
        }
        return shots;
    }

    /** The answer to an upload: the reward that review will give. */
    static JsonObject submitted(String gold) {
        JsonObject body = new JsonObject();
        body.addProperty("Content", "截图已提交，审核通过后奖励<font color=\"#F44336\">" + gold + "</font>元");
        return body;
    }

    private static JsonObject app(JsonArray apps, String id) {
        for (JsonElement e : apps) {
            if (e.getAsJsonObject().get("IDTask").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new StubServer.ApiError(1, "任务不存在");
    }

    private static JsonObject jt(JsonObject app, String id) {
        for (JsonElement e : app.getAsJsonArray("JTList")) {
            if (e.getAsJsonObject().get("IDJT").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new StubServer.ApiError(1, "任务不存在");
    }
}
