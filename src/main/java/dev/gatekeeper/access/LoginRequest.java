package dev.gatekeeper.access;

import dev.gatekeeper.model.Platform;

import java.util.UUID;

/** The platform-supplied facts about a connection attempt. */
public record LoginRequest(UUID uuid, String username, Platform platform, String xuid, String ip) { }
