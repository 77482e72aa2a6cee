/*
 * Checks DHLogAgent against the GameServer's /log path. An event logged before initLog produces no
 * request; initLog sends an "sdkinit" request; later events go out as "acevent" requests that
 * carry the id LogService issued last. The test first resets the agent singleton's fields by
 * reflection, then counts /log requests from a baseline and waits on that count with Await.
 */
package com.dh.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dh.Await;
import com.dh.stub.GameServer;
import com.dh.stub.LogService;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DHLogAgentTest {

    @Test
    public void eventsWaitForInitThenCarryTheServersId() throws Exception {
        final GameServer server = GameServer.start();
        Context context = RuntimeEnvironment.getApplication();
        DHLogAgent agent = DHLogAgent.getInstance();
        // The agent is one per JVM sandbox: start it afresh in case another test set it up.
        for (String name : new String[]{"logId", "sdkVersion", "sdkChannelVersion"}) {
            Field field = DHLogAgent.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(agent, "");
        }
        // The server's request list may already hold entries from other tests, so only requests
        // after this size are counted.
        final int from = server.requestsTo("/log").size();

        agent.onEvent(context, "early");
        agent.initLog(context, "1.0", "1.0");
        agent.onEvent(context, "first", "type", "a b");
        // Both the init request and "first" have arrived before "second" is logged, so the third
        // request can only be "second".
        Await.until(() -> server.requestsTo("/log").size() >= from + 2);
        agent.onEvent(context, "second");
        Await.until(() -> server.requestsTo("/log").size() >= from + 3);
        // This pause gives any extra request, such as one for "early", time to arrive, so that the
        // exact size check of 3 would catch it.
        Thread.sleep(200);

        List<GameServer.Request> sent = server.requestsTo("/log").subList(from, server.requestsTo("/log").size());
        assertEquals(sent.toString(), 3, sent.size());
        assertEquals("sdkinit", sent.get(0).params.get("action"));
        assertEquals("com.bhdmx.twbhdmx1", sent.get(0).params.get("packName"));
        assertEquals("acevent", sent.get(1).params.get("action"));
        assertEquals("first", sent.get(1).params.get("sdkAction"));
        // The value "a b" is expected as "a+b" in the recorded parameters, so the space goes out
        // encoded as a plus.
        assertEquals("a+b", sent.get(1).params.get("logContent"));
        // Both events must carry the id LogService issued last, which the agent picked up at init.
        assertEquals(LogService.lastId, sent.get(1).params.get("id"));
        assertEquals("acevent", sent.get(2).params.get("action"));
        assertEquals("second", sent.get(2).params.get("sdkAction"));
        assertEquals(LogService.lastId, sent.get(2).params.get("id"));
    }
}
