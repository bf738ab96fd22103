/*
 * Runs a JDK HttpServer on a free local port whose single handler answers every request from the
 * given map and logs each request URI.
 */
package main;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves the given paths' bytes on 127.0.0.1 and keeps the request URIs it was asked for.
 */
public class FeedServer {

    public final List<String> requests = new ArrayList<String>();
    private final HttpServer server;

    public FeedServer(final Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system choose; port() reports the one it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Lookups use only the path, so a proxied absolute URI matches the same key; a missing
            // path gets 404 with no body (length -1).
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
