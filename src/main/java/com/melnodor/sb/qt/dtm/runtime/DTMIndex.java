/*
 * Maps one key of a DTM table onto the platform key manager. The constructor records the key's
 * fields in key order, and each lookup reads the matching values out of a data-class row by
 * reflection and feeds them to a KeyQuery on this table's path and key name. Cursors created here
 * call back into equalityIterator, rangeIterator, extentIterator and orderedExtentIterator for
 * their managed-object iterators, and getObjects pages through rows as tuples. Index 0 is the
 * unique primary key and every other index number is a non-unique secondary key; every query here
 * takes a read lock.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyFieldValueRangeList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyOrderedBy;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.RuntimeIndexImpl;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DTMIndex extends RuntimeIndexImpl {

    private static final Logger logger = LoggerFactory.getLogger(DTMIndex.class);

    // in order of the key
    private final List<KeyField> m_keyFields;
    /**
     * Platform key name that every KeyQuery built here is created against.
     */
    private final String m_keyName;
    /**
     * True only for the primary key; decides whether an equality lookup expects one object or
     * many.
     */
    private final boolean m_keyUnique;
    private final DTMTable m_table;

    /**
     * One key column: its shared-memory name, used in key queries, plus the data-class field name
     * and type used to read its value from a row by reflection.
     */
    private static class KeyField {
        String dtm_field; // image of the field in shared memory
        String dcb_field; // field name to be used in qt/dcb for counting to required fields
        DataType dcb_type;
        @Override
        public String toString() {
            return "KeyField [dtm_field=" + dtm_field + ", dcb_field=" + dcb_field + ", dcb_type="
                    + dcb_type + "]";
        }
    }

    public DTMIndex(DTMTable table, Schema keySchema, IndexType type, int indexNum,
            Comparator<DataClassBase>[] comparators, List<String> indexFields) {
        super(table, type, keySchema, indexNum, indexFields);
        m_keyFields = new ArrayList<>(keySchema.getFieldCount());
        m_table = table;
        // For example index 0 becomes Primary and is unique, while index 2 becomes Secondary_2 and
        // is non-unique.
        m_keyName = (indexNum == 0) ? PRIMARY_KEY_NAME : "Secondary_" + indexNum;
        m_keyUnique = (indexNum == 0);
        logger.debug("creating index [{}]: name = {}, type = {}, unique = {}",
                indexNum, m_keyName, type, m_keyUnique);
        // Add the dtm fields in order of key fields; tuple fields are flattened into their sub-fields
        for (Schema.Field field : keySchema) {
            // A tuple key field is flattened one level: a tuple field p with sub-fields x and y
            // adds key fields p.x and p.y in that order, and the assertion rules out tuples nested
            // inside it.
            if (field.getCompleteDataType().getDataType().equals(DataType.TUPLE)) {
                logger.debug("skipping tuple field = {}", field.getName());
                Schema tupleSchema = field.getCompleteDataType().getSchema();
                for (Schema.Field tupleField : tupleSchema.getFields()) {
                    assert(!tupleField.getCompleteDataType().getDataType().equals(DataType.TUPLE))
                        : field + ":" + tupleField;
                    addKeyField(field.getName() + "." + tupleField.getName());
                }
            } else {
                addKeyField(field.getName());
            }
        }
    }

    private void addKeyField(String name) {
        // The table's field mapping supplies both names; a field with no data-class name gets a
        // null dcb_field, which getValueFromRow asserts against.
        DtmField df = m_table.getDTMField(name);
        KeyField kf = new KeyField();
        kf.dtm_field = df.getDtmFieldName();
        kf.dcb_field = df.getDcbFieldName().orElse(null);
        kf.dcb_type = df.getDcbDataType();
        m_keyFields.add(kf);
        logger.debug("index {} key field: dtm_field = {}, dcb_field = {}, data type = {}",
                m_keyName, kf.dtm_field, kf.dcb_field, kf.dcb_type);
    }

    @Override
    public DTMTable getTable() {
        return (DTMTable)super.getTable();
    }

    /**
     * The unscoped factory methods are not used for DTM indexes: with assertions enabled they
     * fail, otherwise they return null. The scoped overloads below build the cursors, turning the
     * query-type scope into the platform scope.
     */
    @Override
    public DTMEqualityCursor createEqualityCursor() {
        assert(false) : "equality cursor " + this;
        return null;
    }

    @Override
    public DTMRangeCursor createRangeCursor(Direction dir) {
        assert(false) : "range cursor " + this;
        return null;
    }

    @Override
    public RuntimeCursor createInCursor() {
        assert(false) : "in cursor " + this;
        return null;
    }

    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir) {
        assert(false) : "all rows cursor " + this;
        return null;
    }

    @Override
    public RuntimeCursor createEqualityCursor(QueryTypecheckInfo.QueryScope queryScope) {
        return new DTMEqualityCursor(getTable(), this, DtmUtils.mapQueryScope(queryScope));
    }

    @Override
    public RuntimeCursor createInCursor(QueryTypecheckInfo.QueryScope queryScope) {
        return new DTMInRuntimeCursor(this, DtmUtils.mapQueryScope(queryScope));
    }

    @Override
    public RuntimeCursor createRangeCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return new DTMRangeCursor(getTable(), this, dir, DtmUtils.mapQueryScope(queryScope));
    }

    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir, QueryTypecheckInfo.QueryScope queryScope) {
        return new DTMAllRowsCursor(getTable(), this, dir, DtmUtils.mapQueryScope(queryScope));
    }

    private void addKeyFieldValue(DataClassBase row, KeyField kf, KeyFieldValueList fvl) {
        assert(kf.dtm_field != null) : kf;
        fvl.add(kf.dtm_field, getValueFromRow(kf, row));
    }

    /**
     * getDeclaredField looks only at the row's own runtime class, so the field must be declared
     * there and not inherited. Reflection and serialization failures are rethrown unchecked as
     * StreamBaseRuntimeException.
     */
    private Object getValueFromRow(KeyField kf, DataClassBase row) {
        Object value = null;
        try {
            assert(kf.dcb_field != null) : kf;
            Field field = row.getClass().getDeclaredField(kf.dcb_field);
            Class<?> fieldType = field.getType();
            switch(kf.dcb_type) {
            case INT:
                assert(fieldType.isAssignableFrom(int.class)) : field;
                value = field.getInt(row);
                break;
            case LONG:
                assert(fieldType.isAssignableFrom(long.class)) : field;
                value = field.getLong(row);
                break;
            case DOUBLE:
                assert(fieldType.isAssignableFrom(double.class)) : field;
                value = field.getDouble(row);
                break;
            case STRING:
                assert(fieldType.isAssignableFrom(String.class)) : field;
                value = field.get(row);
                break;
            // Timestamps are held as long values and keyed the same way as LONG.
            case TIMESTAMP:
                assert(fieldType.isAssignableFrom(long.class)) : field;
                value = field.getLong(row);
                break;
            // Booleans are held in a byte field and keyed by that byte.
            case BOOL:
                assert(fieldType.isAssignableFrom(byte.class)) : field;
                value = field.getByte(row);
                break;
                // complex data types are keyed by their serialized form
            case BLOB:
            case LIST:
            case TUPLE:
            case CAPTURE:
            case FUNCTION:
                // The key value is the Java-serialized bytes of the field's object, so two values
                // match only when their serialized forms are equal byte for byte.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                new ObjectOutputStream(bos).writeObject(field.get(row));
                value = bos.toByteArray();
                break;
            default:
                // An unlisted type leaves the value null when assertions are disabled.
                assert(false) : "unsupported type " + kf.dcb_type;
                break;
            }
            return value;
        } catch (NoSuchFieldException | IllegalAccessException | IOException ex) {
            throw new StreamBaseRuntimeException(ex);
        }
    }

    /**
     * Builds an exact-match query from every key field of the row, in key order, and returns the
     * one object it finds under the given lock and scope.
     */
    ManagedObject findObject(DataClassBase rowData, LockMode lockMode, QueryScope queryScope) {
        KeyManager<ManagedObject> km = new KeyManager<>();
        KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(), m_keyName);
        KeyFieldValueList fvl = new KeyFieldValueList();
        kq.setQueryScope(queryScope);
        for (KeyField kf : m_keyFields) {
            logger.trace("key {}: dtm_field = {}, dcb_field = {}", m_keyName, kf.dtm_field, kf.dcb_field);
            addKeyFieldValue(rowData, kf, fvl);
        }
        kq.defineQuery(fvl);
        logger.trace("find query: {}", kq);
        return kq.getSingleResult(lockMode);
    }

    /**
     * Wraps at most one object: a null row gives an empty iterator, otherwise the first next call
     * returns the row and a second throws NoSuchElementException.
     */
    private static class SingleRowIterator implements Iterator<ManagedObject> {
        private ManagedObject m_row;
        private boolean m_hasNext;

        public SingleRowIterator(ManagedObject row) {
            m_row = row;
            m_hasNext = (m_row != null);
        }

        @Override
        public boolean hasNext() {
            return m_hasNext;
        }

        @Override
        public ManagedObject next() {
            if (m_hasNext) {
                m_hasNext = false;
                return m_row;
            }
            throw new NoSuchElementException("Called next when hasNext() was false.");
        }

        @Override
        public void remove() {
            // Optional operation not implemented.
        }
    }

    Iterator<ManagedObject> equalityIterator(DataClassBase key, QueryScope queryScope) {
        Iterator<ManagedObject> iter;
        // A unique key matches at most one object, so a single lookup suffices; a secondary key
        // can match many, so the whole result set is iterated.
        if (m_keyUnique) {
            iter = new SingleRowIterator(findObject(key, LockMode.READLOCK, queryScope));
        } else {
            KeyManager<ManagedObject> km = new KeyManager<>();
            KeyQuery<ManagedObject> kq =
                    km.createKeyQuery(getTable().getPath().toString(), m_keyName);
            KeyFieldValueList fvl = new KeyFieldValueList();
            kq.setQueryScope(queryScope);
            logger.trace("key: table = {}, key = {}", getTable().getPath().toString(), m_keyName);
            for (KeyField kf : m_keyFields) {
                logger.trace("key: dtm_field = {}, dcb_field = {}", kf.dtm_field, kf.dcb_field);
                addKeyFieldValue(key, kf, fvl);
            }
            kq.defineQuery(fvl);
            logger.trace("equality query: {}", kq);
            iter = kq.getResults(LockMode.READLOCK).iterator();
        }
        return iter;
    }

    private void addRangeField(DataClassBase row, KeyField kf, KeyFieldValueRangeList fvl, KeyComparisonOperator op) {
        assert(kf.dtm_field != null) : kf;
        fvl.add(kf.dtm_field, getValueFromRow(kf, row), op);
    }

    /**
     * Bounds the first startPrefix key fields from below by start and the first endPrefix key
     * fields from above by end. For key fields a, b, c with startPrefix 2 and endPrefix 1 the
     * query is a >= start.a, b >= start.b and a <= end.a, with c unbounded. At least one prefix
     * must be non-zero.
     */
    private Iterator<ManagedObject> _rangeIterator(DataClassBase start, int startPrefix, DataClassBase end, int endPrefix,
            KeyOrderedBy orderBy, QueryScope queryScope) {
        KeyManager<ManagedObject> km = new KeyManager<>();
        KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(), m_keyName);
        KeyFieldValueRangeList fvl = new KeyFieldValueRangeList();
        kq.setQueryScope(queryScope);
        assert(startPrefix > 0 || endPrefix > 0);
        int startkeyIdx = 0;
        int endkeyIdx = 0;
        for (KeyField kf : m_keyFields) {
            logger.trace("key: dtm_field = {}, dcb_field = {}", kf.dtm_field, kf.dcb_field);
            // Both counters advance on every field, so each test compares the field's position in
            // the key against the prefix length.
            if (startkeyIdx++ < startPrefix) {
                addRangeField(start, kf, fvl, KeyComparisonOperator.GTE);
            }
            if (endkeyIdx++ < endPrefix) {
                addRangeField(end, kf, fvl, KeyComparisonOperator.LTE);
            }
        }
        kq.defineQuery(fvl);
        logger.trace("range query: {}", kq);
        return kq.getResults(orderBy, LockMode.READLOCK).iterator();
    }

    Iterator<ManagedObject> rangeIterator(DataClassBase start, int startPrefix, DataClassBase end, int endPrefix, Direction dir, QueryScope queryScope) {
        // NONE scans ascending. With both prefixes zero there is no bound, so the whole key is
        // walked in order from its smallest or largest entry.
        KeyOrderedBy orderBy = (dir == Direction.NONE || dir == Direction.ASCENDING)? KeyOrderedBy.ASCENDING : KeyOrderedBy.DESCENDING;
        if (startPrefix == 0 && endPrefix == 0) {
            return _positionIterator(orderBy, queryScope);
        } else {
            return _rangeIterator(start, startPrefix, end, endPrefix, orderBy, queryScope);
        }
    }

    Iterator<ManagedObject> extentIterator(String typeName, QueryScope queryScope) {
        // Walks every object of the type in extent order; this index's key plays no part.
        return NativeRuntime.extent(typeName, queryScope, LockMode.READLOCK).iterator();
    }

    /**
     * Finds the extreme object, the minimum for ascending and the maximum for descending, copies
     * it into a row, then queries every key field >= (or <=) that row's values, which spans the
     * whole key in the requested order. Returns null when the table has no objects, which
     * DTMCursor treats as no rows.
     */
    private Iterator<ManagedObject> _positionIterator(KeyOrderedBy orderBy, QueryScope queryScope) {
        KeyManager<ManagedObject> km = new KeyManager<>();
        KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(), m_keyName);
        KeyFieldValueRangeList fvl = new KeyFieldValueRangeList();
        kq.setQueryScope(queryScope);
        // find the smallest key in ascending order
        // or find the largest key in descending order
        ManagedObject obj = (orderBy == KeyOrderedBy.ASCENDING) ? kq.getMinimumResult(LockMode.READLOCK)
                : kq.getMaximumResult(LockMode.READLOCK);
        if (obj == null) {
            return null;
        }
        DataClassBase dbc = m_table.createDataClass();
        m_table.copyFromSharedMemory(ManagedObject.getObjectReference(obj), dbc, DTMCursor.ALL_INDICES);
        KeyComparisonOperator kop = (orderBy == KeyOrderedBy.ASCENDING) ? KeyComparisonOperator.GTE : KeyComparisonOperator.LTE;
        logger.trace("ordered query: found {}: {}", orderBy, obj);
        for (KeyField kf : m_keyFields) {
            addRangeField(dbc, kf, fvl, kop);
        }
        kq.defineQuery(fvl);
        logger.trace("ordered iterator query: {}", kq);
        return kq.getResults(orderBy, LockMode.READLOCK).iterator();
    }

    Iterator<ManagedObject> orderedExtentIterator(Direction dir, QueryScope queryScope) {
        // Only a concrete direction is accepted; DTMAllRowsCursor passes ASCENDING in place of
        // NONE before calling.
        assert(dir == Direction.DESCENDING || dir == Direction.ASCENDING);
        KeyOrderedBy orderBy = (dir == Direction.ASCENDING) ? KeyOrderedBy.ASCENDING : KeyOrderedBy.DESCENDING;
        return _positionIterator(orderBy, queryScope);
    }

    /**
     * Returns up to totalCount rows as tuples after skipping the first startIndex. count is the
     * position of the current object, so with startIndex 2 and totalCount 3 the objects at
     * positions 2, 3 and 4 are copied and the loop stops on reaching position 5. A non-B-tree
     * index walks the type's extent with local query scope; a B-tree index walks the key in
     * ascending order the same way _positionIterator does.
     */
    Tuple[] getObjects(int startIndex, int totalCount, QueryScope queryScope) {
        int endIndex = startIndex + totalCount;
        List<CompiledTuple> tuples = new ArrayList<>(totalCount);
        int count = 0;
        if (getType() != IndexType.BTREE) {
            for (ManagedObject obj : NativeRuntime.extent(m_table.getTypeName(), QueryScope.QUERY_LOCAL, LockMode.READLOCK)) {
                if (count >= startIndex && count < endIndex) {
                    byte[] objRef = ManagedObject.getObjectReference(obj);
                    DataClassBase dc = m_table.createDataClass();
                    // A null slot array copies every field, so each tuple carries the full row.
                    NativeRuntime.copyFromSharedMemory(objRef, dc, (int[])null);
                    DataClassTupleBase t = m_table.<DataClassTupleBase>createTupleAdapter();
                    t.setDataClass(dc);
                    tuples.add(t);
                }
                if (count >= endIndex) {
                    break;
                }
                count += 1;
            }
        }
        else {
            KeyManager<ManagedObject> km = new KeyManager<>();
            KeyQuery<ManagedObject> kq = km.createKeyQuery(getTable().getPath().toString(), m_keyName);
            KeyFieldValueRangeList fvl = new KeyFieldValueRangeList();
            kq.setQueryScope(queryScope);
            // An empty table skips the query, and the result is a zero-length array.
            ManagedObject mobj = kq.getMinimumResult(LockMode.READLOCK);
            if (mobj != null){
                DataClassBase dbc = m_table.createDataClass();
                byte[] objRef = ManagedObject.getObjectReference(mobj);
                NativeRuntime.copyFromSharedMemory(objRef, dbc, DTMCursor.ALL_INDICES);
                for (KeyField kf : m_keyFields) {
                    addRangeField(dbc, kf, fvl, KeyComparisonOperator.GTE);
                }
                kq.defineQuery(fvl);
                logger.trace("ordered extent query: {}", kq);
                KeyOrderedBy orderBy = KeyOrderedBy.ASCENDING;
                for (ManagedObject obj : kq.getResults(orderBy,
                  LockMode.READLOCK)) {
                    if (count >= startIndex && count < endIndex) {
                        objRef = ManagedObject.getObjectReference(obj);
                        DataClassBase dc = m_table.createDataClass();
                        NativeRuntime.copyFromSharedMemory(objRef, dc, (int[])null);
                        DataClassTupleBase t = m_table.<DataClassTupleBase>createTupleAdapter();
                        t.setDataClass(dc);
                        tuples.add(t);
                    }
                    if (count >= endIndex) {
                        break;
                    }
                    count += 1;
                }
            }
        }
        logger.trace("found {} instances", count);
        return tuples.toArray(new Tuple[tuples.size()]);
    }

    @Override
    public String toString() {
        return "DTMIndex [m_keyFields=" + m_keyFields + ", m_keyName=" + m_keyName + ", m_keyUnique="
            + m_keyUnique + ", m_table=" + m_table + "]";
    }

    static final String PRIMARY_KEY_NAME = "Primary";
}
