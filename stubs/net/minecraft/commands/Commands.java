// Stand-in for Minecraft's Commands: the dispatcher with the vanilla commands this mod touches.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Vanilla's whitelist, ban and pardon: here they only report that vanilla's version ran.
        for (String name : new String[]{"whitelist", "ban", "pardon"}) {
            dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal(name).requires(Commands::isOp)
                    .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("args", StringArgumentType.greedyString())
                            .executes(c -> {
                                c.getSource().sendSuccess(() -> Component.literal("Vanilla /" + name + " "
                                        + StringArgumentType.getString(c, "args")), true);
                                return 1;
                            })));
        }
        // Takes one online player's name, where vanilla's /op takes a profile argument that can
        // also name offline or several players.
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("op").requires(Commands::isOp)
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("player", StringArgumentType.word())
                        .executes(c -> {
                            String name = StringArgumentType.getString(c, "player");
                            ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayerByName(name);
                            if (p == null) throw new CommandSyntaxException("No player was found");
                            c.getSource().getServer().getPlayerList()
                                    .op(new NameAndId(p.getUUID(), p.getGameProfile().name()));
                            c.getSource().sendSuccess(() -> Component.literal("Made " + name + " a server operator"), true);
                            return 1;
                        })));
    }

    private static boolean isOp(CommandSourceStack src) {
        return !(src.getEntity() instanceof ServerPlayer p)
                || src.getServer().getPlayerList().isOp(new NameAndId(p.getUUID(), p.getGameProfile().name()));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line; a parse or permission failure is sent back to the source. */
    public void performCommand(CommandSourceStack source, String command) {
        // Only syntax failures are caught here; vanilla also turns any other exception from a
        // command into an error message to the source.
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
