// Stand-in for CubeCore's API, which is not served: only what CommandCube calls.
package net.raltenex.cubecore;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

public class CubeCoreAPI {

    private final PluginDataAPI pluginDataAPI = new PluginDataAPI();

    public PluginDataAPI getPluginDataAPI() {
        return pluginDataAPI;
    }

    /**
     * Hands data to the handler registered under name. This stand-in knows one proxy only, so
     * every network reaches just this one.
     */
    public void broadcastData(String network, String name, JsonObject data) {
        Consumer<JsonObject> handler = pluginDataAPI.handlers.get(name);
        if (handler != null) {
            handler.accept(data);
        }
    }
}
