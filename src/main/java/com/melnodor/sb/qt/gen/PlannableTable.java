package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;

import java.util.List;

/**
 * A table that queries can be planned and generated against: its row layout (including hidden
 * fields), its indexes and the filter that its reads go through. The tables of an application
 * are such tables, and so is a live runtime table (see RuntimePlannableTable).
 */
public interface PlannableTable extends Relation {

    /**
     * @return the schema of the stored rows, including the hidden fields
     */
    Schema getHiddenSchema();

    /**
     * @return the indexes; index 0 is the primary one
     */
    List<TableIndex> getIndexes();

    /**
     * @return the predicate text that filters the rows this table reads, or null
     */
    String getReadFilter();

    /**
     * @return the tuple item that binds the fields of the row before a change
     */
    TupleItem getOldTupleItem();
}
