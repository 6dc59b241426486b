package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * An expression whose tuples may also go, under further WHERE conditions, to other streams
 * ({@code ... INTO s WHERE c INTO other}).
 */
public interface SSQLWhereAddable {

    /**
     * @return the context the further conditions are bound in
     */
    ExprContext getWhereContext();

    /**
     * Sends the tuples that satisfy the condition (and none of those before it) to the stream.
     */
    void addWhereInto(Location location, CExpr where, Stream stream) throws SSQLException;
}
