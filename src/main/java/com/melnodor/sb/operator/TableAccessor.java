package com.melnodor.sb.operator;

/**
 * Access of an operator to a query table of its module, by which it runs prepared queries.
 */
public interface TableAccessor {
}
