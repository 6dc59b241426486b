/*
 * Keeps a StreamBase table in the platform's shared memory. The constructor lays the hidden schema
 * out as slots (mapSchemaToFields), defines the stored type with its keys over those slots,
 * spreads the type over partitions when the data is distributed, and empties it on truncate.
 * Writes copy a row's Java fields into a new shared-memory object by reflection. Reads find
 * objects through index 0 and copy every slot back into a fresh row of the generated class. The
 * subclass registers indexes through registerIndex, which back getIndex, and computeIndices
 * chooses the slots a cursor reads.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.QueryScope;
import com.kabira.platform.typedescriptor.FieldDescriptor;
import com.kabira.platform.typedescriptor.KeyDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Path;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * A table whose rows are objects of a type defined at run time in the platform's shared memory,
 * one slot per stored field, found through the platform's keys: "Primary" for index 0,
 * "Secondary_n" for index n. Rows handed out are copies. The generated subclass supplies the row
 * class ({@link #createDataClass()}) and the hidden fields.
 * <p>
 * The row class is a generated sanitized data class: the field at position i is held by the Java
 * field "f" + i + "__value", and whether it is null by "f" + i + "__null" where the type has one
 * (else by a null value). A tuple field is null by "f2__isNull" and its fields are flattened into
 * the row class, e.g. "f2__f0_value". The stored type names its slots after these Java fields: the platform
 * copies each slot into the field of its name.
 */
public abstract class DTMTable extends RuntimeTableImpl<DTMIndex> {

    /**
     * Suffix that names a field's null flag in namesToFields, giving paths such as "a_null" and
     * "t.x_null".
     */
    private static final String NULL_SUFFIX = "_null";
    /**
     * The Java field suffixes of the row class: after the stem "f" + i + "_" they give
     * "f0__value", "f0__null" and "f2__isNull".
     */
    private static final String DCB_VALUE_SUFFIX = "_value";
    private static final String DCB_NULL_SUFFIX = "_null";
    private static final String DCB_TUPLE_NULL_SUFFIX = "_isNull";

    private final DTMTableConfig config;
    private final String typeName;
    /**
     * Every slot in slot order, as laid out by mapSchemaToFields; defineType declares them in this
     * order and store fills them in it.
     */
    private final List<DtmField> valueFields = new LinkedList<DtmField>();
    /**
     * Slot fields by path, null flags under the "_null" suffix; getDTMField and computeIndices
     * look names up here.
     */
    private final Map<String, DtmField> namesToFields = new java.util.HashMap<String, DtmField>();

    public DTMTable(DTMTableConfig config, StorageMethod storageMethod, com.melnodor.sb.runtime.Module containingModule,
                    Path path, Schema hiddenSchema, Schema visibleSchema, String description, boolean isShared,
                    String dataLocation, boolean isDataDistributed, String dataDistributionPolicy,
                    String dataMapperType, boolean readOnly) throws StreamBaseException {
        super(containingModule, path, storageMethod, hiddenSchema, visibleSchema, config.isTruncate(), description,
              isShared, dataLocation, isDataDistributed, dataDistributionPolicy, dataMapperType, readOnly);
        this.config = config;
        this.typeName = path.toString();
        // Slots must be laid out before defineType, which declares them and resolves key fields
        // through namesToFields.
        mapSchemaToFields(typeName, hiddenSchema, config.getKeySchema(), "", null, 0, valueFields, namesToFields);
        defineType();
        if (isDataDistributed) {
            // Distribution comes after the type is defined, because it generates the policy for
            // that type by its name.
            distribute(path.getLastComponent(), dataDistributionPolicy, dataMapperType);
        }
        if (config.isTruncate()) {
            // Truncation deletes the objects of the type left on this node.
            deleteAllObjects();
        }
    }

    /**
     * Spreads the stored type over the partitions of its data distribution policy, as the table's
     * partitioning says: the one registered when the application was compiled, or else (compiled
     * elsewhere) a round robin one, or a distributed hash one on the key or field of the config.
     */
    private void distribute(String tableName, String policyName, String mapperType) throws StreamBaseException {
        // A partitioning is made here only if none is registered: a round robin one when the
        // mapper type says so, otherwise a hash one when the config names a hash key or field.
        if (!DTMTablePartitioning.isPartitioned(tableName)
            && TablePartitioningIr.DataMapperType.ROUND_ROBIN.name().equals(mapperType)) {
            new DTMTablePartitioning(tableName, policyName);
        } else if (!DTMTablePartitioning.isPartitioned(tableName)
            && (config.getHashKey() != null || config.getHashField() != null)) {
            new DTMTablePartitioning(tableName, policyName, config.getHashKey(), config.getHashField());
        }
        try {
            // The policy is generated whether or not a partitioning was made above, so one
            // registered at compile time is used as it is; a HighAvailabilityException is rethrown
            // as a StreamBaseException naming the table.
            DTMTablePartitioning.generateDataDistributionPolicy(tableName, typeName);
        } catch (HighAvailabilityException e) {
            throw new StreamBaseException("Cannot distribute table " + getPath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Defines the stored type: its slots and its keys.
     */
    private void defineType() {
        TypeDescriptor td = new TypeDescriptor(typeName, ManagedObject.class.getName());
        for (DtmField f : valueFields) {
            td.addField(new FieldDescriptor(f.getDtmFieldName(), f.getSignature()));
        }
        KeyDescriptor primary = new KeyDescriptor(DTMIndex.PRIMARY_KEY_NAME);
        primary.m_isUnique = true;
        // The primary key is always unique, and ordered only when the configured key type is
        // BTREE.
        primary.m_isOrdered = config.getKeyType() == IndexType.BTREE;
        addKeyFields(td, primary, config.getKeySchema());
        td.addKey(primary);
        int n = 1;
        for (DTMTableConfig.SecondaryIndex index : config.getSecondaryIndexes()) {
            // Secondary keys are numbered from 1 in config order, after the primary key at 0,
            // which is the order in which registerIndex expects indexes.
            KeyDescriptor key = new KeyDescriptor("Secondary_" + n++);
            key.m_isUnique = false;
            key.m_isOrdered = index.getType() == IndexType.BTREE;
            // The key fields are the row fields at the index's positions: a metadata index's key
            // names its fields by alias, the rows by their internal names.
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            for (int position : index.getFieldPositions()) {
                fields.add(config.getSchema().getField(position));
            }
            addKeyFields(td, key, new Schema(null, fields));
            td.addKey(key);
        }
        TypeDescriptor.createTypeDescriptor(td, true);
    }

    private void addKeyFields(TypeDescriptor td, KeyDescriptor key, Schema keySchema) {
        for (Schema.Field field : keySchema) {
            // A tuple key field is keyed by each of its sub-fields, found by paths such as "t.x";
            // its null flag is not part of the key.
            if (field.getCompleteDataType().getDataType() == DataType.TUPLE) {
                for (Schema.Field sub : field.getCompleteDataType().getSchema().getFields()) {
                    key.addField(td, getDTMField(field.getName() + "." + sub.getName()).getDtmFieldName());
                }
            } else {
                key.addField(td, getDTMField(field.getName()).getDtmFieldName());
            }
        }
    }

    /**
     * Lays the fields of schema out in slots, depth first: a tuple field by its null flag, then its sub-fields. Each
     * field with a null flag gets a second slot for it.
     *
     * @param prefix the path of the enclosing tuple field, ending in '.', or ""
     * @param parentField the enclosing tuple field, or null at the top
     * @param valueFields gets the fields, in slot order
     * @param namesToFields gets the fields by their path ("t.a" for a in tuple field t)
     */
    public static void mapSchemaToFields(String typeName, Schema schema, Schema keySchema, String prefix,
                                         DtmField parentField, int depth, List<DtmField> valueFields,
                                         Map<String, DtmField> namesToFields) {
        // Starts the Java field prefix empty.
        mapSchemaToFields(schema, keySchema, prefix, "", depth, valueFields, namesToFields);
    }

    /** @param dcbPrefix the Java field name prefix of the enclosing tuple field, ending in '_', or "" */
    private static void mapSchemaToFields(Schema schema, Schema keySchema, String prefix, String dcbPrefix,
                                          int depth, List<DtmField> valueFields, Map<String, DtmField> namesToFields) {
        for (int i = 0; i < schema.getFieldCount(); i++) {
            Schema.Field field = schema.getField(i);
            String name = prefix + field.getName();
            // Top-level fields get a trailing '_' (field 2 gives "f2_") and nested ones do not
            // (under it, "f2__f0"), so the suffixes give "f2__isNull" and "f2__f0_value".
            String dcbName = dcbPrefix + "f" + i + (depth == 0 ? "_" : "");
            CompleteDataType type = field.getCompleteDataType();
            if (type.getDataType() == DataType.TUPLE) {
                // A tuple field takes one boolean slot for its null flag, with its sub-fields
                // following depth first, and has no value slot of its own. Example: the schema (a
                // int, t (x int)) lays out a at 0, a_null at 1, t_null at 2, t.x at 3 and t.x_null
                // at 4.
                DtmField tupleNull = new DtmField(dcbName + DCB_TUPLE_NULL_SUFFIX, valueFields.size(), false,
                                                  Optional.of(dcbName + DCB_TUPLE_NULL_SUFFIX), Optional.<String>empty(),
                                                  CompleteDataType.forBoolean());
                valueFields.add(tupleNull);
                namesToFields.put(name + NULL_SUFFIX, tupleNull);
                mapSchemaToFields(type.getSchema(), keySchema, name + ".", dcbName + "_", depth + 1,
                                  valueFields, namesToFields);
                continue;
            }
            // Only top-level fields can be key fields, matched by name in the key schema.
            boolean isKey = depth == 0 && keySchema != null && keySchema.hasField(field.getName());
            DtmField value = new DtmField(dcbName + DCB_VALUE_SUFFIX, valueFields.size(), isKey,
                                          Optional.of(dcbName + DCB_VALUE_SUFFIX), Optional.of(dcbName + DCB_NULL_SUFFIX), type);
            valueFields.add(value);
            namesToFields.put(name, value);
            // the null flag has its own slot
            DtmField nullFlag = new DtmField(dcbName + DCB_NULL_SUFFIX, valueFields.size(), false,
                                             Optional.of(dcbName + DCB_NULL_SUFFIX), Optional.<String>empty(),
                                             CompleteDataType.forBoolean());
            valueFields.add(nullFlag);
            namesToFields.put(name + NULL_SUFFIX, nullFlag);
        }
    }

    /**
     * @return a new row of this table's row class
     */
    public abstract DataClassBase createDataClass();

    public String getTypeName() {
        return typeName;
    }

    public DTMTableConfig getConfig() {
        return config;
    }

    /**
     * @return the stored field of that path
     * @throws IllegalArgumentException if there is none
     */
    public DtmField getDTMField(String name) {
        DtmField f = namesToFields.get(name);
        if (f == null) {
            throw new IllegalArgumentException("No field " + name + " in table " + getPath());
        }
        return f;
    }

    /**
     * Indexes are registered in order: the primary one first.
     */
    protected final void registerIndex(DTMIndex index) {
        // Each index's number must equal its position in indexes, so registration must run 0, 1, 2
        // and so on.
        assert index.getIndexNumber() == indexes.size() : index;
        indexes.add(index);
    }

    public int[] computeIndices(Set<String> requiredFields) {
        return computeIndices(requiredFields, namesToFields);
    }

    /**
     * @return the slots of the named fields and of their null flags, ascending; every slot of a
     *         tuple field whose name is given
     */
    public static int[] computeIndices(Set<String> requiredFields, Map<String, DtmField> namesToFields) {
        TreeSet<Integer> slots = new TreeSet<Integer>();
        for (String name : requiredFields) {
            for (Map.Entry<String, DtmField> e : namesToFields.entrySet()) {
                String n = e.getKey();
                // Matches the field itself, its null flag and, for a tuple field, everything under
                // it. With the layout a, a_null, t_null, t.x, t.x_null at slots 0 to 4, {"t"}
                // gives [2, 3, 4] and {"a"} gives [0, 1]; the TreeSet sorts the slots and merges
                // duplicates.
                if (n.equals(name) || n.equals(name + NULL_SUFFIX) || n.startsWith(name + ".")) {
                    slots.add(e.getValue().getDtmSlotNumber());
                }
            }
        }
        int[] ret = new int[slots.size()];
        int i = 0;
        for (Integer s : slots) {
            ret[i++] = s;
        }
        return ret;
    }

    /**
     * Copies the given slots (every slot for {@link RuntimeCursor#ALL_INDICES} or null) of the stored
     * object into row.
     */
    public void copyFromSharedMemory(byte[] objRef, DataClassBase row, int[] slotIndices) {
        NativeRuntime.copyFromSharedMemory(objRef, row, slotIndices);
    }

    /** Stores row as a new object. */
    private void store(DataClassBase row) {
        // Creates the object, fills every slot in slot order, and only then completes it.
        byte[] ref = NativeRuntime.createSMObject(typeName);
        try {
            for (DtmField f : valueFields) {
                Object value = row;
                // Each slot's Java field name is followed segment by segment from the row; a
                // missing public field, or a null along the way, stores null in that slot.
                for (String name : f.getDcbFieldName().get().split("\\.")) {
                    Field jf = value == null ? null : fieldOrNull(value.getClass(), name);
                    value = jf == null ? null : jf.get(value);
                }
                NativeRuntime.setReference(value, ref, f.getDtmSlotNumber());
            }
        } catch (IllegalAccessException e) {
            throw new StreamBaseRuntimeException(e);
        }
        NativeRuntime.completeSMObject(ref);
    }

    private static Field fieldOrNull(Class<?> c, String name) {
        try {
            return c.getField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private DataClassBase copyOf(ManagedObject obj) {
        DataClassBase row = createDataClass();
        // ALL_INDICES copies every slot, so the copy is a whole row of the generated class.
        copyFromSharedMemory(ManagedObject.getObjectReference(obj), row, RuntimeCursor.ALL_INDICES);
        return row;
    }

    private ManagedObject findPrimary(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope, LockMode lock) {
        return getIndex(0).findObject(pkey, lock, DtmUtils.mapQueryScope(queryScope));
    }

    @Override
    public DTMIndex getIndex(int indexNum) {
        return indexes.get(indexNum);
    }

    /** Reloads row from the stored object with its primary key. */
    public void refreshRow(DataClassBase row) {
        // The row serves as its own primary key, read on this node; if no object has that key, the
        // row keeps its values.
        ManagedObject obj = findPrimary(row, QueryTypecheckInfo.QueryScope.LOCAL_NODE, LockMode.READLOCK);
        if (obj != null) {
            copyFromSharedMemory(ManagedObject.getObjectReference(obj), row, RuntimeCursor.ALL_INDICES);
        }
    }

    @Override
    public DataClassBase getPrimaryImpl(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) {
        ManagedObject obj = findPrimary(pkey, queryScope, LockMode.READLOCK);
        // Returns a copy, so later changes to the stored object do not reach the caller.
        return obj == null ? null : copyOf(obj);
    }

    /** Stores the row, replacing the one with the same primary key. */
    @Override
    public void insertImpl(DataClassBase newValue) throws EvalException {
        // Hidden fields are filled before the row is used as the key and stored.
        fillHiddenFields(newValue);
        // The old object is write-locked and deleted, and a new one is stored: insertion replaces
        // an object rather than updating it.
        ManagedObject old = findPrimary(newValue, QueryTypecheckInfo.QueryScope.LOCAL_NODE, LockMode.WRITELOCK);
        if (old != null) {
            ManagedObject.delete(old);
        }
        store(newValue);
    }

    @Override
    public DataClassBase deleteImpl(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) {
        ManagedObject obj = findPrimary(pkey, queryScope, LockMode.WRITELOCK);
        if (obj == null) {
            return null;
        }
        // Copied before deletion so the returned row outlives the object.
        DataClassBase row = copyOf(obj);
        ManagedObject.delete(obj);
        return row;
    }

    @Override
    public void deleteAllImpl(QueryTypecheckInfo.QueryScope queryScope) {
        deleteAllObjects();
    }

    private void deleteAllObjects() {
        // Walks the type's extent on this node under a write lock and deletes each object.
        for (ManagedObject obj : NativeRuntime.extent(typeName, QueryScope.QUERY_LOCAL, LockMode.WRITELOCK)) {
            ManagedObject.delete(obj);
        }
    }

    @Override
    public int size(boolean slowAndAccurate) {
        // Counts by walking the whole extent under a read lock.
        int n = 0;
        for (@SuppressWarnings("unused") ManagedObject obj : NativeRuntime.extent(typeName, QueryScope.QUERY_LOCAL, LockMode.READLOCK)) {
            ++n;
        }
        return n;
    }

    @Override
    public Tuple[] unsafeGetRows(int startIndex, int count) {
        List<Tuple> ret = new ArrayList<Tuple>();
        int i = 0;
        for (ManagedObject obj : NativeRuntime.extent(typeName, QueryScope.QUERY_LOCAL, LockMode.READLOCK)) {
            // Skips startIndex objects and keeps the next count: startIndex 2 and count 3 give the
            // objects at positions 2, 3 and 4, then stop at 5.
            if (i >= startIndex + count) {
                break;
            }
            if (i++ >= startIndex) {
                DataClassTupleBase t = createTupleAdapter();
                t.setDataClass(copyOf(obj));
                ret.add(t);
            }
        }
        return ret.toArray(new Tuple[ret.size()]);
    }

    @Override
    public void flushLogs() {
        // every change is stored at once
    }

    @Override
    public void shutdownCleanup() {
        // the stored objects outlive the table
    }

    @Override
    protected MaterializationManager matManImpl() {
        return new DTMMaterializationManager(this);
    }

    /** Readers read the stored objects directly: there is no read transaction. */
    @Override
    public ReadTransaction openReadTransaction() {
        // Readers read the stored objects directly, so no transaction is returned.
        return null;
    }
}
