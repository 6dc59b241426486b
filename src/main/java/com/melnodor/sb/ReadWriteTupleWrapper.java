/*
 * Wraps a base tuple so that one wrapper object can be pointed at a series of tuples in turn. The
 * wrapper's schema is always taken from its current base, field lookups pass through unchanged,
 * and read-only status is asked of the base each time.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;

/**
 * A tuple handed to an operator in place of another (the base tuple), so that the same wrapper
 * can be pointed at each new tuple. Reads and writes go to the base tuple.
 */
public class ReadWriteTupleWrapper extends TupleWrapper {

    private static final long serialVersionUID = 1L;

    public ReadWriteTupleWrapper(Tuple base) {
        super(base.getSchema(), base);
    }

    /** Points this wrapper at another tuple, taking on its schema. */
    public void setBaseTuple(Tuple base) {
        setBase(base);
        // The schema is taken from the new base so that fields the wrapper is asked about belong
        // to the same schema as the tuple behind it.
        setSchema(base.getSchema());
    }

    @Override
    Field baseField(Field field) {
        // No translation is needed, because the wrapper's schema is always the base tuple's own
        // schema, so a field of one is a field of the other.
        return field;
    }

    @Override
    public boolean isReadOnly() {
        // Asked of the base on every call, so the answer follows whichever tuple the wrapper is
        // pointed at now.
        return getBaseTuple().isReadOnly();
    }
}
