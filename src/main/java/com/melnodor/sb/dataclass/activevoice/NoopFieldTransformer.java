/*
 * Returns the input unchanged from both transform methods and ignores any output instance passed
 * in. New input and output instances both come from the one schema through DataClassFactories, so
 * both sides are always the same class.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Schema;

/**
 * The transformer of a schema onto itself: every instance maps onto itself.
 */
public class NoopFieldTransformer implements FieldTransformer {
    private final Schema schema;

    public NoopFieldTransformer(Schema schema) {
        this.schema = schema;
    }

    @Override
    public DataClassBase transform(DataClassBase input) {
        return input;
    }

    @Override
    public DataClassBase transform(DataClassBase input, DataClassBase output) {
        // The output argument is never filled; callers get the input back, so they must read the
        // result from the return value, not from output.
        return input;
    }

    @Override
    public boolean isNoop() {
        return true;
    }

    /** A no-op is stored as no transformer at all. */
    @Override
    public Object toJSON() {
        return null;
    }

    @Override
    public DataClassBase newInputDataClass() {
        return DataClassFactories.getDataClass(schema);
    }

    @Override
    public DataClassBase newOutputDataClass() {
        return DataClassFactories.getDataClass(schema);
    }

    @Override
    public String toString() {
        return "NoopFieldTransformer(" + schema + ")";
    }
}
