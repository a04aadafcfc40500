// Stand-in for Floodgate's API (a separate mod that lets Bedrock clients join): the Bedrock
// players it knows, which the stand-in server's connect command adds when a xuid is given.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();

    public static FloodgateApi getInstance() { return INSTANCE; }

    public FloodgatePlayer getPlayer(UUID uuid) { return players.get(uuid); }

    public boolean isFloodgatePlayer(UUID uuid) { return players.containsKey(uuid); }

    public void addPlayer(UUID uuid, String xuid) { players.put(uuid, new FloodgatePlayer(xuid, false)); }
}
