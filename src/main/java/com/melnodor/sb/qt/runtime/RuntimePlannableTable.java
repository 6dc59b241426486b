/*
 * Adapts a live RuntimeTable to the PlannableTable interface that the query generator plans
 * against. Schemas, tuple handles and the path come straight from the runtime table, while index
 * descriptions and metadata tuple items are built on first request and cached under the object's
 * lock. The Item methods answer as for a stand-alone item that is its own original and is neither
 * imported nor exported. Location, element and properties are held only here and can be set by
 * callers.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppItemVisitor;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Key;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A live runtime table seen as a {@link PlannableTable}, so that queries can be prepared against
 * it while the application runs (see {@link PreparedQueryFactory}). It belongs to no application.
 */
public class RuntimePlannableTable implements PlannableTable {
    private final RuntimeTable table;
    /**
     * Free-form properties stored only in this object; nothing here passes them on to the runtime
     * table.
     */
    private final Map<Key, Object> properties = new HashMap<Key, Object>();
    /**
     * Cache of metadata tuple items, one per operations value passed to getMetaDataTupleItem.
     */
    private final Map<Integer, TupleItem> metaDataItems = new HashMap<Integer, TupleItem>();
    /**
     * Null until getIndexes first runs; afterwards an unmodifiable list that is never rebuilt, so
     * indexes added to the runtime table later do not appear in it.
     */
    private List<TableIndex> indexes;
    /**
     * Starts as Location.NOWHERE. The location current at the first getIndexes call is written
     * into the cached index descriptions, and later setLocation calls do not change them.
     */
    private Location location = Location.NOWHERE;
    private Element element;

    public RuntimePlannableTable(RuntimeTable table) {
        this.table = table;
    }

    public RuntimeTable getRuntimeTable() {
        return table;
    }

    @Override
    public Schema getSchema() {
        return table.getVisibleSchema();
    }

    @Override
    public Schema getHiddenSchema() {
        return table.getHiddenSchema();
    }

    @Override
    public TupleHandle getTupleHandle() {
        return table.getTupleHandle();
    }

    @Override
    public TupleItem getOldTupleItem() {
        // Builds a new TupleItem on every call, pairing the runtime table's old-row handle with
        // the visible schema.
        return TupleItemFactory.create(table.getOldTupleHandle(), getSchema());
    }

    /**
     * @return the indexes of the runtime table, described by their key fields and type
     */
    @Override
    public synchronized List<TableIndex> getIndexes() {
        if (indexes == null) {
            List<TableIndex> ret = new ArrayList<TableIndex>();
            List<? extends RuntimeIndex> runtimeIndexes = table.getIndexes();
            // A null index list from the runtime table gives an empty list rather than failing.
            if (runtimeIndexes != null) {
                for (RuntimeIndex index : runtimeIndexes) {
                    // ret.size() before the add is the running position, so the first runtime
                    // index becomes number 0, the next 1, and so on in the runtime table's list
                    // order; the key schema and type are copied from each runtime index.
                    ret.add(new IndexImpl(ret.size(), index.getKeySchema(), index.getType(), true, location));
                }
            }
            indexes = Collections.unmodifiableList(ret);
        }
        return indexes;
    }

    @Override
    public String getReadFilter() {
        return null;
    }

    @Override
    public AppQueryTable getDelegateAppQueryTable() {
        return null;
    }

    @Override
    public synchronized TupleItem getMetaDataTupleItem(int operations) {
        // Looked up by the boxed operations value: the first call for a value builds and stores
        // the item, and later calls return that same instance.
        TupleItem ret = metaDataItems.get(operations);
        if (ret == null) {
            List<MetaDataEntry> entries = getApplicableMetaData(operations);
            Schema.Field[] fields = new Schema.Field[entries.size()];
            for (int i = 0; i < fields.length; ++i) {
                // Each applicable metadata entry becomes one field named by its alias and typed by
                // its CType, in the order filterEntries returns the entries.
                fields[i] = entries.get(i).getCType().createField(entries.get(i).getAlias());
            }
            // The schema gets a null name, and the description names the table by the last
            // component of its path.
            ret = TupleItemFactory.create(new Schema(null, fields), "metadata of " + getName());
            metaDataItems.put(operations, ret);
        }
        return ret;
    }

    @Override
    public List<MetaDataEntry> getApplicableMetaData(int operations) {
        return MetaDataEntry.filterEntries(MetaDataEntry.TABLE_METADATA, operations);
    }

    @Override
    public QueryDataParamsIr.PreloadedData getPreloadedData() {
        // A runtime table has nothing to preload, so planners always see empty preloaded data.
        return QueryDataParamsIr.PreloadedData.createEmpty();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Element getElement() {
        return element;
    }

    @Override
    public void setElement(Element element) {
        this.element = element;
    }

    @Override
    public String describe() {
        return "table " + table.getPath();
    }

    @Override
    public String describeType() {
        return "table";
    }

    @Override
    public String getName() {
        // The name is only the last path component, so tables at different paths with the same
        // last component share a name here, while describe and toString show the full path.
        return table.getPath().getLastComponent();
    }

    @Override
    public LocatedString getLocatedName() {
        return LocatedString.wrap(getName(), location);
    }

    @Override
    public Object getProperty(Key key) {
        return properties.get(key);
    }

    @Override
    public Set<?> getPropertyKeys() {
        return properties.keySet();
    }

    @Override
    public Object setProperty(Key key, Object value) {
        return properties.put(key, value);
    }

    @Override
    public void reset() {
    }

    @Override
    public List<Item> expand(App app) {
        // Expansion and post-processing both yield just this table, with no new items.
        return Collections.<Item>singletonList(this);
    }

    @Override
    public List<Item> postProcess() {
        return Collections.<Item>singletonList(this);
    }

    @Override
    public void setOriginalItem(Item i) {
        // a runtime table is always its own original
    }

    @Override
    public Item getOriginalItem() {
        return this;
    }

    @Override
    public boolean isOriginalItem() {
        return true;
    }

    @Override
    public Item getUserVisibleItem() {
        return this;
    }

    @Override
    public boolean isExported() {
        return false;
    }

    @Override
    public boolean isImported() {
        return false;
    }

    /**
     * @return null: a runtime table belongs to no application
     */
    @Override
    public App getOwnerApp() {
        return null;
    }

    @Override
    @Deprecated
    public Path getFullyQualifiedPath() {
        return table.getPath();
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        // Fails for any visitor, because this table is not one of an application's items.
        throw new UnsupportedOperationException("A runtime table is not an item of an application");
    }

    @Override
    public String toString() {
        return "RuntimePlannableTable(" + table.getPath() + ")";
    }
}
