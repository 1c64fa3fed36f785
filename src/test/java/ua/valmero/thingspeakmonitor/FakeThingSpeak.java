/*
 * Stands in for a ThingSpeak server so tests run without the network: a test points the app at
 * url(), sets status and body, and then reads requests.
 */
package ua.valmero.thingspeakmonitor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test's own ThingSpeak on 127.0.0.1: answers every request with the status and body the test
 * sets, and keeps the request paths.
 */
class FakeThingSpeak implements AutoCloseable {
    private final HttpServer server;
    /**
     * Volatile, since the test thread writes these and the server's handler thread reads them.
     */
    volatile int status = 200;
    volatile String body = "";
    final List<String> requests = new CopyOnWriteArrayList<>();

    FakeThingSpeak() throws IOException {
        // Port 0 lets the system pick a free port, which url() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
