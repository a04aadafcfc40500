/*
 * Keeps the field definitions stored in fields.json and lets callers change them. load() writes
 * four default definitions when the file is absent, then reload() reads and normalizes each entry
 * into an insertion-ordered map, published as a volatile unmodifiable snapshot. Readers use list()
 * and get() without locking, while reload, create, update and delete are synchronized and build a
 * copy of the current map. persist() writes the file before swapping in the new snapshot, so a
 * failed write leaves the in-memory set as it was.
 */
package dev.gatekeeper.fields;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.gatekeeper.ApiException;
import dev.gatekeeper.GkLog;
import dev.gatekeeper.config.ConfigException;
import dev.gatekeeper.store.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * fields.json, editable over the API. Reads come from an immutable
 * snapshot; writers build a copy, persist it, and swap.
 */
public final class FieldRegistry {

    /**
     * Pretty printing without HTML escaping keeps the file easy to edit by hand, with characters
     * like < and ' written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * The cap is enforced both on create and when reloading the file.
     */
    private static final int MAX_FIELDS = 64;
    private final Path file;
    private final GkLog log;

    /**
     * Mirrors the file's shape: one object with a "fields" array.
     */
    private static final class Root {
        List<FieldDefinition> fields = new ArrayList<>();
    }

    /**
     * Empty until the first reload; it is only ever replaced whole, so a reader sees one
     * consistent set.
     */
    private volatile Map<String, FieldDefinition> defs = Map.of();

    private FieldRegistry(Path file, GkLog log) {
        this.file = file;
        this.log = log;
    }

    /** Writes a default file first if none exists. */
    public static FieldRegistry load(Path file, GkLog log) throws IOException, ConfigException {
        FieldRegistry r = new FieldRegistry(file, log);
        // The defaults are written without normalization and are only normalized when reload()
        // reads them back.
        if (!Files.exists(file)) {
            Root root = new Root();
            root.fields.add(def("real_name", "Real name", FieldType.STRING, Visibility.PRIVATE, 64));
            root.fields.add(def("email", "Email", FieldType.EMAIL, Visibility.PRIVATE, 254));
            root.fields.add(def("phone", "Phone number", FieldType.PHONE, Visibility.PRIVATE, 25));
            root.fields.add(def("bio", "Bio", FieldType.TEXT, Visibility.PUBLIC, 500));
            AtomicFiles.write(file, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
            log.info("Created default " + file.getFileName());
        }
        r.reload();
        return r;
    }

    private static FieldDefinition def(String key, String label, FieldType t, Visibility v, int max) {
        FieldDefinition d = new FieldDefinition();
        d.key = key;
        d.label = label;
        d.type = t;
        d.visibility = v;
        d.maxLength = max;
        return d;
    }

    /** Rereads the file. Keeps the previous set if the file is invalid, so a
     *  bad hand edit cannot blank the registry. */
    public synchronized void reload() throws IOException, ConfigException {
        Root root;
        try {
            // Read errors propagate as IOException; only JSON syntax errors become
            // ConfigException.
            root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Root.class);
        } catch (JsonParseException e) {
            throw new ConfigException(file.getFileName() + " is not valid JSON: " + e.getMessage(), e);
        }
        // An empty file, or one without a fields array, loads as no fields.
        if (root == null || root.fields == null) root = new Root();
        Map<String, FieldDefinition> m = new LinkedHashMap<>();
        for (FieldDefinition d : root.fields) {
            try {
                if (d == null) {
                    throw ApiException.badRequest("invalid_field", "null entry");
                }
                // normalized() works in place, so the stored entries carry filled defaults and
                // compiled patterns.
                d.normalized();
            } catch (ApiException e) {
                throw new ConfigException(file.getFileName() + ": " + e.getMessage());
            }
            // The first repeated key aborts the whole reload, leaving the previous snapshot in
            // place.
            if (m.put(d.key, d) != null) {
                throw new ConfigException(file.getFileName() + ": duplicate field key '" + d.key + "'");
            }
        }
        // Counted after every entry is checked, so an over-long file is refused even if each entry
        // is valid.
        if (m.size() > MAX_FIELDS) {
            throw new ConfigException(file.getFileName() + ": too many fields (max " + MAX_FIELDS + ")");
        }
        // Only reached when every entry passed, so the swap is all or nothing.
        defs = Collections.unmodifiableMap(m);
    }

    public Collection<FieldDefinition> list() {
        return defs.values();
    }

    public FieldDefinition get(String key) {
        // The null guard matters because the initial Map.of() snapshot throws on a null lookup.
        return key == null ? null : defs.get(key);
    }

    // ==== write API =========================================================

    /** Validates and persists a new definition. The key is fixed at creation. */
    public synchronized FieldDefinition create(FieldDefinition d) {
        // Normalizing first guarantees a valid key before the lookup and the map insert use it.
        d.normalized();
        if (defs.containsKey(d.key)) {
            throw ApiException.conflict("field_exists", "A field with key '" + d.key + "' already exists");
        }
        if (defs.size() >= MAX_FIELDS) {
            throw ApiException.badRequest("too_many_fields", "Maximum of " + MAX_FIELDS + " fields reached");
        }
        Map<String, FieldDefinition> m = new LinkedHashMap<>(defs);
        m.put(d.key, d);
        persist(m);
        return d;
    }

    /** Replaces an existing definition, keeping its key. */
    public synchronized FieldDefinition update(String key, FieldDefinition d) {
        if (!defs.containsKey(key)) {
            throw ApiException.notFound("No such field");
        }
        // Setting the key before normalized() means a body carrying a different or invalid key
        // cannot rename the field.
        d.key = key; // the key argument wins over the body's
        d.normalized();
        Map<String, FieldDefinition> m = new LinkedHashMap<>(defs);
        // Replacing an existing key keeps its position in the LinkedHashMap, so the field keeps
        // its place in the file.
        m.put(key, d);
        persist(m);
        return d;
    }

    /** Removes a definition and returns the removed one. */
    public synchronized FieldDefinition delete(String key) {
        FieldDefinition old = defs.get(key);
        if (old == null) {
            throw ApiException.notFound("No such field");
        }
        Map<String, FieldDefinition> m = new LinkedHashMap<>(defs);
        m.remove(key);
        persist(m);
        return old;
    }

    /** Persists then publishes. Disk first: a field that exists in memory but
     *  not on disk would vanish on the next restart. */
    private void persist(Map<String, FieldDefinition> m) {
        Root root = new Root();
        // The map's insertion order becomes the order of the array in fields.json.
        root.fields.addAll(m.values());
        try {
            AtomicFiles.write(file, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("Could not save " + file.getFileName(), e);
            // Details go to the log only; the caller gets a generic 500 and the snapshot is left
            // unchanged.
            throw new ApiException(500, "storage_error", "Could not save field definitions");
        }
        defs = Collections.unmodifiableMap(m);
    }
}
