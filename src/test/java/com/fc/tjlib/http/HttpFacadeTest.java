package com.fc.tjlib.http;

import android.app.Application;

import com.fc.tjlib.base.ContextHolder;
import com.fc.tjlib.http.callback.JsonCallback;
import com.fc.tjlib.http.request.JsonResponse;
import com.fc.tjlib.http.request.Request;
import com.fc.tjlib.http.request.RequestConfig;
import com.fc.tjlib.http2.HttpFacade;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import server.StubServer;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpFacadeTest {
    private StubServer server;
    private JSONObject success;
    private JsonResponse failure;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        HttpFacade.init(new RequestConfig.Builder(app).build());
        server = new StubServer(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private final JsonCallback callback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject json) {
            success = json;
        }

        @Override
        public void onFailure(JsonResponse response, Request request) {
            failure = response;
        }
    };

    private void post(String url, HashMap<String, Object> params) {
        success = null;
        failure = null;
        HttpFacade.post(url, params, callback);
        Wait.until(() -> success != null || failure != null);
    }

    @Test
    public void postReachesTheBackendWithTheSessionAndDecodesTheBody() throws Exception {
        post(server.baseUrl() + "login", new HashMap<>());
        assertEquals("10001", success.getString("userId"));

        HashMap<String, Object> apps = new HashMap<>();
        apps.put("com.example.one", "T25l");
        apps.put("com.example.two", "VHdv");
        post(server.baseUrl() + "userApps", apps);
        assertNull(failure == null ? null : failure.getErrorCode() + failure.getErrorMessage());
        assertEquals(2, success.getInt("count"));
        assertEquals("T25l", server.state.getAsJsonArray("users").get(0).getAsJsonObject()
                .getAsJsonObject("apps").get("com.example.one").getAsString());
    }

    @Test
    public void refusalsAndNetworkErrorsReachTheFailureWithTheirCodes() throws Exception {
        post(server.baseUrl() + "noSuchEndpoint", new HashMap<>());
        assertNull(success);
        assertEquals(11, failure.getErrorCode());

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        post("http://127.0.0.1:" + port + "/api/userApps", new HashMap<>());
        assertEquals(10, failure.getErrorCode());
    }

    @Test
    public void aPostWhoseConnectionIsCutIsTriedAgainAsConfigured() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket cut = socket.accept();
                        connections.incrementAndGet();
                        cut.close();
                    }
                } catch (IOException closed) {
                }
            }).start();
            post("http://127.0.0.1:" + socket.getLocalPort() + "/api/login", new HashMap<>());
        }
        assertEquals(10, failure.getErrorCode());
        // Three tries (the builder's two retries); the JDK's client may open two sockets a try.
        assertTrue("connections: " + connections, connections.get() >= 3);
    }
}
