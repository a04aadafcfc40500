// Stand-in for the dedicated server's main class: starts the stand-in server in the working
// directory and reads the console from standard input.
package net.minecraft.server;

import java.nio.file.Path;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of("").toAbsolutePath(), System.out);
        server.start();
        server.run(System.in);
    }
}
