/*
 * Stand-in for the game's own server (the account, event-log, config and crash-upload service),
 * which is not rebuilt: a small HTTP server on 127.0.0.1 that the tests and the start run.
 * Each path prefix has its own service class beside this one.
 */
package com.dh.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    /** The port of the manifest's dh_serverUrl. */
    public static final int PORT = 18765;
    private static GameServer instance;

    /** Every request received, oldest first: its path and its query and form fields. */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final HttpServer server;

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/log", new LogService(this));
        server.createContext("/crash", new CrashService(this));
        server.createContext("/account", new AccountService(this));
        server.createContext("/config", new ConfigService(this));
        server.createContext("/web", new WebPages(this));
        server.start();
    }

    /** Starts the server once; later calls give the running one. */
    public static synchronized GameServer start() throws IOException {
        if (instance == null) {
            instance = new GameServer();
        }
        return instance;
    }

    public static class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    /** The requests to paths starting with prefix. */
    public List<Request> requestsTo(String prefix) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.startsWith(prefix)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    /** Reads the query and a url-encoded form body, and records the request. */
    Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(exchange), StandardCharsets.UTF_8), params);
        }
        requests.add(new Request(exchange.getRequestURI().getPath(), params));
        return params;
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parse(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json", json);
    }

    /** A service of one path prefix; a path it does not know answers 404. */
    abstract static class Service implements HttpHandler {
        final GameServer server;

        Service(GameServer server) {
            this.server = server;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                serve(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        }

        abstract void serve(HttpExchange exchange) throws IOException;
    }
}
