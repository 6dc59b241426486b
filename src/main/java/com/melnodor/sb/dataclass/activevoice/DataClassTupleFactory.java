package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Converts between the tuples of a schema and its data class (implemented by generated classes,
 * see {@code DataClassTupleFactoryGen}).
 */
public interface DataClassTupleFactory {
    /**
     * @return the schema of the tuples
     */
    Schema getSchema();

    /**
     * @param dc the data class to present as a tuple
     * @param tuple a tuple of this factory to point at dc, or null for a new serialized tuple
     */
    Tuple toTuple(DataClassBase dc, DataClassTupleBase tuple) throws EvalException;

    /**
     * @return the data class of the tuple: its own for a generated tuple, else a new filled one
     */
    DataClassBase fromTuple(Tuple tuple) throws EvalException;

    /**
     * @return a new empty data class
     */
    DataClassBase newDataClass();

    /**
     * @return a new generated tuple
     */
    DataClassTupleBase newDataClassTuple();

    /**
     * @return a new generated tuple presenting the given schema
     */
    DataClassTupleBase newDataClassTupleSchema(Schema schema);

    /**
     * @return whether the tuple is a generated tuple of this factory (no conversion needed)
     */
    boolean isEfficientRepresentation(Tuple tuple);
}
