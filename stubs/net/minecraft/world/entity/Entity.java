// Stand-in for Minecraft's Entity: only the identity that command sources and players need.
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {
    private final UUID uuid;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
}
