/*
 * Pairs a schema with the tuple handle that field references bound against it read from.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;

/**
 * A source of tuples that expressions can refer to: a schema, and the handle that field
 * references to its tuples are bound to.
 */
public interface TupleItem {

    Schema getSchema();

    TupleHandle getTupleHandle();
}
