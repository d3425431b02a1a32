/*
 * Part of the backend stand-in (see StubServer): a minimal HTTP/1.1 server, one request per
 * connection, that writes header names exactly as given.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

class Http {

    /** One request, and the answer being built for it. */
    static class Exchange {
        String method;
        URI uri;
        /** Request headers by lower-case name. */
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    interface Handler {
        /** Answers the request: the status and the body go through response. */
        void handle(Exchange ex, Response response) throws IOException;
    }

    interface Response {
        void send(int status, byte[] body) throws IOException;

        OutputStream stream(int status, long length) throws IOException;
    }

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    Http(int port, Handler handler) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    try {
                        pool.execute(() -> serve(client, handler));
                    } catch (RejectedExecutionException e) {
                        client.close(); // stopped meanwhile: the app's request fails now, not at its read timeout
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private static void serve(Socket client, Handler handler) {
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Exchange ex = new Exchange();
            String[] requestLine = readLine(in).split(" ");
            ex.method = requestLine[0];
            ex.uri = URI.create(requestLine[1]);
            String line;
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                ex.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String length = ex.header("Content-Length");
            ex.body = new byte[length == null ? 0 : Integer.parseInt(length)];
            int read = 0;
            while (read < ex.body.length) {
                int n = in.read(ex.body, read, ex.body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            OutputStream out = s.getOutputStream();
            handler.handle(ex, new Response() {
                @Override
                public void send(int status, byte[] body) throws IOException {
                    stream(status, body.length).write(body);
                }

                @Override
                public OutputStream stream(int status, long bodyLength) throws IOException {
                    StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\n");
                    ex.responseHeaders.put("Content-Length", String.valueOf(bodyLength));
                    ex.responseHeaders.put("Connection", "close");
                    for (Map.Entry<String, String> h : ex.responseHeaders.entrySet()) {
                        head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
                    }
                    out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                    return out;
                }
            });
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
