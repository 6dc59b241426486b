/*
 * Callback for PreparedQuery.execute; a consumer that keeps a row should copy it before returning.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Receives the rows a query finds, one at a time. The tuple may be reused for the next row.
 */
public interface RowConsumer {
    void consume(Tuple row) throws StreamBaseException;
}
