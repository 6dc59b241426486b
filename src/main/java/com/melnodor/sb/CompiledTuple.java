/*
 * Base for generated tuple classes, which keep field values in their own storage by overriding
 * Tuple's storage methods; it only forwards the schema to Tuple.
 */
package com.melnodor.sb;

/**
 * A tuple whose values are held by generated code rather than by {@link Tuple} itself: a
 * subclass overrides every {@code ...Impl} storage method of Tuple.
 */
public abstract class CompiledTuple extends Tuple {

    private static final long serialVersionUID = 1L;

    protected CompiledTuple(Schema schema) {
        super(schema, false);
    }
}
