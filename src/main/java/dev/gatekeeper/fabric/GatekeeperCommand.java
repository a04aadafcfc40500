/*
 * Builds and registers the admin-only /gatekeeper command tree, and replaces the vanilla
 * whitelist, ban and pardon commands with versions that change a player's Gatekeeper status. Each
 * executes lambda hands a handler to exec, which fetches the running core from GatekeeperMod, runs
 * the handler, and turns any exception into a failure message. Handlers read their arguments from
 * the command context by the names used in the tree. They then call the core's player, field,
 * audit, join-log or config services and report through say. Suggestion providers read the same
 * core for player names, status ids and field keys while the player types.
 */
package dev.gatekeeper.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.gatekeeper.Actor;
import dev.gatekeeper.ApiException;
import dev.gatekeeper.Gatekeeper;
import dev.gatekeeper.access.PlayerQuery;
import dev.gatekeeper.access.PlayerService;
import dev.gatekeeper.fields.FieldDefinition;
import dev.gatekeeper.fields.FieldType;
import dev.gatekeeper.fields.Visibility;
import dev.gatekeeper.model.PlayerRecord;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * The {@code /gatekeeper} command tree.
 * Every handler maps arguments to a core operation and prints the outcome. Errors
 * (missing player, invalid field, ...) surface through {@link ApiException}.
 */
final class GatekeeperCommand {
    private GatekeeperCommand() {}

    // ---- suggestion providers ------------------------------------------
    private static final SuggestionProvider<CommandSourceStack> STATUSES = (c, b) -> {
        // Suggests configured status ids that start with the typed text, which is lower-cased
        // first. When the core is not running, nothing is suggested but the future still
        // completes.
        Gatekeeper gk = GatekeeperMod.core();
        if (gk != null) {
            String p = b.getRemaining().toLowerCase(Locale.ROOT);
            gk.config.get().statuses().keySet().stream().filter(s -> s.startsWith(p)).forEach(b::suggest);
        }
        return b.buildFuture();
    };
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (c, b) -> {
        Gatekeeper gk = GatekeeperMod.core();
        if (gk != null) {
            String p = b.getRemaining().toLowerCase(Locale.ROOT);
            // Scans player records inside the store's read callback. The callback's return value
            // is not used here, hence the null.
            gk.store.read(map -> {
                // Stops after 200 matching names, so a large player store cannot flood the
                // suggestion list. Matching ignores case, but the stored spelling of the username
                // is what gets suggested.
                int n = 0;
                for (PlayerRecord r : map.values()) {
                    if (r.username != null && r.username.toLowerCase(Locale.ROOT).startsWith(p)) {
                        b.suggest(r.username);
                        if (++n >= 200) break;
                    }
                }
                return null;
            });
        }
        return b.buildFuture();
    };
    private static final SuggestionProvider<CommandSourceStack> FIELDS = (c, b) -> {
        Gatekeeper gk = GatekeeperMod.core();
        if (gk != null) {
            String p = b.getRemaining().toLowerCase(Locale.ROOT);
            // Offers the keys of defined fields that begin with the typed text.
            gk.fields.list().stream().map(f -> f.key).filter(k -> k.startsWith(p)).forEach(b::suggest);
        }
        return b.buildFuture();
    };
    private static final SuggestionProvider<CommandSourceStack> TYPES = (c, b) -> {
        // Offers every FieldType constant in lower case. fieldCreate upper-cases the argument
        // again before FieldType.valueOf, so either case is accepted.
        for (FieldType t : FieldType.values()) b.suggest(t.name().toLowerCase(Locale.ROOT));
        return b.buildFuture();
    };
    private static final SuggestionProvider<CommandSourceStack> VIS = (c, b) -> {
        // Only these two words are offered. Visibility.valueOf in the handlers decides what is
        // actually accepted.
        b.suggest("public");
        b.suggest("private");
        return b.buildFuture();
    };

    // ---- argument-builder helpers --------------------------------------
    private static LiteralArgumentBuilder<CommandSourceStack> lit(String n) { return LiteralArgumentBuilder.literal(n); }

    /**
     * Creates a typed argument node. The name given here is the key later used to read the value
     * back from the context.
     */
    private static <T> RequiredArgumentBuilder<CommandSourceStack, T> arg(String n, ArgumentType<T> t) { return RequiredArgumentBuilder.argument(n, t); }

    /**
     * A single-word string argument, so player names, uuids, keys and statuses cannot contain
     * spaces. Free text uses greedyString instead.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> word(String n) { return arg(n, StringArgumentType.word()); }

    /**
     * Reads a string argument by name. Asking for a name that is not on the matched command path
     * makes Brigadier throw.
     */
    private static String s(CommandContext<CommandSourceStack> c, String n) { return StringArgumentType.getString(c, n); }

    // ---- registration ----------------------------------------------------
    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Remove vanilla's whitelist/ban/pardon roots so Gatekeeper owns those names.
        d.getRoot().getChildren().removeIf(node -> node.getName().equals("whitelist")
                || node.getName().equals("ban")
                || node.getName().equals("pardon"));

        // Every subcommand sits under this node, so a source that fails isAdmin can neither see
        // nor run any of them.
        LiteralArgumentBuilder<CommandSourceStack> root = lit("gatekeeper")
                .requires(GatekeeperCommand::isAdmin);

        // The reason is a trailing greedy string, so it takes the rest of the line including
        // spaces and must stay the last argument. Without it, the status is set with a null
        // reason.
        root.then(lit("status")
                .then(word("player").suggests(PLAYERS)
                .then(word("status").suggests(STATUSES)
                    .executes(c -> exec(c, gk -> setStatus(c, gk, null)))
                    .then(arg("reason", StringArgumentType.greedyString())
                        .executes(c -> exec(c, gk -> setStatus(c, gk, s(c, "reason"))))))));
        // Adding without a status passes null on to PlayerService.create.
        root.then(lit("add")
                .then(word("uuid")
                .then(word("username")
                    .executes(c -> exec(c, gk -> add(c, gk, null)))
                    .then(word("status").suggests(STATUSES)
                        .executes(c -> exec(c, gk -> add(c, gk, s(c, "status"))))))));
        root.then(lit("info").then(word("player").suggests(PLAYERS)
                .executes(c -> exec(c, gk -> info(c, gk)))));
        root.then(lit("delete").then(word("player").suggests(PLAYERS)
                .executes(c -> exec(c, gk -> deletePlayer(c, gk)))));
        // The bare form lists all players. The optional one-word query has its minimum length
        // checked in list.
        root.then(lit("list")
                .executes(c -> exec(c, gk -> list(c, gk, null)))
                .then(word("query").executes(c -> exec(c, gk -> list(c, gk, s(c, "query"))))));
        root.then(lit("set")
                .then(word("player").suggests(PLAYERS)
                .then(word("field").suggests(FIELDS)
                .then(arg("value", StringArgumentType.greedyString())
                    .executes(c -> exec(c, gk -> setField(c, gk, s(c, "value"))))))));
        // Clearing reuses setField with a null value, which becomes JsonNull.
        root.then(lit("clear")
                .then(word("player").suggests(PLAYERS)
                .then(word("field").suggests(FIELDS)
                    .executes(c -> exec(c, gk -> setField(c, gk, null))))));
        // In this subtree, adding the literal purge after delete also strips the field's stored
        // values from players.
        root.then(lit("fields")
                .then(lit("list").executes(c -> exec(c, gk -> fieldsList(c, gk))))
                .then(lit("create")
                .then(word("key")
                .then(word("type").suggests(TYPES)
                .then(word("visibility").suggests(VIS)
                    .executes(c -> exec(c, gk -> fieldCreate(c, gk, null)))
                    .then(arg("label", StringArgumentType.greedyString())
                        .executes(c -> exec(c, gk -> fieldCreate(c, gk, s(c, "label")))))))))
                .then(lit("visibility")
                .then(word("key").suggests(FIELDS)
                .then(word("visibility").suggests(VIS)
                    .executes(c -> exec(c, gk -> fieldVisibility(c, gk))))))
                .then(lit("delete")
                .then(word("key").suggests(FIELDS)
                    .executes(c -> exec(c, gk -> fieldDelete(c, gk, false)))
                    .then(lit("purge").executes(c -> exec(c, gk -> fieldDelete(c, gk, true)))))));
        root.then(lit("statuses").executes(c -> exec(c, gk -> statuses(c, gk))));
        // audit and joinlog share one shape, and isAudit is a fresh local per iteration, so each
        // lambda captures its own value. Without a player, the last 10 entries for everyone are
        // shown. An explicit limit is held to 1..50 by the argument type.
        for (String name : new String[]{"audit", "joinlog"}) {
            boolean isAudit = name.equals("audit");
            root.then(lit(name)
                    .executes(c -> exec(c, gk -> history(c, gk, isAudit, null, 10)))
                    .then(word("player").suggests(PLAYERS)
                        .executes(c -> exec(c, gk -> history(c, gk, isAudit, s(c, "player"), 10)))
                        .then(arg("limit", IntegerArgumentType.integer(1, 50))
                            .executes(c -> exec(c, gk -> history(c, gk, isAudit, s(c, "player"),
                                    IntegerArgumentType.getInteger(c, "limit")))))));
        }
        root.then(lit("reload").executes(c -> exec(c, gk -> reload(c, gk))));
        d.register(root);
        // Runs after the vanilla roots were removed above, so these literals become fresh nodes
        // instead of adding children to vanilla's nodes of the same name.
        registerVanillaOverrides(d);
    }

    /**
     * Recreates whitelist, ban and pardon under their vanilla names but maps them onto Gatekeeper
     * statuses. whitelist add sets whitelisted, whitelist remove and pardon set neutral, and ban
     * sets banned with an optional reason.
     */
    private static void registerVanillaOverrides(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> whitelist = lit("whitelist")
                .requires(GatekeeperCommand::isAdmin);
        whitelist.then(lit("add")
                .then(word("player").suggests(PLAYERS)
                        .executes(c -> exec(c, gk -> setManagedStatus(c, gk, "whitelisted", null, " is now whitelisted.")))));
        whitelist.then(lit("remove")
                .then(word("player").suggests(PLAYERS)
                        .executes(c -> exec(c, gk -> setManagedStatus(c, gk, "neutral", null, " is now neutral.")))));
        whitelist.then(lit("list").executes(c -> exec(c, gk -> whitelistList(c, gk))));
        // on, off and reload only print a note and return 1. They bypass exec, so they answer even
        // when the core is not running.
        for (String mode : new String[]{"on", "off", "reload"}) {
            whitelist.then(lit(mode).executes(c -> {
                c.getSource().sendSuccess(() -> Component.literal("Gatekeeper manages access; the vanilla whitelist is not used."), false);
                return 1;
            }));
        }
        d.register(whitelist);

        d.register(lit("ban")
                .requires(GatekeeperCommand::isAdmin)
                .then(word("player").suggests(PLAYERS)
                        .executes(c -> exec(c, gk -> setManagedStatus(c, gk, "banned", null, " has been banned.")))
                        .then(arg("reason", StringArgumentType.greedyString())
                                .executes(c -> exec(c, gk -> setManagedStatus(c, gk, "banned", s(c, "reason"), " has been banned."))))));

        d.register(lit("pardon")
                .requires(GatekeeperCommand::isAdmin)
                .then(word("player").suggests(PLAYERS)
                        .executes(c -> exec(c, gk -> setManagedStatus(c, gk, "neutral", null, " is now neutral.")))));
    }

    // ---- handlers --------------------------------------------------------
    @FunctionalInterface
    private interface Cmd { void run(Gatekeeper gk) throws Exception; }

    /**
     * Returns Brigadier's result count: 1 when the handler finished, and 0 when the core is
     * missing or the handler threw. ApiException messages are shown as they are, while anything
     * else gets an "Error: " prefix. The ApiException catch has to stay before the general one.
     */
    private static int exec(CommandContext<CommandSourceStack> c, Cmd cmd) {
        CommandSourceStack src = c.getSource();
        Gatekeeper gk = GatekeeperMod.core();
        if (gk == null) { src.sendFailure(Component.literal("Gatekeeper is not running.")); return 0; }
        try { cmd.run(gk); return 1; }
        catch (ApiException e) { src.sendFailure(Component.literal(e.getMessage())); }
        catch (Exception e) { src.sendFailure(Component.literal("Error: " + e.getMessage())); }
        return 0;
    }

    /** Sends feedback to the source; with broadcastToOps it is also echoed to other operators. */
    private static void say(CommandContext<CommandSourceStack> c, String text, boolean broadcastToOps) {
        c.getSource().sendSuccess(() -> Component.literal(text), broadcastToOps);
    }

    /**
     * Attributes changes to the source's text name, tagged "COMMAND", with the third Actor value
     * left null.
     */
    private static Actor actor(CommandContext<CommandSourceStack> c) {
        return new Actor(c.getSource().getTextName(), "COMMAND", null);
    }

    /**
     * Takes epoch milliseconds. Zero or negative prints as a dash; anything else prints as
     * ISO-8601 UTC text from Instant.toString.
     */
    private static String iso(long t) { return t <= 0 ? "-" : Instant.ofEpochMilli(t).toString(); }

    /**
     * Resolves a player through PlayerService.find and turns a miss into a not-found ApiException,
     * which exec reports without a prefix.
     */
    private static PlayerRecord need(Gatekeeper gk, String who) {
        PlayerRecord r = gk.players.find(who);
        if (r == null) throw ApiException.notFound("No such player: " + who);
        return r;
    }

    /**
     * The reply is built from the record returned by setStatus, so it shows the stored username
     * and status rather than the typed arguments.
     */
    private static void setStatus(CommandContext<CommandSourceStack> c, Gatekeeper gk, String reason) {
        PlayerRecord r = gk.players.setStatus(s(c, "player"), s(c, "status"), reason, actor(c));
        say(c, r.username + " is now '" + r.status + "'.", true);
    }

    /**
     * Shared by the vanilla-named commands, which fix the status id in the tree instead of reading
     * a status argument. The suffix is appended to the stored username for the reply.
     */
    private static void setManagedStatus(
            CommandContext<CommandSourceStack> c,
            Gatekeeper gk,
            String status,
            String reason,
            String successSuffix
    ) {
        PlayerRecord r = gk.players.setStatus(s(c, "player"), status, reason, actor(c));
        say(c, r.username + successSuffix, true);
    }

    private static void whitelistList(CommandContext<CommandSourceStack> c, Gatekeeper gk) {
        // Collects the names inside the store's read callback and returns the list out of it.
        // Records without a username are dropped, and names are sorted ignoring case.
        List<String> names = gk.store.read(map -> map.values().stream()
                .filter(r -> "whitelisted".equals(r.status))
                .map(r -> r.username)
                .filter(name -> name != null)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList());
        // Prints a single line. For example, two matches give "2 whitelisted player(s): a, B", and
        // none gives "0 whitelisted player(s): (none)".
        say(c, names.size() + " whitelisted player(s): " + (names.isEmpty() ? "(none)" : String.join(", ", names)), false);
    }

    private static void add(CommandContext<CommandSourceStack> c, Gatekeeper gk, String status) {
        PlayerRecord r = gk.players.create(s(c, "uuid"), s(c, "username"), status, null, actor(c));
        say(c, "Added " + r.username + " as '" + r.status + "'.", true);
    }

    /**
     * Prints a read-only summary over several lines, none of which is broadcast to other
     * operators.
     */
    private static void info(CommandContext<CommandSourceStack> c, Gatekeeper gk) {
        PlayerRecord r = need(gk, s(c, "player"));
        say(c, r.username + "  " + r.uuid + "  [" + r.platform.name().toLowerCase(Locale.ROOT) + "]", false);
        say(c, "Status: " + r.status + (r.statusReason != null ? " (" + r.statusReason + ")" : "")
                + "  changed " + iso(r.statusChangedAt) + " by " + r.statusChangedBy, false);
        say(c, "First seen " + iso(r.firstSeen) + ", last seen " + iso(r.lastSeen)
                + ", last join " + iso(r.lastJoin), false);
        say(c, "Attempts " + r.joinAttempts + " (denied " + r.deniedAttempts + "), joins " + r.joins, false);
        StringBuilder names = new StringBuilder();
        // Joins historical names with ", " by checking whether the builder is still empty, so the
        // first name gets no leading separator.
        r.usernameHistory.forEach(n -> names.append(names.length() == 0 ? "" : ", ").append(n.name));
        say(c, "Names: " + names, false);
        // The empty note and the loop below exclude each other, because the loop body never runs
        // on an empty map.
        if (r.fields.isEmpty()) say(c, "Fields: (none)", false);
        for (Map.Entry<String, JsonElement> e : r.fields.entrySet())
            say(c, "  " + e.getKey() + " = " + e.getValue().getAsString(), false);
    }

    private static void deletePlayer(CommandContext<CommandSourceStack> c, Gatekeeper gk) {
        PlayerRecord r = gk.players.delete(s(c, "player"), actor(c));
        say(c, "Deleted " + r.username + " (" + r.uuid + ").", true);
    }

    private static void list(CommandContext<CommandSourceStack> c, Gatekeeper gk, String q) {
        // A query shorter than 2 characters is rejected before any lookup; null means no filter.
        if (q != null && q.length() < 2) throw ApiException.badRequest("invalid_query", "Query must be at least 2 characters");
        // The 15 passed here matches the "showing 15" note below. total counts every match, so 40
        // matches print "40 match(es), showing 15:" followed by the page's lines.
        PlayerService.Page p = gk.players.query(new PlayerQuery(q, null, null, "lastSeen", true, 15, 0, false));
        say(c, p.total() + " match(es)" + (p.total() > 15 ? ", showing 15" : "") + ":", false);
        for (PlayerRecord r : p.items())
            say(c, "  " + r.username + " - " + r.status + " - " + r.uuid, false);
    }

    private static void setField(CommandContext<CommandSourceStack> c, Gatekeeper gk, String value) {
        String field = s(c, "field");
        // Sends the value as a JSON string primitive. A null value, which comes from clear,
        // becomes JsonNull.
        JsonElement v = value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
        // A single-entry map updates only this one field on the named player.
        PlayerRecord r = gk.players.updateFields(s(c, "player"), Map.of(field, v), actor(c));
        say(c, (value == null ? "Cleared " : "Set ") + field + " for " + r.username + ".", true);
    }

    private static void fieldsList(CommandContext<CommandSourceStack> c, Gatekeeper gk) {
        for (FieldDefinition f : gk.fields.list())
            say(c, f.key + " - " + f.type.name().toLowerCase(Locale.ROOT) + " - "
                    + f.visibility.name().toLowerCase(Locale.ROOT) + " - " + f.label, false);
    }

    private static void fieldCreate(CommandContext<CommandSourceStack> c, Gatekeeper gk, String label) {
        // label stays null when no label was typed.
        FieldDefinition d = new FieldDefinition();
        d.key = s(c, "key");
        d.label = label;
        // A failed lookup in either enum lands in the same catch, so the message covers both type
        // and visibility.
        try {
            d.type = FieldType.valueOf(s(c, "type").toUpperCase(Locale.ROOT));
            d.visibility = Visibility.valueOf(s(c, "visibility").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw ApiException.badRequest("invalid_field", "Unknown type or visibility (visibility: public/private). "
                    + "ENUM fields need allowedValues, so create those via the API or fields.json.");
        }
        // The audit entry is written only after create returns, so a rejected definition leaves no
        // FIELD_CREATE record. Its details come from the created definition.
        FieldDefinition created = gk.fields.create(d);
        JsonObject det = new JsonObject();
        det.addProperty("type", created.type.name());
        det.addProperty("visibility", created.visibility.name());
        gk.audit.record(actor(c), "FIELD_CREATE", created.key, det);
        say(c, "Created field '" + created.key + "' (" + created.visibility.name().toLowerCase(Locale.ROOT) + ").", true);
    }

    private static void fieldVisibility(CommandContext<CommandSourceStack> c, Gatekeeper gk) {
        String key = s(c, "key");
        // An unknown key fails before the visibility text is parsed.
        FieldDefinition cur = gk.fields.get(key);
        if (cur == null) throw ApiException.notFound("No such field");
        Visibility v;
        try {
            v = Visibility.valueOf(s(c, "visibility").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw ApiException.badRequest("invalid_field", "Visibility must be public or private");
        }
        // Works on a copy so that cur still holds the old visibility for the visibilityBefore
        // detail below.
        FieldDefinition next = cur.copy();
        next.visibility = v;
        gk.fields.update(key, next);
        JsonObject det = new JsonObject();
        det.addProperty("visibilityBefore", cur.visibility.name());
        det.addProperty("visibilityAfter", v.name());
        gk.audit.record(actor(c), "FIELD_UPDATE", key, det);
        say(c, "Field '" + key + "' is now " + v.name().toLowerCase(Locale.ROOT) + ".", true);
    }

    private static void fieldDelete(CommandContext<CommandSourceStack> c, Gatekeeper gk, boolean purge) {
        String key = s(c, "key");
        // The definition is deleted first, so if that throws, no values are purged and nothing is
        // audited. Without purge, the count stays 0 and stored values remain on the players.
        gk.fields.delete(key);
        int purged = purge ? gk.players.purgeField(key) : 0;
        JsonObject det = new JsonObject();
        det.addProperty("purgedValues", purged);
        gk.audit.record(actor(c), "FIELD_DELETE", key, det);
        say(c, "Deleted field '" + key + "'" + (purge ? " and purged " + purged + " stored value(s)." : "."), true);
    }

    private static void statuses(CommandContext<CommandSourceStack> c, Gatekeeper gk) {
        // Prints one line per configured status: its id, its label, whether it may join, and
        // whether it is listed publicly.
        gk.config.get().statuses().values().forEach(d -> say(c,
                d.id + " - " + d.label + " - " + (d.allowJoin ? "can join" : "denied")
                        + " - " + (d.listedPublicly ? "public" : "hidden"), false));
    }

    private static void history(CommandContext<CommandSourceStack> c, Gatekeeper gk,
                                boolean audit, String player, int limit) {
        String uuid = null;
        // A given player is resolved to a uuid first, so an unknown player fails instead of
        // showing an empty history. A null uuid queries everyone.
        if (player != null) uuid = need(gk, player).uuid;
        if (audit) {
            var rows = gk.audit.query(uuid, null, null, null, limit);
            if (rows.isEmpty()) say(c, "No audit entries.", false);
            // Each audit row is read for id, time, actor and action, and target is added only when
            // present.
            for (JsonObject o : rows)
                say(c, "#" + o.get("id").getAsLong() + " " + o.get("time").getAsString()
                        + " " + o.get("actor").getAsString() + " " + o.get("action").getAsString()
                        + (o.has("target") ? " " + o.get("target").getAsString() : ""), false);
        } else {
            var rows = gk.joinLog.query(uuid, limit);
            if (rows.isEmpty()) say(c, "No join log entries.", false);
            // Each join-log row prints its time, username and result, followed by the status and
            // platform in brackets.
            for (JsonObject o : rows)
                say(c, o.get("time").getAsString() + " " + o.get("username").getAsString()
                        + " " + o.get("result").getAsString()
                        + " (" + o.get("status").getAsString() + ", " + o.get("platform").getAsString() + ")", false);
        }
    }

    /**
     * Config is reloaded before fields, and then the reload itself is audited. An exception from
     * either reload skips the audit and reaches exec, which shows it with the "Error: " prefix.
     */
    private static void reload(CommandContext<CommandSourceStack> c, Gatekeeper gk) throws Exception {
        gk.config.reload();
        gk.fields.reload();
        gk.audit.record(actor(c), "CONFIG_RELOAD", null, new JsonObject());
        say(c, "Configuration, messages and fields reloaded.", true);
    }

    /**
     * Player sources must be operators in the server's player list, checked by their profile id
     * and name.
     */
    private static boolean isAdmin(CommandSourceStack src) {
        if (src.getEntity() instanceof ServerPlayer player) {
            GameProfile profile = player.getGameProfile();
            return src.getServer().getPlayerList().isOp(new NameAndId(profile.id(), profile.name()));
        }
        return true; // non-player sources such as the console and command blocks
    }
}
