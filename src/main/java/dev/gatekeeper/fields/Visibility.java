package dev.gatekeeper.fields;

/**
 * Who a field is exposed to.
 */
public enum Visibility {
    /**
     * A missing visibility normalizes to PRIVATE.
     */
    PUBLIC, PRIVATE
}
