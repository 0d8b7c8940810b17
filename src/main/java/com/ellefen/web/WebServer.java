package com.ellefen.web;

import com.ellefen.ElleFenMod;
import com.ellefen.stats.SpawnStatistics;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Web dashboard on the JDK's built-in HttpServer: GET / serves the page from /web/dashboard.html
 * and GET /api/stats serves SpawnStatistics as JSON. At most one instance runs at a time.
 */
public class WebServer {

    private static HttpServer server;
    private static ExecutorService executor;
    private static int port = -1;

    /**
     * Stops any running instance, then binds on all interfaces at the given port. A bind failure
     * is logged, not thrown, and leaves the dashboard stopped.
     */
    public static synchronized void start(int newPort) {
        stop();
        HttpServer created = null;
        try {
            created = HttpServer.create(new InetSocketAddress(newPort), 0);
            created.createContext("/", WebServer::handle);
            // Daemon threads, so the HTTP workers never keep the JVM alive.
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ellefen-web");
                t.setDaemon(true);
                return t;
            });
            created.setExecutor(pool);
            created.start();
            server = created;
            executor = pool;
            port = newPort;
        } catch (IOException | RuntimeException e) {
            ElleFenMod.LOGGER.error("Could not start web dashboard on port {}: {}", newPort, e.getMessage());
            if (created != null) {
                created.stop(0);
            }
        }
    }

    /**
     * Stops the server immediately; does nothing when it is not running.
     */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
        port = -1;
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /**
     * The port currently served on, or -1 when not running.
     */
    public static synchronized int getPort() {
        return port;
    }

    /**
     * Single handler for every path: GET / and GET /api/stats; other methods 405, other paths 404.
     */
    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                sendJson(ex, 405, "{\"error\":\"method not allowed\"}");
            } else if ("/".equals(path)) {
                try (InputStream in = WebServer.class.getResourceAsStream("/web/dashboard.html")) {
                    if (in == null) {
                        sendJson(ex, 404, "{\"error\":\"page not found\"}");
                    } else {
                        send(ex, 200, "text/html; charset=utf-8", in.readAllBytes());
                    }
                }
            } else if ("/api/stats".equals(path)) {
                sendStats(ex);
            } else {
                sendJson(ex, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            ex.close();
        }
    }

    private static void sendStats(HttpExchange ex) throws IOException {
        String json;
        int code = 200;
        try {
            MinecraftServer mc = ServerLifecycleHooks.getCurrentServer();
            if (mc == null) {
                code = 503;
                json = "{\"error\":\"server not available\"}";
            } else {
                json = SpawnStatistics.getInstance().toJson(mc).toString();
            }
        } catch (Throwable t) {
            ElleFenMod.LOGGER.warn("Web dashboard: failed to build stats: {}", t.toString());
            code = 500;
            json = "{\"error\":\"internal error\"}";
        }
        sendJson(ex, code, json);
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
