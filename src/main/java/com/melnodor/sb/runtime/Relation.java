/*
 * Declares what queries see of a row-holding item: the query table that really stores the rows,
 * its schema, and the metadata fields and entries that a given bit set of operations makes
 * available. The same bit set selects both the metadata tuple item and the list of applicable
 * entries.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;

import java.util.List;

/**
 * An item that holds rows which queries may read or write: a query table, or something backed by
 * one (such as a materialized window).
 */
public interface Relation extends Item, TupleItem {

    /**
     * @return the query table that holds the rows of this relation
     */
    AppQueryTable getDelegateAppQueryTable();

    @Override
    Schema getSchema();

    /**
     * @return the tuple item holding the metadata fields that the given operations (a bit set) make
     * available
     */
    TupleItem getMetaDataTupleItem(int operations);

    /**
     * @return the metadata entries applicable to the given operations (a bit set)
     */
    List<MetaDataEntry> getApplicableMetaData(int operations);

    QueryDataParamsIr.PreloadedData getPreloadedData();
}
