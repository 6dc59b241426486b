package com.melnodor.sb.ir;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of key fields, an index type and a partitioning-key flag. Subclasses choose
 * which type applies when none is given.
 */
public abstract class IndexIr extends BaseIr {

    private static final ListDesc<IndexFieldIr> KEY_FIELDS = 
        ListDesc.create(IndexFieldIr.class);

    /**
     * Defaults to false and is not written out while it holds the default.
     */
    private static final Desc<Boolean> PARTITIONING_KEY =
        new Desc<Boolean>("partitioning-key", false)
            .xmlAttr()
            .noSerializeDefault();
    
    private final AttrEnum<IndexType> indexType;
    private final NamedListIr<IndexFieldIr> keyFields;
    private final AttrBool partitioningKey;

    
    public IndexIr(LocatedItem location) {
        this(IndexType.BTREE, location);
    }

    /**
     * @param defaultType type to use when type is not present.
     */
    protected IndexIr (IndexType defaultType, LocatedItem location) {
        super(location);

        // The descriptor is built per instance because its default depends on defaultType. The
        // "index-type" name is also accepted.
        EnumDesc<IndexType> desc = 
            EnumDesc.create("type", defaultType)
                .xmlAttr()
                .altNames("index-type");
        this.indexType = new AttrEnum<IndexType>(desc, null, location);
        this.keyFields = new NamedListIr<IndexFieldIr>(KEY_FIELDS, location);
        this.partitioningKey =
            new AttrBool(PARTITIONING_KEY, location);
        
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptIndex(this);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return children(indexType, keyFields, partitioningKey);
    }

    /**
     * Gets the key to the index we are searching on.
     * @return the key field names; empty if there are none
     */
    final public List<LocatedString> getKey() {
        List<LocatedString> names = new ArrayList<LocatedString>();
        for (IndexFieldIr keyField : this.keyFields) {
            names.add(keyField.name().getLocated());
        }
        return names;
    }

    public List<String> getUnwrapKey() {
        return LocUtil.mapUnwrap(getKey());
    }

    public String[] getUnwrapKeyArray() {
        return getUnwrapKey().toArray(new String[0]);
    }

    final public void setKey(List<LocatedString> key) {
        List<IndexFieldIr> indexFields = new ArrayList<IndexFieldIr>();
        for (LocatedString indexExpression: key) {
            // Names are trimmed before the lookup, so " a" and "a" map to the same field. An
            // existing field is reused instead of being rebuilt.
            indexExpression = indexExpression.trim();
            
            IndexFieldIr field = keyFields().getByName(indexExpression);
            
            if (field == null) {
                field = new IndexFieldIr(indexExpression);
                field.name().set((Loc) indexExpression);
            }
            
            indexFields.add(field);
        }
        keyFields().set(indexFields);
    }

    public void setKey(List<String> key, LocatedItem location) {
        if (key != null) {
            setKey(LocUtil.mapWrap(key, location));
        } else {
            // A null key also resets the type to BTREE, not only the key.
            clear();
        }
    }

    public void setKey(TableIndex index) {
        Schema keySchema = index.getKeySchema();
        int keySchemaFieldCount = keySchema.getFieldCount();
        List<String> key = new ArrayList<String>(keySchemaFieldCount);
        // Takes the original field name at each position of the key schema, so the key order
        // follows the schema's field order.
        for (int i = 0; i < keySchemaFieldCount; i++) {
            key.add(index.getOriginalField(i));
        }
        setKey(key, index);
    }
    
    /**
     * Gets key as a string.
     * @return index key fields joined by commas
     */
    final public LocatedString getKeyAsString() {
        return LocatedString.wrap(Util.join(",", getKey()),
                                  Location.superSet(this.keyFields));
    }
    
    /**
     * Gets index type.
     * @return the index type attribute
     */
    public AttrEnum<IndexType> indexType() {
        return this.indexType;
    }

    /**
     * Sets this index data to the value of the given data.
     * @param index index
     */
    public void set(IndexIr index) {
        setKey(index.getKey());
        this.indexType().set(index.indexType().get());
        // The flag is copied only when the source has set it. Otherwise this index keeps its own
        // value.
        if (!index.partitioningKey.isEmpty()) {
            this.partitioningKey.set(index.partitioningKey);
        }
    }

    public boolean isEmpty() {
        return getKey().isEmpty();
    }

    /**
     * Clears this index, emptying the key and resetting the type to BTREE.
     */
    public void clear() {
        setKey(Collections.<LocatedString>emptyList());
        this.indexType().set(IndexType.BTREE);
    }
    
    /**
     * @return NamedListIr<IndexFieldIr>
     */
    public NamedListIr<IndexFieldIr> keyFields() {
        return this.keyFields;
    }
    
    /**
     * Checks that this and the given index have identical field names,
     * in order.
     * @param index index
     * @return boolean
     */
    public boolean containsSameFields(IndexIr index) {
        // The comparison depends on order: [a, b] and [b, a] are different.
        if (index.keyFields().size() != keyFields().size()) {
            return false;
        }
        for (int i = 0; i < index.keyFields().size(); i++) {
            if (!Util.equals(index.keyFields().get(i).name(), keyFields.get(i).name())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks that this index and the given index have the same index type
     * and identical, identically ordered fields.
     * @param other the index
     * @return boolean
     */
    public boolean sameAs(IndexIr other) {
        if (other == null) {
            return false;
        }
        if (this.indexType().get() != other.indexType().get()) {
            return false;
        }
        if (!containsSameFields(other)) {
            return false;
        }
        return true;
    }

    public AttrBool getPartitioningKey() {
        return partitioningKey;
    }

}
