// Stand-in for Fabric Loader's FabricLoader: where the game folder and the config folder are.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** The working directory unless the server is started on another folder. */
    private volatile Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    public void setGameDir(Path gameDir) { this.gameDir = gameDir.toAbsolutePath(); }
}
