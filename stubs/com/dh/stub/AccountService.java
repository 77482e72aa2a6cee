package com.dh.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class AccountService extends GameServer.Service {
    AccountService(GameServer server) {
        super(server);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        server.params(exchange);
        GameServer.reply(exchange, 404, "text/plain", "not found");
    }
}
