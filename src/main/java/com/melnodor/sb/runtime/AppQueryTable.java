/*
 * Describes a query table as the application model sees it, adding to what the planner needs from
 * PlannableTable. It covers the table's role flags, its storage and distribution settings, its
 * plain, hidden and key schemas, its indexes, the read filter, and the stream its changes go to.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.qt.gen.PlannableTable;

import java.util.List;

/**
 * A query table of an application, declared in it or imported into it.
 */
public interface AppQueryTable extends PlannableTable {

    /**
     * The alias given to a table used without one.
     */
    String NO_ALIAS = null;

    String getDescription();

    boolean isInput();

    boolean isShared();

    boolean isReadOnly();

    TableVisibility getVisibility();

    StorageMethod getStorageMethod();

    String getDataLocation();

    boolean isDataDistributed();

    String getDataDistributionPolicy();

    String getDataMapperType();

    boolean truncateOnStartup();

    boolean truncateOnShutdown();

    /**
     * This is the only setter for the truncation flags: truncation at shutdown may change after
     * the table is built, while truncation at startup has only a getter here.
     */
    void setTruncateOnShutdown(boolean truncate);

    boolean isReplicated();

    /**
     * One-way: the interface offers no way to clear the replicated mark.
     */
    void markReplicated();

    /**
     * @return the schema of the rows including the hidden fields
     */
    Schema getHiddenSchema();

    Schema getKeySchema();

    /**
     * @return the type of the primary index
     */
    IndexType getKeyType();

    TableSchema getTableSchema();

    List<TableIndex> getIndexes();

    int getIndexCount();

    TableIndex getIndex(int i);

    /**
     * @return the predicate text that filters the rows this table reads, or null
     */
    String getReadFilter();

    /**
     * @return the stream the changes of this table go to, or null
     */
    Stream getDeltaStream();

    /**
     * @return the table name as it should appear in an error message
     */
    String describeForError();
}
