/*
 * Stand-in for the game's web pages (/web): user center, forgotten password and terms, as small
 * plain HTML. The forgotten-password page tells the app through window.DHSigninJS.
 */
package com.dh.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class WebPages extends GameServer.Service {
    WebPages(GameServer server) {
        super(server);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        server.params(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/web/usercenter")) {
            page(exchange, "User center", "<p>Your account, its email and its password.</p>");
        } else if (path.equals("/web/forgotpwd")) {
            page(exchange, "Forgot password",
                    "<p>Account: <input id='account'> Account id: <input id='accountid'></p>"
                    + "<p>New password: <input id='pwd' type='password'></p>"
                    + "<button onclick=\"if (window.DHSigninJS) window.DHSigninJS.modifyPasswordResult("
                    + "document.getElementById('account').value, document.getElementById('accountid').value,"
                    + " '', '', '', '', '', 'password changed')\">Change password</button>");
        } else if (path.equals("/web/terms")) {
            page(exchange, "Terms of Service", "<p>Play fair, keep your password to yourself.</p>");
        } else {
            GameServer.reply(exchange, 404, "text/plain", "not found");
        }
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        GameServer.reply(exchange, 200, "text/html", "<!DOCTYPE html><html><head><meta charset='utf-8'><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }
}
