// Stand-in for the CubeCore plug-in, which is not served: only what CommandCube calls.
package net.raltenex.cubecore;

import net.md_5.bungee.api.plugin.Plugin;

public class CubeCore extends Plugin {

    private final CubeCoreAPI api = new CubeCoreAPI();

    public CubeCoreAPI getAPI() {
        return api;
    }
}
