package dev.gatekeeper.access;

import dev.gatekeeper.model.Platform;

/**
 * A filtered, sorted, paginated player listing request.
 */
public record PlayerQuery(
        String q,
        String status,
        Platform platform,
        String sort,
        boolean desc,
        int limit,
        int offset,
        boolean publicView) { }
