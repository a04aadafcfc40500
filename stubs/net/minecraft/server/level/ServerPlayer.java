// Stand-in for Minecraft's ServerPlayer: an online player with its profile and connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    private final GameProfile profile;
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile.id());
        this.profile = profile;
        // Here the player builds its own connection; Minecraft assigns it when placeNewPlayer
        // runs.
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public GameProfile getGameProfile() { return profile; }
}
