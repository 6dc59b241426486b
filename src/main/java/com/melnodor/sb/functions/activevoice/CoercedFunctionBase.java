/*
 * Wraps a FunctionBase so that callers see it with a different argument and result type. apply
 * passes the argument through in, calls the inner function, and passes the result through out,
 * using two scratch data objects for the intermediate values. Text, schema, error and caching
 * queries all delegate to the inner function. The scratch objects are fields reused by every call.
 */
package com.melnodor.sb.functions.activevoice;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A function seen through transformers of its argument and its result: applying it computes
 * out(f(in(x))), where a null transformer leaves its side unchanged. It keeps the name,
 * environment and text of the inner function.
 */
public class CoercedFunctionBase extends FunctionBase {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapped function, which does the actual work and answers every delegated query.
     */
    private final FunctionBase inner;
    private final FieldTransformer in;
    /**
     * Either transformer may be null, meaning that side is passed through unconverted.
     */
    private final FieldTransformer out;
    /** Holds the argument of the inner function, as made by in. */
    private final DataClassBase inScratch;
    /** Holds the result of the inner function, before out reads it. */
    private final DataClassBase outScratch;

    /**
     * @param type the function type of inner; the transformers already encode the coercion to
     *             and from it
     */
    public CoercedFunctionBase(FunctionBase inner, FieldTransformer in, FieldTransformer out,
            DataClassBase inScratch, DataClassBase outScratch, CompleteDataType.FunctionType type) {
        // The name, runtime and captured environment are taken from inner, so the wrapper reports
        // the same identity as the function it wraps.
        super(inner.runtimeEnv, inner.getEnvironment(), inner.getName());
        this.inner = inner;
        this.in = in;
        this.out = out;
        this.inScratch = inScratch;
        this.outScratch = outScratch;
    }

    @Override
    public DataClassBase apply(DataClassBase arg, DataClassBase buffer, int listIndex) throws EvalException {
        // in writes the converted argument into inScratch, which the inner function then reads.
        DataClassBase innerArg = in == null ? arg : in.transform(arg, inScratch);
        if (out == null) {
            // With no out transformer, the inner function writes straight into the caller's
            // buffer.
            return inner.apply(innerArg, buffer, listIndex);
        }
        // Otherwise inner fills outScratch and out converts it into buffer, so the caller's buffer
        // only ever receives the converted result.
        return out.transform(inner.apply(innerArg, outScratch, listIndex), buffer);
    }

    @Override
    public String getBodyText() {
        return inner.getBodyText();
    }

    @Override
    public String getStringRep() {
        return inner.getStringRep();
    }

    @Override
    public Schema getEnvironmentSchema() {
        return inner.getEnvironmentSchema();
    }

    @Override
    public boolean isError() {
        return inner.isError();
    }

    @Override
    public boolean isCacheable() {
        return inner.isCacheable();
    }

    /**
     * A coerced function sorts after every plain one (which compares as less against it); two
     * coerced functions compare by their inner functions.
     */
    @Override
    public int compareTo(Object o) {
        // Example: comparing a coerced f with a plain g returns 1, so a sort places g first.
        if (o == this) {
            return 0;
        }
        if (o instanceof CoercedFunctionBase) {
            return inner.compareTo(((CoercedFunctionBase) o).inner);
        }
        if (o instanceof FunctionBase) {
            return 1;
        }
        // An object that is not a FunctionBase falls back to the base comparison.
        return super.compareTo(o);
    }
}
