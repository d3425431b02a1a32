/*
 * Stand-in for the app's backend (ApiConfig.baseUrl), which can't be had: a small working HTTP
 * server on a JDK server socket (the JDK's own HTTP server writes "Set-cookie", which the JDK's
 * client does not read as "Set-Cookie"), bound to the loopback address. It speaks the app's protocol (a
 * form body "param=" + ParamCodec-encoded JSON, the answer {"flag":1,"body":<encoded JSON>} or
 * {"flag":0,"message":{"codeFlag":N,"content":"..."}}, a session cookie), serves files from
 * stubs/server/files (with byte ranges) and keeps its state in memory, loaded from
 * stubs/server/data.json. The endpoints live in the *Api classes beside this one.
 */
package server;

import com.fc.tjlib.http.request.ParamCodec;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StubServer {
    /** The folder of data.json and files/; the setting stub.dir changes it. */
    public static final String DIR = System.getProperty("stub.dir", "stubs/server");

    /** What an endpoint is given: the decoded params, the session, the uploaded files. */
    public static class Call {
        public final JsonObject params;
        public final Map<String, Object> session;
        public final Map<String, byte[]> files;

        Call(JsonObject params, Map<String, Object> session, Map<String, byte[]> files) {
            this.params = params;
            this.session = session;
            this.files = files;
        }

        public String param(String name) {
            JsonElement e = params.get(name);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        /** The logged-in user, or the refusal every user endpoint gives without one. */
        public JsonObject user() {
            Object user = session.get("user");
            if (user == null) {
                throw new ApiError(3, "请先登录");
            }
            return (JsonObject) user;
        }
    }

    /** A refusal: the answer's codeFlag and content. */
    public static class ApiError extends RuntimeException {
        final int code;

        public ApiError(int code, String content) {
            super(content);
            this.code = code;
        }
    }

    public interface Endpoint {
        Object handle(Call call);
    }

    private final Http http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final Gson gson = new Gson();
    /** The whole state, as loaded from data.json and changed by the endpoints. */
    public final JsonObject state;

    public StubServer(int port) throws IOException {
        state = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        UserApi.register(this);
        PushApi.register(this);
        JtApi.register(this);
        ShareApi.register(this);
        AppTaskApi.register(this);
        SignApi.register(this);
        HighTaskApi.register(this);
        LargeTaskApi.register(this);
        http = new Http(port, (ex, response) -> {
            if (ex.uri.getPath().startsWith("/api/")) {
                api(ex, response);
            } else if (ex.uri.getPath().startsWith("/files/")) {
                file(ex, response);
            } else {
                send(ex, response, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    public void stop() {
        http.stop();
    }

    public int getPort() {
        return http.getPort();
    }

    /** The app's ApiConfig.baseUrl for this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    /** An absolute address for a path of this server (a data value such as "/files/a.png"). */
    public String url(String path) {
        return path.startsWith("/") ? "http://127.0.0.1:" + getPort() + path : path;
    }

    /** A copy of data from the state for an answer: each "/files/..." value made absolute. */
    public JsonElement resolve(JsonElement data) {
        if (data.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject().entrySet()) {
                copy.add(e.getKey(), resolve(e.getValue()));
            }
            return copy;
        } else if (data.isJsonArray()) {
            com.google.gson.JsonArray copy = new com.google.gson.JsonArray();
            for (JsonElement e : data.getAsJsonArray()) {
                copy.add(resolve(e));
            }
            return copy;
        } else if (data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()
                && data.getAsString().startsWith("/files/")) {
            return new com.google.gson.JsonPrimitive(url(data.getAsString()));
        }
        return data;
    }

    private void api(Http.Exchange ex, Http.Response response) throws IOException {
        Map<String, Object> session = session(ex);
        Object answer;
        try {
            String name = ex.uri.getPath().substring("/api/".length());
            Endpoint endpoint = endpoints.get(name);
            if (endpoint == null) {
                send(ex, response, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, byte[]> files = new HashMap<>();
            String param = readParam(ex, files);
            JsonObject params = param == null || param.isEmpty() ? new JsonObject()
                    : JsonParser.parseString(ParamCodec.decode(param)).getAsJsonObject();
            Object body;
            synchronized (state) {
                body = endpoint.handle(new Call(params, session, files));
            }
            JsonObject ok = new JsonObject();
            ok.addProperty("flag", 1);
            if (body != null && params.has("ReturnNotCode")) {
                // The app asks for the body as plain JSON rather than encoded.
                ok.add("body", gson.toJsonTree(body));
            } else {
                ok.addProperty("body", body == null ? "" : ParamCodec.encode(ascii(gson.toJson(body))));
            }
            answer = ok;
        } catch (ApiError e) {
            JsonObject message = new JsonObject();
            message.addProperty("codeFlag", e.code);
            message.addProperty("content", e.getMessage());
            JsonObject fail = new JsonObject();
            fail.addProperty("flag", 0);
            fail.add("message", message);
            answer = fail;
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, response, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, response, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", ascii(gson.toJson(answer)).getBytes(StandardCharsets.UTF_8));
    }

    /** The codec keeps 8 bits a character: everything past ASCII goes as a \\u escape. */
    static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 128) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private Map<String, Object> session(Http.Exchange ex) {
        String cookies = ex.header("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid") && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> session = new HashMap<>();
        synchronized (sessions) {
            sessions.put(sid, session);
        }
        ex.responseHeaders.put("Set-Cookie", "sid=" + sid + "; Path=/");
        return session;
    }

    /** The "param" field of a form body or of a multipart body; multipart files go to files. */
    private String readParam(Http.Exchange ex, Map<String, byte[]> files) throws IOException {
        byte[] body = ex.body;
        String type = ex.header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            return Multipart.parse(body, type, files);
        }
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            if (pair.startsWith("param=")) {
                return URLDecoder.decode(pair.substring(6), "UTF-8");
            }
        }
        return null;
    }

    private void file(Http.Exchange ex, Http.Response response) throws IOException {
        String name = ex.uri.getPath().substring("/files/".length());
        File f = new File(new File(DIR, "files"), name);
        if (name.contains("..") || !f.isFile()) {
            send(ex, response, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = f.length();
        long start = 0;
        String range = ex.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String from = range.substring(6).split("-")[0];
            start = from.isEmpty() ? 0 : Long.parseLong(from);
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        ex.responseHeaders.put("Content-Type", type);
        ex.responseHeaders.put("Accept-Ranges", "bytes");
        if (start > 0) {
            ex.responseHeaders.put("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        OutputStream out = response.stream(start > 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK, length - start);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(start);
            // 4 KB every 20 ms, as over a slow network, so that a download can be paused half-way.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void send(Http.Exchange ex, Http.Response response, int code, String type, byte[] data) throws IOException {
        ex.responseHeaders.put("Content-Type", type);
        response.send(code, data);
    }
}
