// Stand-in for Minecraft's play connection of one player.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    /** Shows the reason to the client and takes the player off the list. */
    public void disconnect(Component reason) {
        if (server.getPlayerList().remove(player)) {
            server.print(player.getGameProfile().name() + " was disconnected: " + reason.getString());
        }
    }
}
