// Stand-in for a Minecraft dedicated server with Fabric Loader: loads the mods named by
// fabric.mod.json, applies their login mixin, fires the Fabric events, and reads console lines on
// one server thread. Beside commands, console lines can play a client:
//   connect <name> <uuid> [ip] [xuid] | leave <name> | as <name> <command> | suggest <partial command>
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.geysermc.floodgate.api.FloodgateApi;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

public class MinecraftServer {
    private final Path gameDir;
    private final PrintStream out;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final CommandSourceStack console = new CommandSourceStack(this, null, "Server");
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));

    public MinecraftServer(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    public PlayerList getPlayerList() { return playerList; }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        if (!serverThread.isShutdown()) serverThread.execute(task);
    }

    public void print(String line) {
        out.println(line);
    }

    /** Loads the mods, registers the commands and fires SERVER_STARTING. */
    public void start() throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        Event.clearAll();
        loadMods();
        // Passes null for the registry access, where Fabric hands listeners a real
        // CommandBuildContext.
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), null,
                Commands.CommandSelection.DEDICATED);
        onServerThread(() -> ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this));
    }

    private void loadMods() throws Exception {
        JsonObject mod = resource("fabric.mod.json");
        ClassLoader cl = MinecraftServer.class.getClassLoader();
        for (JsonElement m : mod.getAsJsonArray("mixins")) {
            JsonObject config = resource(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
            for (String side : new String[]{"mixins", "server"}) {
                if (!config.has(side)) continue;
                for (JsonElement name : config.getAsJsonArray(side)) {
                    Class<?> c = Class.forName(config.get("package").getAsString() + "." + name.getAsString(), true, cl);
                    Object mixin = c.getDeclaredConstructor().newInstance();
                    // Only @Inject handlers on canPlayerLogin at HEAD are wired, by calling them
                    // reflectively on an instance of the mixin class; real Mixin weaves injectors
                    // into the target's bytecode and never instantiates a mixin class.
                    for (Method h : c.getDeclaredMethods()) {
                        Inject inject = h.getAnnotation(Inject.class);
                        if (inject != null && Arrays.asList(inject.method()).contains("canPlayerLogin")
                                && Arrays.stream(inject.at()).map(At::value).anyMatch("HEAD"::equals)) {
                            playerList.addLoginHook(mixin, h);
                        }
                    }
                }
            }
        }
        // Only server entrypoints run; Fabric Loader on a dedicated server also runs main
        // entrypoints first.
        for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray("server")) {
            ((DedicatedServerModInitializer) Class.forName(e.getAsString(), true, cl)
                    .getDeclaredConstructor().newInstance()).onInitializeServer();
        }
    }

    private static JsonObject resource(String name) throws IOException {
        InputStream in = MinecraftServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException(name + " is not on the classpath");
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** Reads console lines until "stop" or the end of input, then stops. */
    public void run(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null && !line.trim().equals("stop")) {
            handleConsoleLine(line);
        }
        stop();
    }

    /** Runs one console line on the server thread, then the tasks it queued. */
    public void handleConsoleLine(String line) {
        onServerThread(() -> consoleLine(line));
    }

    public void stop() {
        onServerThread(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this));
        serverThread.shutdown();
    }

    private void onServerThread(Runnable task) {
        try {
            serverThread.submit(task).get();
            serverThread.submit(() -> { }).get();
        } catch (Exception e) {
            print("Error on the server thread: " + e.getCause());
        }
    }

    private void consoleLine(String line) {
        String[] w = line.trim().split(" +");
        try {
            switch (w[0]) {
                case "" -> { }
                case "connect" -> connect(w[1], UUID.fromString(w[2]), w.length > 3 ? w[3] : null, w.length > 4 ? w[4] : null);
                case "leave" -> {
                    ServerPlayer p = player(w[1]);
                    if (playerList.remove(p)) print(w[1] + " left the game");
                }
                case "as" -> {
                    ServerPlayer p = player(w[1]);
                    commands.performCommand(new CommandSourceStack(this, p, p.getGameProfile().name()),
                            line.trim().split(" +", 3)[2]);
                }
                case "suggest" -> {
                    List<String> s = commands.getDispatcher()
                            .getCompletionSuggestions(line.stripLeading().substring("suggest ".length()), console).join().getList();
                    print(s.isEmpty() ? "(no suggestions)" : String.join(", ", s));
                }
                default -> commands.performCommand(console, line);
            }
        } catch (RuntimeException | IOException e) {
            print("Bad console line '" + line + "': " + e.getMessage());
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = playerList.getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void connect(String name, UUID id, String ip, String xuid) throws IOException {
        if (xuid != null) FloodgateApi.getInstance().addPlayer(id, xuid);
        InetAddress address = ip == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(ip);
        // The address always carries port 25565, where Minecraft passes the client's real remote
        // address.
        Component denied = playerList.canPlayerLogin(new InetSocketAddress(address, 25565), new NameAndId(id, name));
        if (denied != null) {
            print(name + " was disconnected: " + denied.getString());
            return;
        }
        ServerPlayer p = new ServerPlayer(this, new GameProfile(id, name));
        playerList.placeNewPlayer(p);
        print(name + " joined the game");
        // Passes a PacketSender that can send nothing, unlike Fabric's, which sends packets to the
        // client.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, new PacketSender() { }, this);
    }
}
