package com.melnodor.sb.ir;

/**
 * Resolves schema names to their IR.
 */
public interface SchemaIrProvider {
    /**
     * @return the schema of that name, or null if there is none
     */
    SchemaIr getSchemaIr(CharSequence schemaName);
}
