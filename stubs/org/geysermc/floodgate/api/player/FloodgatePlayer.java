// Stand-in for Floodgate's FloodgatePlayer: a Bedrock player's xuid and link state.
package org.geysermc.floodgate.api.player;

public final class FloodgatePlayer {
    private final String xuid;
    private final boolean linked;

    public FloodgatePlayer(String xuid, boolean linked) {
        this.xuid = xuid;
        this.linked = linked;
    }

    public String getXuid() { return xuid; }

    public boolean isLinked() { return linked; }
}
