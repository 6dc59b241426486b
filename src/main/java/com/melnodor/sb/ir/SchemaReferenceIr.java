/*
 * Refers to a schema in one of three ways: by name, by a private nested schema, or through a bound
 * schema. It turns that reference into a runtime Schema. Lookups of IR by name go through a
 * SchemaIrProvider. Building a runtime Schema goes through a SchemaUtil.SchemaProvider, and
 * problems are reported into a TypecheckErrors collector.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

/**
 * A reference to a schema: by name (an attribute named by the descriptor) or by a private schema
 * written as a nested schema element.
 */
public class SchemaReferenceIr extends ReferenceIr<SchemaIr, SchemaIrProvider> {

    public SchemaReferenceIr(Desc<String> refNameDesc, LocatedItem location) {
        super(refNameDesc, location, SchemaIr.class);
    }

    @Override
    protected SchemaIr lookupByName(SchemaIrProvider provider, String refName) {
        // A missing provider counts as "not found" and yields null instead of throwing.
        return provider == null ? null : provider.getSchemaIr(refName);
    }

    @Override
    protected IrObj newEmptyCopy(LocatedItem location) throws CloneNotSupportedException {
        // The copy keeps the same name descriptor but has a new location.
        return newInstance(getDesc(), location);
    }

    /**
     * Refers to the given schema: by name if it has one, else as a private schema. Null clears
     * the reference.
     */
    public void setSchemaIr(SchemaIr schema) {
        // resolveSchema consults the bound schema before anything else, so a leftover binding
        // would keep winning over the schema set here.
        if (isBound()) {
            unbind();
        }
        setReferenced(schema);
    }

    /**
     * @return the referenced name, or null for a private or empty reference
     */
    public String getSchemaName() {
        return getRefName();
    }

    /**
     * @return the schema referred to, built with the provider; null when empty or when it cannot
     *         be built
     */
    public Schema getSchema(SchemaUtil.SchemaProvider provider) {
        // Errors go into a fresh collector that is then dropped, so callers see only null on
        // failure and never the reason.
        return resolveSchema(provider, new TypecheckErrors());
    }

    /**
     * @return the schema referred to, built with the provider; null when empty or when it cannot
     *         be built, with the reason added to errors
     */
    public Schema resolveSchema(SchemaUtil.SchemaProvider provider, TypecheckErrors errors) {
        // Order matters: a bound schema wins, then a private one, then a name. A reference with
        // none of these returns null and reports nothing.
        if (isBound()) {
            return getBound().createSchema(provider, errors);
        }
        if (isPrivate()) {
            return getPrivate().createSchema(provider, errors);
        }
        if (isNamed()) {
            String name = getRefName();
            Schema s = null;
            // A provider that throws is reported. Since s stays null, the "Unknown schema" error
            // below is added as well, so one failure yields two errors.
            try {
                s = provider == null ? null : provider.getNamedSchema(name);
            } catch (RuntimeException e) {
                errors.error(this, e);
            }
            if (s == null) {
                errors.error(this, Msg.format("Unknown schema {0}", name));
            }
            return s;
        }
        return null;
    }
}
