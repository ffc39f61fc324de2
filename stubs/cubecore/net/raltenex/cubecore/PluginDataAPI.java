// Stand-in for CubeCore's plug-in data API, which is not served: only what CommandCube calls.
package net.raltenex.cubecore;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class PluginDataAPI {

    final Map<String, Consumer<JsonObject>> handlers = new ConcurrentHashMap<>();

    public void registerDataHandler(String name, Consumer<JsonObject> handler) {
        handlers.put(name, handler);
    }
}
