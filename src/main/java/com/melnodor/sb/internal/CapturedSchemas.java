/*
 * A sorted map from capture name to schema, with a side map recording where each binding came
 * from. putWithSource writes both maps, remove and clear keep them in step, and put refuses
 * changes to the shared EMPTY instance. Because sources lives outside the TreeMap, the inherited
 * equals and hashCode ignore it.
 */
package com.melnodor.sb.internal;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The schemas bound to capture names: capture name to the schema of the fields it captures,
 * each with the name of where the binding comes from. Ordered by capture name; equality compares
 * the bindings only.
 */
public class CapturedSchemas extends TreeMap<String, Schema> {

    private static final long serialVersionUID = 1L;

    /** Binds nothing. Do not change it. */
    public static final CapturedSchemas EMPTY = new CapturedSchemas();

    /** The source given to the bindings of {@link #makeForTopLevel}. */
    public static final String TOP_LEVEL_SOURCE = "top-level";

    /**
     * Keys bound with plain put get no entry here, so getSource returns null for them.
     */
    private final Map<String, String> sources = new HashMap<String, String>();

    public CapturedSchemas() {
    }

    /** A copy of other bindings (with their sources if they are CapturedSchemas). */
    public CapturedSchemas(Map<String, Schema> other) {
        super(other);
        // Copying only the map would lose the sources; a plain Map has none to copy.
        if (other instanceof CapturedSchemas) {
            sources.putAll(((CapturedSchemas) other).sources);
        }
    }

    /**
     * The bindings of a top-level application: a capture there captures no fields, so each
     * capture name found in the given schemas is bound to the empty schema.
     */
    public static CapturedSchemas makeForTopLevel(Collection<Schema> schemas) {
        CapturedSchemas ret = new CapturedSchemas();
        for (Schema s : schemas) {
            for (String name : SchemaUtil.findCaptures(s)) {
                // A name found in several schemas is bound once, since later puts overwrite the
                // same empty binding.
                ret.putWithSource(name, Schema.EMPTY_SCHEMA, TOP_LEVEL_SOURCE);
            }
        }
        return ret;
    }

    @Override
    public Schema put(String captureName, Schema schema) {
        // An identity check, so a separate empty instance can still be filled; only the shared
        // object is refused.
        if (this == EMPTY) {
            throw new UnsupportedOperationException("CapturedSchemas.EMPTY cannot be changed");
        }
        return super.put(captureName, schema);
    }

    /** Binds a capture name to a schema, noting where the binding comes from. */
    public Schema putWithSource(String captureName, Schema schema, String source) {
        // The source is recorded first; put then stores the schema and returns the previous one,
        // or null.
        sources.put(captureName, source);
        return put(captureName, schema);
    }

    /**
     * @return where the binding of the capture name comes from, or null
     */
    public String getSource(String captureName) {
        return sources.get(captureName);
    }

    @Override
    public Schema remove(Object key) {
        // Both maps drop the key, so a later plain put of the same name is left with no stale
        // source.
        sources.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        // Clears sources as well, keeping the two maps consistent.
        sources.clear();
        super.clear();
    }
}
