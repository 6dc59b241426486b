/*
 * Holds the settings a DTMTable is opened with. The type name, row schema, primary key schema and
 * key index type are fixed by the constructor. Secondary indexes, the truncate flag and the hash
 * partitioning key or field are set afterwards through their own methods. Arrays passed in or
 * handed out are copied, and the index list is only exposed as a read-only view.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.IndexType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a {@link DTMTable} is opened with: the name of its stored type, the row and key layout,
 * its secondary indexes and whether it starts empty.
 */
public class DTMTableConfig {

    /** A secondary index: its key, the positions of the key fields in the row, its type. */
    public static final class SecondaryIndex {
        private final Schema keySchema;
        private final int[] fieldPositions;
        private final IndexType type;

        SecondaryIndex(Schema keySchema, int[] fieldPositions, IndexType type) {
            this.keySchema = keySchema;
            // Copied so that later changes to the caller's array cannot alter the positions stored
            // here.
            this.fieldPositions = fieldPositions.clone();
            this.type = type;
        }

        public Schema getKeySchema() {
            return keySchema;
        }

        public int[] getFieldPositions() {
            // Returns a copy, so callers cannot change the stored positions.
            return fieldPositions.clone();
        }

        public IndexType getType() {
            return type;
        }
    }

    private final String typeName;
    private final Schema schema;
    private final Schema keySchema;
    private final IndexType keyType;
    /**
     * Kept in insertion order; the entry at list position i is secondary index i + 1.
     */
    private final List<SecondaryIndex> indexes = new ArrayList<SecondaryIndex>();
    /**
     * False unless setTruncate is called.
     */
    private boolean truncate;
    /**
     * Both stay null until setHashPartitioning is called; each is stored exactly as given, null
     * included.
     */
    private String hashKey;
    private String hashField;

    public DTMTableConfig(String typeName, Schema schema, Schema keySchema, IndexType keyType) {
        this.typeName = typeName;
        this.schema = schema;
        this.keySchema = keySchema;
        this.keyType = keyType;
    }

    public void setTruncate(boolean truncate) {
        this.truncate = truncate;
    }

    public boolean isTruncate() {
        return truncate;
    }

    /**
     * Adds the next secondary index (numbered from 1, in the order added).
     */
    public void addIndex(Schema indexKeySchema, int[] fieldPositions, IndexType type) {
        indexes.add(new SecondaryIndex(indexKeySchema, fieldPositions, type));
    }

    public String getTypeName() {
        return typeName;
    }

    public Schema getSchema() {
        return schema;
    }

    public Schema getKeySchema() {
        return keySchema;
    }

    public IndexType getKeyType() {
        return keyType;
    }

    public List<SecondaryIndex> getSecondaryIndexes() {
        // A read-only view over the live list, so indexes added later still show through it.
        return Collections.unmodifiableList(indexes);
    }

    /**
     * Sets what the table's distributed hash mapper partitions on: a key ("Primary",
     * "Secondary_n") or else a field.
     */
    public void setHashPartitioning(String key, String field) {
        this.hashKey = key;
        this.hashField = field;
    }

    public String getHashKey() {
        return hashKey;
    }

    public String getHashField() {
        return hashField;
    }
}
