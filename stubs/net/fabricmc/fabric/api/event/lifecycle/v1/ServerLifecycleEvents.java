// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Only SERVER_STARTING and SERVER_STOPPING exist here, while Fabric API also has SERVER_STARTED,
 * SERVER_STOPPED and others.
 */
public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    public static final Event<ServerStarting> SERVER_STARTING =
            new Event<>(ls -> server -> ls.forEach(l -> l.onServerStarting(server)));
    public static final Event<ServerStopping> SERVER_STOPPING =
            new Event<>(ls -> server -> ls.forEach(l -> l.onServerStopping(server)));

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
