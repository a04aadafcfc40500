package dev.gatekeeper.config;

/** One access status. {@code allowJoin} decides login acceptance; {@code screen} selects which
 *  deny screen (messages.json "screens" key) is shown to its members. */
public final class StatusDefinition {

    public String id;
    public String label;
    public boolean allowJoin;
    /** Whether players with this status may appear in public listings. */
    public boolean listedPublicly = true;
    /**
     * A null or blank value is replaced by the id during validation.
     */
    public String screen;

    /**
     * Used by Gson. listedPublicly stays true when the key is absent.
     */
    public StatusDefinition() {
    }

    /**
     * Leaves screen null; validation sets it to the id.
     */
    public StatusDefinition(String id, String label, boolean allowJoin, boolean listedPublicly) {
        this.id = id;
        this.label = label;
        this.allowJoin = allowJoin;
        this.listedPublicly = listedPublicly;
    }
}
