package com.dh.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class ConfigService extends GameServer.Service {
    ConfigService(GameServer server) {
        super(server);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        server.params(exchange);
        GameServer.reply(exchange, 404, "text/plain", "not found");
    }
}
