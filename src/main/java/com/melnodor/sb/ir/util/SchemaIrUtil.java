/*
 * Walks IR trees for named schema references. One walk gathers the schemas they resolve to through
 * a provider; the other binds each reference to the schema its scope resolves. Both walks go depth
 * first through getChildren and reach every object under the root.
 */
package com.melnodor.sb.ir.util;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for schema IR.
 */
public final class SchemaIrUtil {

    private SchemaIrUtil() {
    }

    /**
     * @return the named schemas that references in root (a schema, a reference or anything
     *         holding them) refer to, resolved by the provider, in the order met; with recursive,
     *         also those the found schemas refer to
     */
    public static Set<SchemaIr> findSchemasReferencedBy(IrObj root, SchemaIrProvider provider, boolean recursive) {
        // A LinkedHashSet keeps the order in which schemas are first met and drops repeats.
        Set<SchemaIr> found = new LinkedHashSet<SchemaIr>();
        collect(root, provider, recursive, found);
        return found;
    }

    private static void collect(IrObj obj, SchemaIrProvider provider, boolean recursive, Set<SchemaIr> found) {
        if (obj instanceof SchemaReferenceIr) {
            SchemaReferenceIr ref = (SchemaReferenceIr) obj;
            if (ref.isNamed() && provider != null) {
                SchemaIr s = provider.getSchemaIr(ref.getRefName());
                // found.add is false for a schema already met, so each schema is entered at most
                // once and schemas that refer to each other in a cycle do not loop.
                if (s != null && found.add(s) && recursive) {
                    collect(s, provider, true, found);
                }
            }
        }
        for (IrObj child : obj.getChildren()) {
            collect(child, provider, recursive, found);
        }
    }

    /**
     * Binds every named schema reference in root that the scope resolves, so it keeps referring to
     * that schema whatever scope it is later read in.
     */
    public static void bind(IrObj root, SchemaIrProvider scope) {
        if (root instanceof SchemaReferenceIr) {
            SchemaReferenceIr ref = (SchemaReferenceIr) root;
            // A reference that is already bound keeps its schema, and a scope that resolves
            // nothing leaves the reference unbound.
            if (ref.isNamed() && !ref.isBound()) {
                SchemaIr s = ref.getReferenced(scope);
                if (s != null) {
                    ref.setBound(s);
                }
            }
        }
        for (IrObj child : root.getChildren()) {
            bind(child, scope);
        }
    }
}
