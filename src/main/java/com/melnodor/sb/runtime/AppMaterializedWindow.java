/*
 * Wraps a query table as a materialized window item. The constructor links the table back to the
 * window, and every Relation query (schema, tuple handle, metadata, preloaded data) is answered by
 * that delegate, so the window and its table always agree. Only the type description and the
 * visitor callback belong to the window itself. The static now tuple item gives a one-field
 * timestamp schema for the current time used when the window's rows are read.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * A materialized window: the tuples of a stream over a window, kept as the rows of a query table
 * (its delegate), which reads only the rows whose time is still in the window.
 */
public class AppMaterializedWindow extends ItemImpl implements Relation {
    /**
     * The handle of the current time when the rows of a window are read; its field "now" holds
     * the time.
     */
    public static final TupleHandle NOW_TUPLE_HANDLE = new TupleHandle("now");

    /**
     * The tuple item of {@link #NOW_TUPLE_HANDLE}.
     */
    public static final TupleItem NOW_TUPLE_ITEM = TupleItemFactory.create(NOW_TUPLE_HANDLE,
            new Schema(null, new Schema.Field[] { new Schema.Field("now", CompleteDataType.forTimestamp()) }));

    private final AppQueryTable delegate;
    /**
     * Kept only for getFirstTimeField; none of the forwarding methods consult it.
     */
    private final CFieldDecl firstTimeField;

    /**
     * @param app the application
     * @param name the name of the window
     * @param delegate the table holding the rows; its original item becomes this window
     * @param firstTimeField the field holding the time of the oldest row still in the window
     */
    public AppMaterializedWindow(App app, LocatedString name, AppQueryTable delegate, CFieldDecl firstTimeField) {
        super(app, name, null);
        this.delegate = delegate;
        this.firstTimeField = firstTimeField;
        // Done in the constructor, after both fields are set, so the delegate records this window
        // as its original item from the moment the window exists.
        delegate.setOriginalItem(this);
    }

    /**
     * @return the field holding the time of the oldest row still in the window
     */
    public CFieldDecl getFirstTimeField() {
        return firstTimeField;
    }

    @Override
    public AppQueryTable getDelegateAppQueryTable() {
        return delegate;
    }

    @Override
    public Schema getSchema() {
        // Forwarded to the delegate, like every Relation method below, so the window has no schema
        // of its own.
        return delegate.getSchema();
    }

    @Override
    public TupleHandle getTupleHandle() {
        return delegate.getTupleHandle();
    }

    @Override
    public TupleItem getMetaDataTupleItem(int operations) {
        // The operations mask goes to the delegate unchanged; the window adds no metadata entries
        // of its own.
        return delegate.getMetaDataTupleItem(operations);
    }

    @Override
    public List<MetaDataEntry> getApplicableMetaData(int operations) {
        return delegate.getApplicableMetaData(operations);
    }

    @Override
    public QueryDataParamsIr.PreloadedData getPreloadedData() {
        return delegate.getPreloadedData();
    }

    @Override
    public String describeType() {
        return "materialized window";
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        // Dispatches with this window, not the delegate, so a visitor sees the materialized window
        // kind instead of a query table.
        visitor.visitMaterializedWindow(this, visitContext);
    }
}
