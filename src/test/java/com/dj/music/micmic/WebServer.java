/*
 * Runs a local HTTP server for tests that answers every path from maps the test fills in
 * beforehand. Each request counts a hit, records its Accept header, waits out any delay set for
 * its path, and then answers with the stored bytes and type, or with a 404. The maps are
 * concurrent because the server's handler threads read them while the test thread writes and
 * queries them.
 */
package com.dj.music.micmic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A web server on 127.0.0.1 for the tests: it serves what each test puts on it, and counts. */
final class WebServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Map<String, Integer> delays = new ConcurrentHashMap<>();
    private final Map<String, String> accepts = new ConcurrentHashMap<>();

    WebServer() throws IOException {
        // Port 0 lets the system pick a free port, so url must read the bound port back rather
        // than assume one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root catches every request path, so lookups go by the exact path
        // string alone.
        server.createContext("/", this::serve);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    WebServer put(String path, String type, String body) {
        return put(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A second put for the same path replaces both its type and its body.
     */
    WebServer put(String path, String type, byte[] body) {
        types.put(path, type);
        bodies.put(path, body);
        return this;
    }

    /** The path is answered only after the delay. */
    WebServer delay(String path, int millis) {
        delays.put(path, millis);
        return this;
    }

    /** The Accept header of the last request for the path. */
    String accept(String path) {
        return accepts.get(path);
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted before anything else, so 404s and HEAD requests add hits too.
        hits.merge(path, 1, Integer::sum);
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept != null) {
            accepts.put(path, accept);
        }
        try {
            // A path with no delay sleeps 0 ms and answers at once.
            Thread.sleep(delays.getOrDefault(path, 0));
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag, and the response is still sent.
            Thread.currentThread().interrupt();
        }
        byte[] body = bodies.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 means no body, so HEAD gets the Content-Type but no bytes.
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
        // Also ends the 404 and HEAD exchanges, where no body stream was opened.
        exchange.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still running.
        server.stop(0);
    }
}
