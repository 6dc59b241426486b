/*
 * Builds a mutable in-memory runtime table and, at construction, creates one lookup structure for
 * each index declared in the table schema. createIndex chooses the structure from the index type
 * and primary flag. BTREE and NONE indexes become range trees ordered by generated comparators,
 * one comparator per prefix of the index order. HASH indexes become hashed structures built from a
 * generated hasher. Primary indexes get the set variant and all others the multiset variant.
 * Structures are appended to the inherited indexes list in the order tableSchema.getIndexes()
 * returns them.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.mutable.runtime.HasherMultiSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.HasherSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.MutableIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.MutableRuntimeTable;
import com.melnodor.sb.qt.memory.mutable.runtime.RangeTreeMultiSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.RangeTreeSetIndex;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ActiveVoiceTable extends MutableRuntimeTable 
{

    public ActiveVoiceTable(com.melnodor.sb.runtime.Module containingModule,
                            Path path, TableSchema tableSchema,
                            Schema hiddenSchema,
                            boolean truncateOnStartup,
                            String description, boolean isShared,
                            String dataLocation, boolean readOnly)
    {
        // The hidden schema is passed to super before the visible schema taken from tableSchema,
        // which is the reverse of this constructor's parameter order.
        super(containingModule, path, hiddenSchema, tableSchema.getSchema(), 
                truncateOnStartup, description, isShared, dataLocation, readOnly);

        Msg.warn("Using new active tables for " + path);
        // This loop must follow the super call: createIndex reads the hidden schema back through
        // getHiddenSchema() to generate comparators and hashers over the full row.
        for (TableIndex index : tableSchema.getIndexes()) {
            MutableIndex mi = createIndex(index);
            indexes.add(mi);
        }
    }

    private MutableIndex createIndex(TableIndex index)
    {
        Schema keySchema = index.getGenKeySchema();
        int indexNum = index.getNumber();
        // One original field name per key field, in key order.
        List<String> indexFields = getFieldStrings(index);

        switch (index.getType()) {
        // NONE falls through to BTREE, so an index with no declared type is still built as a range
        // tree.
        case NONE:
        case BTREE: 
            // Holds one comparator per prefix length of the index order; see createComparators.
            Comparator<DataClassBase>[] comparators = createComparators(index.getOrder());
            if (index.isPrimary()) {
                return new RangeTreeSetIndex(this,
                                             keySchema, indexNum, 
                                             comparators, indexFields);
            } else {
                return new RangeTreeMultiSetIndex(this,
                                                  keySchema, indexNum, 
                                                  comparators, indexFields);
            }
        case HASH:
            // The hasher reads rows laid out in the hidden schema and hashes the fields of the
            // generated key schema.
            Hasher<DataClassBase> hasher = ComparatorFactory.createHasher(getHiddenSchema(),
                                                                          keySchema);
            if (index.isPrimary()) {
                return new HasherSetIndex(this,
                                          keySchema, indexNum, 
                                          hasher, indexFields);
            } else {
                return new HasherMultiSetIndex(this,
                                               keySchema, indexNum, 
                                               hasher, indexFields);
            }
        default:
            // Any other index type makes the whole table constructor fail.
            throw new RuntimeException("Unknown index type " + index.getType());
        }
    }

    /**
     * Returns length+1 comparators, where entry i compares on the first i elements of the order.
     * For an order on (a, b), entries 0, 1 and 2 compare on the empty prefix, on a, and on a then
     * b. Each call to ComparatorFactory generates and compiles its own class, so the cost grows
     * with the number of order elements.
     */
    private Comparator<DataClassBase>[] createComparators(OrderDefinition od)
    {
        int length = od.getElements().length;
        
        @SuppressWarnings("unchecked")
        Comparator<DataClassBase> ret[] = new Comparator[length+1];
        for (int i = 0; i < length + 1; i++) {
            ret[i] = ComparatorFactory.createComparator(getHiddenSchema(), od.prefix(i));
        }
        return ret;
    }

    private static List<String> getFieldStrings(TableIndex index)
    {
        // The count comes from the key schema and not the generated key schema, so the list has
        // one name per declared key field.
        int count = index.getKeySchema().getFieldCount();
        List<String> ret = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ret.add(index.getOriginalField(i));
        }
        return ret;
    }

    
    /**
     * No fields of this table are derived, so rows are left as they are.
     */
    @Override
    public void fillHiddenFields(DataClassBase dataClassBase) throws EvalException
    {
        // nothing to do. No hidden fields here
    }

}
