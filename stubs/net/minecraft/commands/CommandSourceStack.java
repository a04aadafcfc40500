// Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, Entity entity, String textName) {
        this.server = server;
        this.entity = entity;
        this.textName = textName;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        server.print(message.get().getString());
    }

    public void sendFailure(Component message) {
        server.print(message.getString());
    }

    public String getTextName() { return textName; }

    /** The player running the command, or null for the console. */
    public Entity getEntity() { return entity; }

    public MinecraftServer getServer() { return server; }
}
