package com.melnodor.sb.qt.gen;

/**
 * How a query finds its rows in a table: which index and cursor it reads, and what it checks on
 * the rows found. Made by {@link QueryPlanner}.
 */
public interface QueryPlan {

    /**
     * @return the generated query loop over the rows that the plan finds
     */
    QueryCursor execute(TableConsumerGen tc, CursorContext ctxt);
}
