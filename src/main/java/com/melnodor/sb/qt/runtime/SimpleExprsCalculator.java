package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Base class for cache table generated classes.
 * These provide quick projection functionality for writing directly into cache
 * tables.
 */
public abstract class SimpleExprsCalculator {

    /**
     * Name of the optional blob field that carries the per-field bitmap. A null value in that
     * field means every field is calculated.
     */
    public static final String BITMAP_FIELD_NAME = "_DeltaMask";

    /**
     * Scratch row reused for plain tuples and created on first use. Because it is shared, one
     * instance must not serve two calls at once.
     */
    private DataClassBase inputDCB;

    /**
     * Compute the output tuple field values from the given input
     * data class.
     *
     * @param row
     *            incoming data class
     * @param bitmap
     *            bitmap indicating which fields to calculate, or
     *            null if all fields should be calculated
     * @return the calculated output tuple
     *
     * @throws EvalException
     *             on expression evaluation error
     * @throws TupleException
     *             on errors creating the new tuple
     */
    public abstract Tuple doCalculate(DataClassBase row,
        ByteArrayView bitmap,
        Module mod,
        DataClassBase contexts,
        DataClassBase params,
        boolean refresh) throws EvalException, TupleException;

    public abstract String getProjection();

    public abstract DataClassBase createInputRowDCB();

    public abstract Tuple createOutputTuple();

    public final Tuple calculate(DataClassBase row,ByteArrayView bitmap)
        throws EvalException, TupleException {
        return doCalculate(row, bitmap, Module.DUMMY_MODULE, null, null, false);
    }

    /**
     * Takes the bitmap from the input's _DeltaMask field. Data-class tuples are used directly;
     * other tuples are copied into the scratch row using the default static environment.
     */
    public final Tuple calculateWithTuple(Tuple inputRow)
        throws EvalException, TupleException, CloneNotSupportedException {
        if (inputRow instanceof DataClassTupleBase) {
            return calculate(((DataClassTupleBase) inputRow).getDataClass(),
                (inputRow.isNull(BITMAP_FIELD_NAME)) ? null : inputRow.getBlobBuffer(BITMAP_FIELD_NAME));
        }

        // Now we have a regular tuple, possibly from an iterator.
        // See if it has proper field values.

        if (inputDCB == null) {
            inputDCB = createInputRowDCB();
        }

        inputDCB.populateFromTuple(
            null, inputRow, RuntimeEnv.DEFAULT_STATIC);
        inputDCB.changed();

        // see if there is a DeltaMask field in the tuple.
        return calculate(inputDCB, (inputRow.isNull(BITMAP_FIELD_NAME))
            ? null : inputRow.getBlobBuffer(BITMAP_FIELD_NAME));
    }

    /**
     * The bitmap comes from the argument, so any _DeltaMask field in the tuple is not consulted.
     * Uses the dummy module with no contexts or params.
     */
    public final Tuple calculateWithTuple(Tuple inputRow, ByteArrayView bitmap)
        throws EvalException, TupleException, CloneNotSupportedException{
        return calculateWithTuple(inputRow, bitmap, Module.DUMMY_MODULE, null, null);
    }

    public final Tuple calculateWithTuple(
            Tuple inputRow, ByteArrayView bitmap,
            Module mod, DataClassBase contexts, DataClassBase params)
        throws EvalException, TupleException, CloneNotSupportedException{
        // On every path through this method, refresh is passed as false.
        if (inputRow instanceof DataClassTupleBase) {
            return doCalculate(
                ((DataClassTupleBase) inputRow).getDataClass(),
                bitmap, mod, contexts, params, false);
        }

        // now we have a regular tuple, possibly from an iterator
        // see if it has proper field values
        if (inputDCB == null) {
            inputDCB = createInputRowDCB();
        }

        // Copies using the given module's environment, unlike the single-argument form.
        inputDCB.populateFromTuple(null, inputRow, mod.getEnv());

        inputDCB.changed();
        return doCalculate(
            inputDCB, bitmap, mod, contexts, params, false);
    }

    /**
     * Always returns the default static environment, regardless of any module passed to
     * calculateWithTuple.
     */
    public RuntimeEnv getEnv(){
        return RuntimeEnv.DEFAULT_STATIC;
    }
}
