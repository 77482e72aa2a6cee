/* Part of the stand-in game server (see GameServer.java): its app-config and pay-type addresses. */
package com.dh.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * /config/app: every app's login channel names; /config/paytype: the pay types of one game
 * ("appId:platform", actiontype 1). Both answer from the maps below, which tests may change.
 */
public class ConfigService extends GameServer.Service {
    /** App id -> its login channel names. */
    public static final Map<Integer, List<String>> APP_LOGINS = new ConcurrentHashMap<Integer, List<String>>();
    /** "appId:platform" -> its pay types. */
    public static final Map<String, List<Integer>> PAY_TYPES = new ConcurrentHashMap<String, List<Integer>>();

    static {
        APP_LOGINS.put(1001, Arrays.asList("esoul", "guest"));
        PAY_TYPES.put("1001:2", Arrays.asList(1));
    }

    ConfigService(GameServer server) {
        super(server);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = server.params(exchange);
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        if (path.equals("/config/app")) {
            List<JSONObject> apps = new ArrayList<JSONObject>();
            for (Map.Entry<Integer, List<String>> app : APP_LOGINS.entrySet()) {
                JSONObject cfg = new JSONObject();
                cfg.put("appid", app.getKey());
                cfg.put("oauth", app.getValue());
                apps.add(cfg);
            }
            answer.put("result", 1);
            answer.put("data", apps);
        } else if (path.equals("/config/paytype") && "1".equals(params.get("actiontype"))) {
            List<Integer> types = PAY_TYPES.get(String.valueOf(params.get("gameid")));
            answer.put("result", null == types ? 0 : 1);
            answer.put("paytype", types);
        } else {
            GameServer.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        GameServer.reply(exchange, JSON.toJSONString(answer));
    }
}
