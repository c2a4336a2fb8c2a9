// Stand-in for the cocos2d-x engine's Lua bridge: no Lua state here. It keeps a retain count per
// handler id and, in order, the values each handler received, for the example and the tests to read.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {

    public static final Map<Integer, Integer> retained = new HashMap<Integer, Integer>();
    public static final Map<Integer, List<String>> received = new HashMap<Integer, List<String>>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        if (!received.containsKey(luaFunctionId))
            received.put(luaFunctionId, new ArrayList<String>());
        received.get(luaFunctionId).add(value);
        return 0;
    }

    public static int retainLuaFunction(int luaFunctionId) {
        return retained.merge(luaFunctionId, 1, Integer::sum);
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return retained.merge(luaFunctionId, -1, Integer::sum);
    }
}
