/*
 * Turns schema IR into schemas through the providers set with setProviders, and remembers each
 * result and its errors by IR identity. A cached null means the IR had errors, and containsKey
 * tells that apart from IR not yet resolved. A set of IR being resolved makes re-entry on the same
 * IR, as through self-reference, return null without caching it. findResolvedSchema maps a schema
 * back to its IR by searching the cache.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns schema IR into schemas, looking up the schemas they refer to through the providers set
 * with {@link #setProviders}. Results are kept until {@link #clearCache()}, and the IR each schema
 * came from is remembered.
 */
public abstract class SchemaResolver {
    private SchemaUtil.SchemaProvider schemaProvider;
    private SchemaIrProvider schemaIrProvider;
    /** The schema resolved from each IR, or null if it had errors. */
    private final Map<SchemaIr, Schema> resolved = new IdentityHashMap<SchemaIr, Schema>();
    /** The errors found when resolving each IR. */
    private final Map<SchemaIr, TypecheckErrors> errorsOnCreation = new IdentityHashMap<SchemaIr, TypecheckErrors>();
    /** The IR being resolved, to stop on schemas that refer to themselves. */
    private final Set<SchemaIr> inProgress = new HashSet<SchemaIr>();

    /**
     * @param schemaProvider looks up the named schemas the IR refers to
     * @param schemaIrProvider looks up the IR of named schemas
     */
    protected void setProviders(SchemaUtil.SchemaProvider schemaProvider, SchemaIrProvider schemaIrProvider) {
        this.schemaProvider = schemaProvider;
        this.schemaIrProvider = schemaIrProvider;
        // The cache is emptied so that schemas built with the old providers are not handed out.
        clearCache();
    }

    protected SchemaIrProvider getSchemaIrProvider() {
        return schemaIrProvider;
    }

    /**
     * Forgets the schemas resolved so far, after the IR changed.
     */
    protected void clearCache() {
        // Leaves the in-progress set alone, so a resolution that is running is still guarded.
        resolved.clear();
        errorsOnCreation.clear();
    }

    /**
     * @return the schema of the IR, or null for null IR, for IR that refers to itself, and for IR
     *         that can not be resolved (see {@link #getErrorsOnCreation})
     */
    protected Schema resolveSchema(SchemaIr schemaIr) {
        if (schemaIr == null) {
            return null;
        }
        // containsKey is needed because a cached null also means the IR was already resolved, with
        // errors.
        if (resolved.containsKey(schemaIr)) {
            return resolved.get(schemaIr);
        }
        // Re-entry on IR already being resolved gives null, and that null is not cached, so a
        // later call tries again.
        if (!inProgress.add(schemaIr)) {
            return null;
        }
        try {
            TypecheckErrors errors = new TypecheckErrors();
            Schema schema = schemaIr.createSchema(schemaProvider, errors);
            // Any error discards the schema, even if one was built; the errors are still kept for
            // getErrorsOnCreation.
            if (!errors.isEmpty()) {
                schema = null;
            }
            resolved.put(schemaIr, schema);
            errorsOnCreation.put(schemaIr, errors);
            return schema;
        } finally {
            // Runs even when createSchema throws, and in that case nothing is cached.
            inProgress.remove(schemaIr);
        }
    }

    /**
     * @return the errors found when the IR is resolved (empty if there are none)
     */
    protected TypecheckErrors getErrorsOnCreation(SchemaIr schemaIr) {
        resolveSchema(schemaIr);
        TypecheckErrors errors = errorsOnCreation.get(schemaIr);
        // Null IR, or IR caught in self-reference, has no entry, so a fresh empty error list is
        // returned.
        return errors == null ? new TypecheckErrors() : errors;
    }

    /**
     * @return the IR the schema was resolved from, or null if it was not resolved here
     */
    protected SchemaIr findResolvedSchema(Schema schema) {
        if (schema == null) {
            return null;
        }
        // Identity is tried before equals, so the IR that produced this very object wins over one
        // that produced an equal schema. Both passes scan every entry.
        for (Map.Entry<SchemaIr, Schema> e : resolved.entrySet()) {
            if (e.getValue() == schema) {
                return e.getKey();
            }
        }
        for (Map.Entry<SchemaIr, Schema> e : resolved.entrySet()) {
            if (schema.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }
}
