/*
 * Stand-in for the game's account service (/account): RSA key per session cookie, sign-in,
 * sign-up (both passwords alike), guest and history (token) sign-in, security hint (no account is
 * secured). Keeps the accounts made while it runs.
 */
package com.dh.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

class AccountService extends GameServer.Service {
    private static final String COOKIE = "DHSESSION";
    private final Map<String, KeyPair> sessions = new ConcurrentHashMap<String, KeyPair>();
    /** Accounts by name; guests by their device's mobileinfo. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> guests = new ConcurrentHashMap<String, Account>();
    private int nextId = 10000;

    private static class Account {
        String id, name, pwdMd5, token, view;
    }

    AccountService(GameServer server) {
        super(server);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        Map<String, String> p = server.params(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/account/rsa")) {
            rsa(exchange);
        } else if (path.equals("/account/signin") && "checklogin".equals(p.get("type"))) {
            Account a = accounts.get(String.valueOf(p.get("username")));
            String md5 = decrypt(exchange, p.get("userpwd"));
            if (md5 == null) {
                result(exchange, 12);
            } else if (a == null || !a.pwdMd5.equals(md5)) {
                result(exchange, 7);
            } else {
                success(exchange, a, "LoginType_Common");
            }
        } else if (path.equals("/account/signup") && "regaccount".equals(p.get("action"))) {
            String name = p.get("accountName");
            String md5 = decrypt(exchange, p.get("accountPwd"));
            if (name == null || md5 == null) {
                result(exchange, -1);
            } else if (!md5.equals(decrypt(exchange, p.get("accountPwdcheck")))) {
                result(exchange, -2);
            } else if (accounts.containsKey(name)) {
                result(exchange, -3);
            } else {
                Account a = newAccount(name, name, md5);
                accounts.put(name, a);
                success(exchange, a, "LoginType_Reg");
            }
        } else if (path.equals("/account/guest") && "mobileuserlogin".equals(p.get("action"))) {
            String device = p.get("mobileinfo");
            Account a = guests.get(device);
            if (a == null) {
                a = newAccount(device, null, null);
                a.view = "guest" + a.id;
                guests.put(device, a);
            }
            success(exchange, a, "LoginType_Quick_Visitor");
        } else if (path.equals("/account/history") && "checktoken".equals(p.get("action"))) {
            Account a = held(p.get("userid"), p.get("token"));
            if (a == null) {
                result(exchange, 12);
            } else {
                success(exchange, a, "LoginType_Quick_History");
            }
        } else if (path.equals("/account/safe") && "viewsdksafe".equals(p.get("action"))) {
            // 1: the account is not secured, since no account here has an email; 0: no such account
            result(exchange, held(p.get("userid"), p.get("token")) == null ? 0 : 1);
        } else {
            GameServer.reply(exchange, 404, "text/plain", "not found");
        }
    }

    /** The session's key pair, made on its first request; the session cookie is set with it. */
    private void rsa(HttpExchange exchange) throws IOException {
        String session = session(exchange);
        KeyPair keys = session == null ? null : sessions.get(session);
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                keys = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            session = UUID.randomUUID().toString();
            sessions.put(session, keys);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        }
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        JsonObject json = new JsonObject();
        json.addProperty("ModulusKey", key.getModulus().toString(16));
        json.addProperty("ExponentKey", key.getPublicExponent().toString(16));
        GameServer.reply(exchange, json.toString());
    }

    private static String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** The password MD5 that hex holds, encrypted with the session's public key; null without one. */
    private String decrypt(HttpExchange exchange, String hex) {
        String session = session(exchange);
        KeyPair keys = session == null ? null : sessions.get(session);
        if (keys == null || hex == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The account or guest with this id, when the token is its own; else null. */
    private Account held(String id, String token) {
        List<Account> all = new ArrayList<Account>(accounts.values());
        all.addAll(guests.values());
        for (Account a : all) {
            if (a.id.equals(id) && a.token.equals(token)) {
                return a;
            }
        }
        return null;
    }

    private synchronized Account newAccount(String name, String view, String pwdMd5) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.name = name;
        a.view = view;
        a.pwdMd5 = pwdMd5;
        a.token = UUID.randomUUID().toString().replace("-", "");
        return a;
    }

    private static void result(HttpExchange exchange, int result) throws IOException {
        GameServer.reply(exchange, "{\"result\":" + result + "}");
    }

    private static void success(HttpExchange exchange, Account a, String loginType) throws IOException {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        JsonObject data = new JsonObject();
        data.addProperty("accountid", a.id);
        data.addProperty("account", a.name);
        data.addProperty("logintype", loginType);
        data.addProperty("timestamp", timestamp);
        data.addProperty("token", a.token);
        data.addProperty("sign", md5(a.id + a.name + timestamp + a.token));
        data.addProperty("accountview", a.view);
        JsonObject json = new JsonObject();
        json.addProperty("result", 1);
        json.add("data", data);
        GameServer.reply(exchange, json.toString());
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
