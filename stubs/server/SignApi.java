/*
 * Part of the backend stand-in (see StubServer): the sign tasks, the app tasks of type 2 in
 * "appTasks", each with its days in "SignDetail" ({SignDay, SignFee}, SignDay counted from the
 * first sign). The user's signs are kept in the user's "signs" ({IDTask: [epoch day, ...]}); the
 * next day opens SignDay's distance after the last sign, today at the earliest. AppTaskApi's grab,
 * detail and done call in here for a sign task.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeMap;

class SignApi {

    static void register(StubServer server) {
        JsonObject state = server.state;
        // The sign tasks left, under the day each opens (epoch seconds of its start), earliest first.
        server.on("signTaskList", call -> {
            JsonObject user = call.user();
            JsonObject doing = user.getAsJsonObject("appTask");
            Map<Long, JsonArray> days = new TreeMap<>();
            for (JsonElement e : state.getAsJsonArray("appTasks")) {
                JsonObject task = e.getAsJsonObject();
                long next = isSign(task) ? next(user, task) : -1;
                if (next < 0) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.add("IDTask", task.get("IDTask"));
                item.add("AppName", task.get("AppName"));
                item.add("Logo", server.resolve(task.get("Logo")));
                item.add("SignFee", day(user, task).get("SignFee"));
                item.addProperty("State", doing != null && task.get("IDTask").equals(doing.get("IDTask")) ? 1 : 0);
                days.computeIfAbsent(next, d -> new JsonArray()).add(item);
            }
            JsonArray list = new JsonArray();
            for (Map.Entry<Long, JsonArray> e : days.entrySet()) {
                JsonObject day = new JsonObject();
                day.addProperty("Date", LocalDate.ofEpochDay(e.getKey()).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
                day.add("List", e.getValue());
                list.add(day);
            }
            JsonObject body = new JsonObject();
            if (doing != null) {
                JsonObject d = new JsonObject();
                d.add("TaskId", doing.get("IDTask"));
                d.add("ForAppTaskType", doing.get("ForAppTaskType"));
                body.add("Doing", d);
            }
            body.add("List", list);
            return body;
        });
    }

    static long today() {
        return LocalDate.now().toEpochDay();
    }

    /** The epoch day the task's next sign opens, today at the earliest; -1 once all are signed. */
    static long next(JsonObject user, JsonObject task) {
        JsonArray signed = signed(user, task);
        JsonArray days = task.getAsJsonArray("SignDetail");
        int n = signed.size();
        if (n >= days.size()) {
            return -1;
        }
        if (n == 0) {
            return today();
        }
        int gap = days.get(n).getAsJsonObject().get("SignDay").getAsInt() - days.get(n - 1).getAsJsonObject().get("SignDay").getAsInt();
        return Math.max(today(), signed.get(n - 1).getAsLong() + gap);
    }

    /** The sign entry of appTaskList: sign tasks left, those open today, those opening tomorrow. */
    static JsonObject tag(JsonObject state, JsonObject user) {
        int left = 0;
        int today = 0;
        int tomorrow = 0;
        for (JsonElement e : state.getAsJsonArray("appTasks")) {
            JsonObject task = e.getAsJsonObject();
            long next = isSign(task) ? next(user, task) - today() : -1;
            if (next >= 0) {
                left++;
                today += next == 0 ? 1 : 0;
                tomorrow += next == 1 ? 1 : 0;
            }
        }
        JsonObject sign = new JsonObject();
        sign.addProperty("IsOpen", left > 0 ? 1 : 0);
        sign.addProperty("CanDoNum", today);
        sign.addProperty("TomorrowNum", tomorrow);
        return sign;
    }

    private static boolean isSign(JsonObject task) {
        return task.get("ForAppTaskType").getAsInt() == 2;
    }

    /** appTaskDetail of a sign task: each day's State (0 signed, 1 the next, 2 later), Gold the next day's fee. */
    static void detail(JsonObject user, JsonObject task, JsonObject body) {
        if (!isSign(task)) {
            return;
        }
        int signed = signed(user, task).size();
        JsonArray days = body.getAsJsonArray("SignDetail");
        for (int i = 0; i < days.size(); i++) {
            days.get(i).getAsJsonObject().addProperty("State", i < signed ? 0 : i == signed ? 1 : 2);
        }
        if (signed < days.size()) {
            body.add("Gold", day(user, task).get("SignFee"));
        }
    }

    /** The refusal of a grab when the sign task is not open today: -3, signed already. */
    static void requireOpen(JsonObject user, JsonObject task) {
        if (isSign(task) && next(user, task) != today()) {
            throw new StubServer.ApiError(-3, "此任务您已签到");
        }
    }

    /** appTaskDone of a sign task: today is signed and the day's fee credited. False for other tasks. */
    static boolean sign(JsonObject user, JsonObject task) {
        if (!isSign(task)) {
            return false;
        }
        user.addProperty("gold", user.get("gold").getAsBigDecimal().add(day(user, task).get("SignFee").getAsBigDecimal()));
        JsonArray signed = signed(user, task);
        signed.add(today());
        if (!user.has("signs")) {
            user.add("signs", new JsonObject());
        }
        user.getAsJsonObject("signs").add(task.get("IDTask").getAsString(), signed);
        return true;
    }

    /** The task's next day to sign. */
    private static JsonObject day(JsonObject user, JsonObject task) {
        return task.getAsJsonArray("SignDetail").get(signed(user, task).size()).getAsJsonObject();
    }

    /** The days the user signed the task on (a new array when none). */
    private static JsonArray signed(JsonObject user, JsonObject task) {
        JsonElement signed = user.has("signs") ? user.getAsJsonObject("signs").get(task.get("IDTask").getAsString()) : null;
        return signed == null ? new JsonArray() : signed.getAsJsonArray();
    }
}
