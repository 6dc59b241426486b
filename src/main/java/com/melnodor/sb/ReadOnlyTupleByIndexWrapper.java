/*
 * Presents a base tuple under a schema that matches the base's fields position by position, and
 * refuses every write. The constructor checks that match once; baseField then maps each field of
 * the view to the base field at the same index, so names may differ but types may not.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;

/**
 * A read-only view of a tuple under another schema whose fields are, by position, those of the
 * base tuple's schema (the view's schema may have fewer fields, or other names).
 */
public class ReadOnlyTupleByIndexWrapper extends TupleWrapper {

    private static final long serialVersionUID = 1L;

    /**
     * @throws IllegalArgumentException if a field of the schema has another type than the base
     *         tuple's field at its position
     */
    public ReadOnlyTupleByIndexWrapper(Schema schema, Tuple base) {
        super(schema, base);
        Schema baseSchema = base.getSchema();
        // A view may drop trailing fields but never add any; for example, a 2-field schema over a
        // 3-field base is accepted and hides the third field.
        if (schema.getFieldCount() > baseSchema.getFieldCount()) {
            throw new IllegalArgumentException("schema " + schema.toHumanString() + " has more fields than " + baseSchema.toHumanString());
        }
        for (int i = 0; i < schema.getFieldCount(); i++) {
            if (!schema.getField(i).getCompleteDataType().equals(baseSchema.getField(i).getCompleteDataType())) {
                throw new IllegalArgumentException("field " + i + " of " + schema.toHumanString() + " differs in type from "
                        + baseSchema.toHumanString());
            }
        }
    }

    @Override
    Field baseField(Field field) {
        return getBaseTuple().getSchema().getField(field.getIndex());
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    void checkWritable() {
        throw new UnsupportedOperationException("attempting to modify a read-only tuple");
    }
}
