/*
 * Presents a compiled FunctionBase as a Function value. The name, string form and body text come
 * from the compiled function, while the argument schema and return type come from the stored
 * function type. When the function has an environment, getEnvironmentBindings turns it into a
 * tuple on every call, using the capture manager to resolve captured fields. The capture manager
 * is transient, so serialization writes the compiled function and type but leaves it out.
 */
package com.melnodor.sb.codegen.activevoice;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.CaptureManager;

import java.io.Serializable;

/**
 * A function value handed out of generated code: it wraps the compiled {@link FunctionBase}, so
 * code that gets it back uses the compiled function again instead of compiling its text.
 */
public class CompiledFunctionImpl implements Function, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only getEnvironmentBindings reads this. It is transient and the class has no custom
     * deserialization, so a deserialized instance holds null here.
     */
    private final transient CaptureManager captureManager;
    private final FunctionBase functionBase;
    private final CompleteDataType.FunctionType type;

    /**
     * @param captureManager resolves the captured fields of the environment
     * @param functionBase the compiled function
     * @param type the function's type
     * @param inputs an instance of the data class of the arguments
     * @param outputs an instance of the data class of the result
     */
    public CompiledFunctionImpl(CaptureManager captureManager, FunctionBase functionBase, CompleteDataType type,
                                DataClassBase inputs, DataClassBase outputs) {
        this.captureManager = captureManager;
        this.functionBase = functionBase;
        // The cast throws ClassCastException when the given type is not a function type, so only
        // function types can be wrapped.
        this.type = (CompleteDataType.FunctionType) type;
    }

    public FunctionBase getFunctionBase() {
        return functionBase;
    }

    @Override
    public String getName() {
        return functionBase.getName();
    }

    @Override
    public CompleteDataType.FunctionType getType() {
        return type;
    }

    @Override
    public Schema getArgumentSchema() {
        return type.getArgumentSchema();
    }

    @Override
    public CompleteDataType getReturnType() {
        return type.getReturnType();
    }

    @Override
    public String getStringRep() {
        return functionBase.getStringRep();
    }

    @Override
    public String getBody() {
        return functionBase.getBodyText();
    }

    /**
     * @return the environment of the function as a tuple, null if it has none
     */
    @Override
    public Tuple getEnvironmentBindings() {
        DataClassBase env = functionBase.getEnvironment();
        if (env == null) {
            // A function that captured nothing has no bindings, and callers get null rather than
            // an empty tuple.
            return null;
        }
        try {
            // The environment is serialized with the function's own environment schema. A
            // TupleException becomes an unchecked IllegalStateException that names the function,
            // so the Function interface methods declare no checked exception.
            return env.serializeToTuple(functionBase.getEnvironmentSchema(), captureManager);
        } catch (TupleException e) {
            throw new IllegalStateException("Unable to read the environment of " + getName(), e);
        }
    }

    @Override
    public String toString() {
        return functionBase.toString();
    }
}
