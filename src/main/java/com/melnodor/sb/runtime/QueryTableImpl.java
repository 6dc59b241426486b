/*
 * Holds what every query table of an application shares: the rows' visible and hidden schemas, the
 * numbered index list, the read filter and the delta stream. The constructor sets the visible
 * schema (deriving the hidden one), then adds each declared index through addIndex. addIndex drops
 * duplicates, checks key fields, keeps a metadata index last and renumbers. The constructor
 * finally appends the metadata index unless row modify counts are off, collecting errors instead
 * of throwing. postProcess adds the declared delta stream if the application lacks it. Three
 * separate tuple handles let queries address the current row, the old row and the metadata.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.QueryTableGen;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The common part of the query tables of an application: the visible schema of the rows, the
 * hidden schema (the visible one plus the metadata fields kept in each row), the indexes
 * (the primary one first, and a metadata index last unless row modify counts are off), the read
 * filter and the delta stream that reports changes.
 */
public abstract class QueryTableImpl extends PortableItem implements Relation {
    private static final long serialVersionUID = 1L;

    /** The visible schema plus the metadata fields. */
    protected Schema hiddenSchema;
    /** The indexes, in number order. */
    protected final List<TableIndex> indexList = new ArrayList<TableIndex>();

    private Schema visibleSchema;
    private final TableVisibility visibility;
    private final DeltaStreamPortIr delta;
    /**
     * Each handle is named after the table and kept for the table's lifetime, so expressions can
     * tell the current row, the old row and the metadata apart.
     */
    private final TupleHandle tupleHandle;
    private final TupleHandle oldHandle;
    private final TupleHandle metaDataHandle;
    private String readFilter;
    /**
     * Stays null until checkDeltaStream finds the stream in the application or createDeltaStream
     * adds one.
     */
    private Stream deltaStream;
    /** The name of the named table schema the table was declared with, null if none. */
    private LocatedString tableSchemaName;

    /**
     * A metadata index: keyed on the metadata fields, never visible. Its key names the fields by
     * alias (as queries do); the generated key schema names them as the rows hold them.
     */
    private static final class MetaDataIndex extends IndexImpl {
        private static final long serialVersionUID = 1L;
        private final Schema genKeySchema;

        /**
         * Always a hash index. addMetadataIndex builds the key schema naming the field by its
         * alias, and genKeySchema holding the field as makeField gives it.
         */
        MetaDataIndex(int number, Schema keySchema, Schema genKeySchema, com.melnodor.sb.util.LocatedItem loc) {
            super(number, keySchema, IndexType.HASH, false, loc);
            this.genKeySchema = genKeySchema;
        }

        @Override
        public boolean isMetaDataIndex() {
            return true;
        }

        @Override
        public Schema getGenKeySchema() {
            return genKeySchema;
        }

        @Override
        public String getOriginalField(int fieldNumber) {
            // Answers from genKeySchema rather than the alias-named key, so the name returned is
            // the field as rows hold it.
            return genKeySchema.getField(fieldNumber).getName();
        }

        @Override
        public TableIndex withNumber(int newNumber) {
            // Keeps the generated key schema and passes itself as the located item, so the
            // renumbered copy carries the same location.
            return new MetaDataIndex(newNumber, getKeySchema(), genKeySchema, this);
        }
    }

    /**
     * @param ownerApp the application of the table
     * @param name the table's name
     * @param description the table's description, may be null
     * @param baseSchema the schema of the rows
     * @param indexes the declared indexes (the first is the primary one); may be null
     * @param visibility who sees the table
     * @param errors collects the errors of the declaration
     * @param delta the declaration of the table's delta stream, null for none
     */
    protected QueryTableImpl(App ownerApp, LocatedString name, String description, Schema baseSchema,
                             List<? extends TableIndex> indexes, TableVisibility visibility, TypecheckErrors errors,
                             DeltaStreamPortIr delta) {
        super(ownerApp, name, description);
        this.visibility = visibility;
        this.delta = delta;
        this.tupleHandle = new TupleHandle("table " + name);
        this.oldHandle = new TupleHandle("old row of table " + name);
        this.metaDataHandle = new TupleHandle("metadata of table " + name);
        // Must run before the indexes are added, because addIndex checks key fields against the
        // hidden schema it sets.
        setVisibleSchema(baseSchema);
        if (indexes != null) {
            for (TableIndex i : indexes) {
                try {
                    addIndex(i);
                } catch (StreamBaseException e) {
                    // A bad index is reported to errors and skipped, so the remaining indexes
                    // still load and construction does not fail.
                    errors.error(e);
                }
            }
        }
        // The metadata index is added only when row modify counts are kept and the table has a
        // schema; with a null baseSchema the hidden schema is null too.
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT && baseSchema != null) {
            try {
                // Numbered after the declared indexes, for example 2 after two of them. The set is
                // a copy, so addMetadataIndex can check for an existing metadata index while it
                // appends to indexList.
                addMetadataIndex(indexList.size(), new LinkedHashSet<TableIndex>(indexList));
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }
    }

    @Override
    public Schema getSchema() {
        return visibleSchema;
    }

    public Schema getVisibleSchema() {
        return visibleSchema;
    }

    /** Sets the visible schema; the hidden one becomes it plus the metadata fields. */
    protected void setVisibleSchema(Schema schema) {
        this.visibleSchema = schema;
        if (schema == null) {
            hiddenSchema = null;
            return;
        }
        List<Schema.Field> fields = new ArrayList<Schema.Field>(schema.fields());
        for (MetaDataEntry e : MetaDataEntry.TABLE_METADATA) {
            // only the entries kept in each row are fields of the rows
            if (e.getSource() == QueryMetaData.Source.TABLE && !schema.hasField(e.getName())) {
                // A field already named like a metadata entry is not added twice. For example,
                // visible fields (a, b) give hidden fields (a, b) followed by every TABLE-source
                // entry.
                fields.add(e.makeField());
            }
        }
        hiddenSchema = new Schema(schema.getName(), fields);
    }

    public Schema getHiddenSchema() {
        return hiddenSchema;
    }

    /** @return the visible schema with the declared indexes (not the index on the row metadata) */
    public TableSchema getTableSchema() {
        // Filters out the metadata index, so the result holds only the indexes the table was
        // declared with, in number order.
        List<TableIndex> declared = new ArrayList<TableIndex>();
        for (TableIndex i : indexList) {
            if (!i.isMetaDataIndex()) {
                declared.add(i);
            }
        }
        return new TableSchema(Loc.wrap(visibleSchema, this), declared);
    }

    public TableVisibility getVisibility() {
        return visibility;
    }

    /**
     * @return true if the table is seen only, not written, from outside its module
     */
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public TupleHandle getTupleHandle() {
        return tupleHandle;
    }

    @Override
    public String describeType() {
        return "query table";
    }

    public List<TableIndex> getIndexes() {
        return Collections.unmodifiableList(indexList);
    }

    public int getIndexCount() {
        return indexList.size();
    }

    public TableIndex getIndex(int i) {
        return indexList.get(i);
    }

    /**
     * @return the primary index, null if the table has no index
     */
    public TableIndex getPrimaryIndex() {
        return indexList.isEmpty() ? null : indexList.get(0);
    }

    public Schema getKeySchema() {
        TableIndex p = getPrimaryIndex();
        return p == null ? null : p.getKeySchema();
    }

    public IndexType getKeyType() {
        TableIndex p = getPrimaryIndex();
        return p == null ? null : p.getType();
    }

    /**
     * @return the index of the type on exactly these key fields (in order), null if none
     */
    public TableIndex getIndex(IndexType type, List<Schema.Field> keyFields) {
        // Matches the type and the key field names position by position, ignoring field types, and
        // returns the first hit; keys (b, a) don't match an index on (a, b).
        for (TableIndex i : indexList) {
            if (i.getType() == type && sameFieldNames(i.getKeySchema().fields(), keyFields)) {
                return i;
            }
        }
        return null;
    }

    private static boolean sameFieldNames(List<Schema.Field> a, List<Schema.Field> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).getName().equals(b.get(i).getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds an index (numbered after the existing ones, before the metadata index).
     * @return the index added, or the existing one of the same type and key
     * @throws TypecheckException if a key field is not a field of the table
     */
    public TableIndex addIndex(TableIndex newIndex) throws StreamBaseException {
        TableIndex existing = getIndex(newIndex.getType(), newIndex.getKeySchema().fields());
        // An existing index is reused only when both it and the new one are metadata indexes or
        // both are not, so an ordinary index with the metadata key is still added.
        if (existing != null && existing.isMetaDataIndex() == newIndex.isMetaDataIndex()) {
            return existing;
        }
        // The check is skipped without a schema and for metadata indexes, whose key names fields
        // by alias. It checks the hidden schema, so an ordinary index may key on a metadata field.
        if (visibleSchema != null && !newIndex.isMetaDataIndex()) {
            for (Schema.Field f : newIndex.getKeySchema().fields()) {
                if (!hiddenSchema.hasField(f.getName())) {
                    throw new TypecheckException(newIndex.getLocation(),
                        Msg.format("Index field {0} is not a field of table {1}", f.getName(), getName()));
                }
            }
        }
        // a new ordinary index goes before a trailing metadata index
        int at = indexList.size();
        // For example, with [p numbered 0, m numbered 1], adding x gives at = 1 and the list [p,
        // x, m]; renumbering then gives x the number 1 and m the number 2.
        if (!newIndex.isMetaDataIndex() && at > 0 && indexList.get(at - 1).isMetaDataIndex()) {
            at--;
        }
        indexList.add(at, newIndex);
        renumber();
        // The list element is returned, not newIndex: renumbering may have replaced it with a copy
        // from withNumber, so callers must keep the returned index.
        return indexList.get(at);
    }

    private void renumber() {
        for (int i = 0; i < indexList.size(); i++) {
            TableIndex ti = indexList.get(i);
            // Only indexes whose number differs from their position are replaced, through
            // withNumber, which leaves the list positions unchanged.
            if (ti.getNumber() != i) {
                indexList.set(i, ti.withNumber(i));
            }
        }
    }

    /**
     * Adds the index on the row metadata (unless one is already there).
     * @param indexNumber the number it gets
     * @param existingIndices the table's indexes so far
     */
    protected void addMetadataIndex(int indexNumber, Set<? extends TableIndex> existingIndices)
            throws StreamBaseException {
        // Only the given set is checked for an existing metadata index, so a second call with that
        // set returns without adding anything.
        for (TableIndex i : existingIndices) {
            if (i.isMetaDataIndex()) {
                return;
            }
        }
        MetaDataEntry rowCount = MetaDataEntry.ROW_MODIFY_COUNT;
        // The key names the row modify count by its alias, as queries use it; the generated key
        // schema holds the field as makeField builds it.
        Schema key = new Schema(null, rowCount.getCType().createField(rowCount.getAlias()));
        // Always appended at the end, and renumbering then sets its number to its position, so
        // indexNumber only stands when it equals the list size.
        indexList.add(new MetaDataIndex(indexNumber, key, new Schema(null, rowCount.makeField()), this));
        renumber();
    }

    /**
     * @return whether the table's rows are replicated to other nodes
     */
    public abstract boolean isReplicated();

    /**
     * @return the rows loaded into the table at startup; none by default
     */
    @Override
    public QueryDataParamsIr.PreloadedData getPreloadedData() {
        return QueryDataParamsIr.PreloadedData.createEmpty();
    }

    public String getReadFilter() {
        return readFilter;
    }

    protected void setReadFilter(String readFilter) {
        this.readFilter = readFilter;
    }

    @Override
    public List<MetaDataEntry> getApplicableMetaData(int operations) {
        return MetaDataEntry.filterEntries(MetaDataEntry.TABLE_METADATA, operations);
    }

    @Override
    public TupleItem getMetaDataTupleItem(int operations) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (MetaDataEntry e : getApplicableMetaData(operations)) {
            // queries name the fields by alias, as the generators define them
            fields.add(e.getCType().createField(e.getAlias()));
        }
        // one handle for all operations: a WHERE typechecked as a query is generated as a where
        return TupleItemFactory.create(metaDataHandle, new Schema(null, fields));
    }

    /** Sets the name of the named table schema the table was declared with (null if none). */
    public void setTableSchemaName(LocatedString name) {
        this.tableSchemaName = name;
    }

    /**
     * @return the row before a change, as queries that modify the table see it ("old")
     */
    public TupleItem getOldTupleItem() {
        // The anonymous item reads visibleSchema on each call, so a later setVisibleSchema shows
        // through, while its handle stays the one made at construction.
        final TupleHandle handle = oldHandle;
        return new TupleItem() {
            @Override
            public Schema getSchema() {
                return visibleSchema;
            }

            @Override
            public TupleHandle getTupleHandle() {
                return handle;
            }
        };
    }

    /**
     * @return the table's delta stream, null if it has none
     */
    public Stream getDeltaStream() {
        return deltaStream;
    }

    /**
     * @return the delta stream already in the application for this table, null if none
     */
    public Stream checkDeltaStream() {
        if (deltaStream == null) {
            // Looks up DELTA_STREAM_PREFIX plus the table name and caches a hit; while nothing is
            // found the field stays null and later calls look again.
            Stream s = getOwnerApp().getStream(QueryTableGen.DELTA_STREAM_PREFIX + getName());
            if (s != null) {
                deltaStream = s;
            }
        }
        return deltaStream;
    }

    /**
     * Adds the table's delta stream to the application: one tuple per change, with the
     * operation, the table's modify count and the old and new rows.
     * @throws TypecheckException if the stream cannot be added
     */
    public Stream createDeltaStream() throws TypecheckException {
        Schema row = visibleSchema;
        // The old and new fields are tuples of the visible schema, so the metadata fields of the
        // rows never appear on the delta stream.
        Schema deltaSchema = new Schema(null,
            Schema.createField(com.melnodor.sb.DataType.STRING, "operation"),
            Schema.createField(com.melnodor.sb.DataType.LONG, "tableModifyCount"),
            new Schema.Field("old", CompleteDataType.forTuple(row)),
            new Schema.Field("new", CompleteDataType.forTuple(row)));
        Stream s = new Stream(getOwnerApp(), LocatedString.wrap(QueryTableGen.DELTA_STREAM_PREFIX + getName(), this));
        s.setSchema(deltaSchema);
        // A TypecheckException passes through as it is; any other StreamBaseException from adding
        // the stream is wrapped in one located at this table.
        try {
            getOwnerApp().addItem(s);
        } catch (TypecheckException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new TypecheckException(this, e);
        }
        // Recorded only after the add succeeds, so a failed add leaves the table with no delta
        // stream.
        deltaStream = s;
        return s;
    }

    /**
     * Creates the delta stream a declaration asks for, after the table's own processing.
     */
    @Override
    public List<Item> postProcess() throws TypecheckException {
        List<Item> result = super.postProcess();
        // Runs after the superclass step. checkDeltaStream prevents adding a second stream under
        // the same name when the application already has one.
        if (delta != null && checkDeltaStream() == null) {
            createDeltaStream();
        }
        return result;
    }
}
