package dev.gatekeeper.fabric;

import dev.gatekeeper.Gatekeeper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The stand-in dedicated server with the mod loaded, on a test folder, driven by console lines. */
final class TestServer implements AutoCloseable {
    static final String TOKEN = "test-admin-token-0123456789abcdefghijk";
    /** HTTP API on a free port with a usable admin token. */
    static final String API = "{\"api\":{\"port\":0,\"adminApi\":{\"token\":\"" + TOKEN + "\"}}}";

    final Path dir;
    final MinecraftServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final HttpClient http = HttpClient.newHttpClient();

    private TestServer(Path dir) {
        this.dir = dir;
        this.server = new MinecraftServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Writes each non-null config/gatekeeper file first (config.json, messages.json), then starts. */
    static TestServer start(Path dir, String configJson, String messagesJson) throws Exception {
        Path cfg = dir.resolve("config/gatekeeper");
        Files.createDirectories(cfg);
        if (configJson != null) Files.writeString(cfg.resolve("config.json"), configJson);
        if (messagesJson != null) Files.writeString(cfg.resolve("messages.json"), messagesJson);
        TestServer s = new TestServer(dir);
        s.server.start();
        return s;
    }

    static TestServer start(Path dir, String configJson) throws Exception {
        return start(dir, configJson, null);
    }

    /** Runs a console line and returns what the server printed meanwhile. */
    synchronized String run(String line) {
        out.reset();
        server.handleConsoleLine(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    Gatekeeper core() {
        return GatekeeperMod.core();
    }

    Path file(String name) {
        return dir.resolve("config/gatekeeper").resolve(name);
    }

    /** headers: name, value pairs. */
    HttpResponse<String> http(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://" + core().config.config().api.bind + ":" + core().apiPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** An admin request with the token, sent as JSON when there is a body. */
    HttpResponse<String> admin(String method, String path, String body) throws Exception {
        return body == null
                ? http(method, "/api/v1/admin" + path, null, "Authorization", "Bearer " + TOKEN)
                : http(method, "/api/v1/admin" + path, body, "Authorization", "Bearer " + TOKEN,
                        "Content-Type", "application/json", "X-Gatekeeper-Actor", "ci");
    }

    @Override
    public void close() {
        server.stop();
    }
}
