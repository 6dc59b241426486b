package com.melnodor.sb;

/**
 * Converts tuples between the internal (collapsed) form of a schema with capture fields and the
 * form in which the captured fields are expanded.
 */
public interface TupleCaptureTransformer {

    /**
     * @return the tuple with its capture fields expanded
     */
    Tuple expand(Tuple in) throws TupleException;

    /**
     * @return the tuple in its internal form, with capture fields
     */
    Tuple collapse(Tuple in) throws TupleException;

    /**
     * @return the schema of the internal form
     */
    Schema getCollapsedSchema();

    /**
     * @return the schema of the expanded form
     */
    Schema getExpandedSchema();
}
