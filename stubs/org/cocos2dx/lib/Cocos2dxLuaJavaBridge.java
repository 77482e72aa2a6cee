/*
 * Stand-in for the cocos2d-x engine's Lua bridge (Cocos2dxLuaJavaBridge), which is not rebuilt:
 * instead of calling into the Lua state it prints each call and keeps it in a list that the
 * tests and the start read.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    /** Every call received, oldest first, as "functionId value". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        String call = luaFunctionId + " " + value;
        System.out.println("Lua bridge: " + call);
        calls.add(call);
        return 0;
    }
}
