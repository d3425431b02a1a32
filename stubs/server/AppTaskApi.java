/*
 * Part of the backend stand-in (see StubServer): the app tasks (state "appTasks", one record per
 * task of every type, with the task's detail fields) and each user's progress in its state:
 * "appTask" the task in progress ({IDTask, ForAppTaskType, Status}), "doneTasks", "gold", and
 * "powerUse" the usage-access steps reported.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

class AppTaskApi {

    static void register(StubServer server) {
        JsonObject state = server.state;
        server.on("appTaskList", call -> {
            JsonObject user = call.user();
            JsonObject doing = user.getAsJsonObject("appTask");
            JsonArray list = new JsonArray();
            for (JsonElement e : state.getAsJsonArray("appTasks")) {
                JsonObject task = e.getAsJsonObject();
                if (isDone(user, id(task))) {
                    continue;
                }
                if (task.get("ForAppTaskType").getAsInt() == 2) {
                    continue;
                }
                JsonObject row = server.resolve(task).getAsJsonObject();
                row.addProperty("State", doing != null && id(task).equals(id(doing)) ? 1 : 0);
                list.add(row);
            }
            JsonObject body = new JsonObject();
            // Doing in every answer: TaskId "0" when no task is in progress, and the user's
            // review-progress page.
            JsonObject d = new JsonObject();
            d.addProperty("TaskId", doing != null ? id(doing) : "0");
            d.addProperty("ForAppTaskType", doing != null ? doing.get("ForAppTaskType").getAsInt() : 0);
            d.add("VerifyProUrl", server.resolve(state.get("verifyProUrl")));
            body.add("Doing", d);
            JsonObject usage = state.getAsJsonObject("usageTask").deepCopy();
            usage.addProperty("HasReward", steps(user).contains(new JsonPrimitive(3)) ? 1 : 0);
            body.add("AccessPowerTip", usage);
            JsonArray reviewing = user.has("reviewing") ? user.getAsJsonArray("reviewing") : new JsonArray();
            JsonObject preview = new JsonObject();
            preview.addProperty("IsShow", reviewing.size() > 0);
            preview.addProperty("GeNum", reviewing.size());
            JsonArray logos = new JsonArray();
            for (JsonElement id : reviewing) {
                logos.add(server.resolve(find(state, id.getAsString()).get("Logo")));
            }
            preview.add("LogoList", logos);
            body.add("GePreview", preview);
            // The entries to the sign list (SignApi) and to the screenshot list (its
            // screenshot tasks, those not yet done).
            int jtCount = 0;
            int jtToDo = 0;
            for (JsonElement app : state.has("jtApps") ? state.getAsJsonArray("jtApps") : new JsonArray()) {
                for (JsonElement shot : app.getAsJsonObject().getAsJsonArray("JTList")) {
                    jtCount++;
                    jtToDo += shot.getAsJsonObject().get("Status").getAsInt() == 0 ? 1 : 0;
                }
            }
            JsonObject jtTask = new JsonObject();
            jtTask.addProperty("IsOpen", jtCount > 0 ? 1 : 0);
            jtTask.addProperty("AllNum", jtCount);
            jtTask.addProperty("CanDoNum", jtToDo);
            JsonObject tag = new JsonObject();
            tag.add("Sign", SignApi.tag(state, user));
            tag.add("Jt", jtTask);
            body.add("Tag", tag);
            body.add("List", list);
            return body;
        });
        server.on("appTaskGrab", call -> {
            JsonObject user = call.user();
            JsonObject task = find(state, call.param("IDTask"));
            if (task == null) {
                throw new StubServer.ApiError(-3, "应用已下架");
            }
            JsonObject doing = user.getAsJsonObject("appTask");
            if (doing != null && id(doing).equals(id(task))) {
                return null;
            }
            if (doing != null) {
                throw new StubServer.ApiError(-2, "您有任务正在进行中");
            }
            if (isDone(user, id(task))) {
                throw new StubServer.ApiError(-4, "您已完成该任务");
            }
            SignApi.requireOpen(user, task);
            int quota = task.get("Quota").getAsInt();
            if (quota == 0) {
                throw new StubServer.ApiError(-6, "该任务暂无份数");
            }
            // A positive quota is the count of shares left; a negative one means no limit.
            if (quota > 0) {
                task.addProperty("Quota", quota - 1);
            }
            doing = new JsonObject();
            doing.addProperty("IDTask", id(task));
            doing.add("ForAppTaskType", task.get("ForAppTaskType"));
            doing.addProperty("Status", 0);
            user.add("appTask", doing);
            return null;
        });
        server.on("appTaskDetail", call -> {
            call.user();
            JsonObject task = find(state, call.param("IDTask"));
            if (task == null) {
                throw new StubServer.ApiError(-3, "应用已下架");
            }
            JsonObject body = server.resolve(task).getAsJsonObject();
            body.add("Gold", task.get("ADFee"));
            SignApi.detail(call.user(), task, body);
            return body;
        });
        server.on("appTaskDiscard", call -> {
            JsonObject user = call.user();
            doing(user, call.param("IDTask"));
            user.remove("appTask");
            JsonObject task = find(state, call.param("IDTask"));
            if (task != null && task.get("Quota").getAsInt() >= 0) {
                task.addProperty("Quota", task.get("Quota").getAsInt() + 1);
            }
            return null;
        });
        server.on("appTaskIng", call -> {
            doing(call.user(), call.param("IDTask")).addProperty("Status", Integer.parseInt(call.param("Status")));
            return null;
        });
        server.on("appTaskDone", call -> {
            JsonObject user = call.user();
            doing(user, call.param("IDTask"));
            JsonObject task = find(state, call.param("IDTask"));
            user.remove("appTask");
            if (SignApi.sign(user, task)) {
                return null;
            }
            if (!user.has("doneTasks")) {
                user.add("doneTasks", new JsonArray());
            }
            user.getAsJsonArray("doneTasks").add(id(task));
            user.addProperty("gold", user.get("gold").getAsBigDecimal().add(new BigDecimal(task.get("ADFee").getAsString())));
            return null;
        });
        // The usage-access steps: 1 guide shown, 2 settings opened, 3 access granted.
        server.on("statPowerUse", call -> {
            JsonObject user = call.user();
            if (!user.has("powerUse")) {
                user.add("powerUse", new JsonArray());
            }
            steps(user).add(Integer.parseInt(call.param("Type")));
            return null;
        });
    }

    private static String id(JsonObject task) {
        return task.get("IDTask").getAsString();
    }

    static JsonObject find(JsonObject state, String id) {
        for (JsonElement e : state.getAsJsonArray("appTasks")) {
            if (id(e.getAsJsonObject()).equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Done, or submitted and under review. */
    private static boolean isDone(JsonObject user, String id) {
        return user.has("doneTasks") && user.getAsJsonArray("doneTasks").contains(new JsonPrimitive(id))
                || user.has("reviewing") && user.getAsJsonArray("reviewing").contains(new JsonPrimitive(id));
    }

    private static JsonArray steps(JsonObject user) {
        return user.has("powerUse") ? user.getAsJsonArray("powerUse") : new JsonArray();
    }

    /** The user's task in progress when it is the given one; else the refusal -1. */
    static JsonObject doing(JsonObject user, String id) {
        JsonObject doing = user.getAsJsonObject("appTask");
        if (doing == null || !id(doing).equals(id)) {
            throw new StubServer.ApiError(-1, "任务不在进行中");
        }
        return doing;
    }
}
