/*
 * Gathers, for each kind, the distinct objects that expressions refer to, in the order they were
 * first used. Uses are recorded while expressions are processed, and the sets are read afterwards
 * through getUses and isUsed.
 */
package com.melnodor.sb.runtime;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects what expressions use: the constants and the named schemas they refer to.
 */
public class ExprUsageCollector {

    /**
     * The kinds of thing an expression may use.
     */
    public enum Type {
        /** a constant item */
        CONSTANT,
        /** a named schema */
        SCHEMA
    }

    /**
     * A kind's set is made on its first record, so a kind that was never recorded has no entry
     * here.
     */
    private final Map<Type, Set<Object>> uses = new EnumMap<Type, Set<Object>>(Type.class);

    /**
     * Records that an expression uses the object.
     */
    public void recordUse(Type type, Object used) {
        Set<Object> set = uses.get(type);
        if (set == null) {
            set = new LinkedHashSet<Object>();
            uses.put(type, set);
        }
        // Recording an object a second time keeps a single entry, in its first position, compared
        // by equals.
        set.add(used);
    }

    /**
     * @return the objects of the given kind used so far, in the order first used
     */
    public Set<Object> getUses(Type type) {
        Set<Object> set = uses.get(type);
        // The result is a read-only view, so records made later still show through it.
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    public boolean isUsed(Type type, Object o) {
        return getUses(type).contains(o);
    }
}
