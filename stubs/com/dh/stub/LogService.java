/* Part of the stand-in game server (see GameServer.java): its event-log address. */
package com.dh.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The event log (/log): sdkinit gives a new log id, acevent is recorded. */
public class LogService extends GameServer.Service {
    private static final AtomicInteger nextId = new AtomicInteger();
    /** The id the last sdkinit was given. */
    public static volatile String lastId = "";

    LogService(GameServer server) {
        super(server);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = server.params(exchange);
        String action = params.get("action");
        if ("sdkinit".equals(action)) {
            lastId = "log" + nextId.incrementAndGet();
            GameServer.reply(exchange, "{\"result\":1,\"resultInfo\":\"" + lastId + "\"}");
        } else if ("acevent".equals(action)) {
            GameServer.reply(exchange, "{\"result\":1}");
        } else {
            GameServer.reply(exchange, "{\"result\":0}");
        }
    }
}
