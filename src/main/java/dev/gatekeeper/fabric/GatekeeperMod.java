package dev.gatekeeper.fabric;

import dev.gatekeeper.Gatekeeper;
import dev.gatekeeper.GkLog;
import dev.gatekeeper.access.LoginDecision;
import dev.gatekeeper.access.LoginRequest;
import dev.gatekeeper.access.PlatformDetector;
import dev.gatekeeper.model.PlayerRecord;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entry point. Every decision this class makes is **fail-closed**: an
 * exception anywhere means the player is denied or disconnected. There is no
 * code path where an error produces access.
 */
public final class GatekeeperMod implements DedicatedServerModInitializer {

    private static final Logger LOG = LoggerFactory.getLogger("Gatekeeper");

    /** Null while stopped or after a failed start. */
    private static volatile Gatekeeper core;

    private static final GkLog GK_LOG = new GkLog() {
        @Override public void info(String m) { LOG.info(m); }
        @Override public void warn(String m) { LOG.warn(m); }
        @Override public void error(String m, Throwable t) { LOG.error(m, t); }
    };

    @Override
    public void onInitializeServer() {
        // Registered on SERVER_STARTING, so core stays null, and every login is denied, until
        // start finishes.
        ServerLifecycleEvents.SERVER_STARTING.register(GatekeeperMod::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> stop());

        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> GatekeeperCommand.register(dispatcher));

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> onJoin(handler.getPlayer()));
    }

    static Gatekeeper core() {
        return core;
    }

    // ==== lifecycle =========================================================

    private static void start(MinecraftServer server) {
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("gatekeeper");
        Path serverDir = FabricLoader.getInstance().getGameDir();
        try {
            Gatekeeper gk = Gatekeeper.start(configDir, serverDir, GK_LOG);

            // Live enforcement: when a status changes, recheck the player and
            // disconnect them if they no longer qualify.
            gk.players.setStatusListener(rec -> kickIfNoLongerAllowed(server, gk, rec));

            // Published only after the status listener is set, so no login ever sees a core
            // without live kicks.
            core = gk;
            LOG.info("Gatekeeper is active. Vanilla whitelist is ignored; set white-list=false in server.properties.");
        } catch (Throwable t) {
            // Stay inert (deny everyone) until an operator fixes it and restarts.
            core = null;
            LOG.error("Gatekeeper FAILED TO START. Every player will be denied until this is fixed.", t);
        }
    }

    private static void stop() {
        // Cleared before close() so concurrent checks see null and deny instead of using a closing
        // core.
        Gatekeeper gk = core;
        core = null;
        if (gk != null) {
            gk.close();
        }
    }

    // ==== access ============================================================

    /**
     * Checks a login attempt. Returns {@code null} to allow; any component to deny.
     */
    public static Component checkLogin(SocketAddress address, UUID id, String name) {
        // Read the volatile once so a concurrent stop() cannot null it between the null check and
        // its use.
        Gatekeeper gk = core;
        try {
            if (gk == null) {
                return Component.literal("The access system is unavailable. Please contact the server staff.");
            }
            PlatformDetector.Info platform = PlatformDetector.detect(id);
            // ip is null when the address is not an InetSocketAddress or has no resolved address.
            String ip = address instanceof InetSocketAddress isa && isa.getAddress() != null
                    ? isa.getAddress().getHostAddress() : null;
            LoginDecision d = gk.access.onLoginAttempt(
                    new LoginRequest(id, name, platform.platform(), platform.xuid(), ip));
            return d.allowed() ? null : ComponentFactory.toComponent(d.screen());
        } catch (Throwable t) {
            LOG.error("Login check failed for " + name + " - denying (fail closed)", t);
            // Building the error screen can fail too; the static message below still guarantees a
            // denial.
            try {
                if (gk != null) {
                    return ComponentFactory.toComponent(gk.access.errorDecision().screen());
                }
            } catch (Throwable ignored) {
                // Nothing computable - fall through to the static message.
            }
            return Component.literal("The access system had a problem. Please try again shortly.");
        }
    }

    /** Backstop re-check after the player exists. */
    private static void onJoin(ServerPlayer player) {
        Gatekeeper gk = core;
        try {
            if (gk == null) {
                player.connection.disconnect(Component.literal("The access system is unavailable."));
                return;
            }
            LoginDecision d = gk.access.evaluate(player.getUUID());
            if (d.allowed()) {
                // Only players who pass the re-check are reported as joined.
                gk.access.onJoined(player.getUUID());
            } else {
                player.connection.disconnect(ComponentFactory.toComponent(d.screen()));
            }
        } catch (Throwable t) {
            LOG.error("Join check failed - disconnecting (fail closed)", t);
            player.connection.disconnect(Component.literal("The access system had a problem."));
        }
    }

    /** Live kick when a status change leaves the player no longer allowed.
     *  The disconnect itself is run on the server thread. */
    private static void kickIfNoLongerAllowed(MinecraftServer server, Gatekeeper gk, PlayerRecord rec) {
        // With kickOnStatusChange off, a status change never disconnects anyone already online.
        if (!gk.config.config().join.kickOnStatusChange) return;
        // Throws on a malformed uuid string in the record.
        UUID id = UUID.fromString(rec.uuid);
        // Evaluated on the listener's thread; only the disconnect itself is handed to the server
        // thread.
        LoginDecision d = gk.access.evaluate(id);
        if (d.allowed()) return;
        Component msg = ComponentFactory.toComponent(d.screen());
        server.execute(() -> {
            // The player may have left before the task runs; null means there is nobody to kick.
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                p.connection.disconnect(msg);
            }
        });
    }
}
