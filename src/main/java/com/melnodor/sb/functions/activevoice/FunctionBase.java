package com.melnodor.sb.functions.activevoice;

import com.alibaba.fastjson.JSON;
import com.ibm.icu.text.MessageFormat;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.google.common.base.Objects;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.WallClockTimeService;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.SerializationUtil;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Base class of function values: a named function with a captured
 * environment, which can be applied to data class values.
 */
public abstract class FunctionBase implements Serializable, Comparable<Object>, Cloneable, CloneableData {
   
    private static final long serialVersionUID = -5038539715638924463L;
    
    private final DataClassBase environment;
    /**
     * Transient, so it is null after deserialization, and getEnv then throws.
     */
    protected final transient RuntimeEnv runtimeEnv;
    private final String name;
    /**
     * Both are built lazily and then kept. They are never rebuilt, because the name and the
     * environment are final.
     */
    private Object jsonRep;
    private String jsonString;
    
    /**
     * Creates a function with the given runtime environment, captured
     * environment and name.
     * @param runtimeEnv  The runtime environment, may be null
     * @param env  The environment from which it gets its inputs
     * @param name The name of the function
     */
    public FunctionBase(RuntimeEnv runtimeEnv, DataClassBase env, String name) {
        this.runtimeEnv = runtimeEnv;
        this.environment = env;
        this.name = name;
        jsonRep=null;
    }

    /**
     * This is the key operation, which actually does the work applying the
     * function on the object
     * @param arg  The object to be looked up
     * @param buffer  A buffer object to use in the calculation to save on allocation -- 
     *        Subclasses may override the returned object. When the return value is different 
     *        than the input value, the users of this object may not reuse the buffer with 
     *        another operation
     * @param listIndex
     *        The index of the current element in the list we are behind a getList() call,
     *        or FTuple.NO_LIST_INDEX iff this is a single datum function.
     * @return  the result of the function applied to the object
     */
    public abstract DataClassBase apply(DataClassBase arg, DataClassBase buffer, int listIndex) throws EvalException;
    

    /**
     * Get the body of the function as a string.
     * @return  The body of the function as a string.
     */
    public abstract String getBodyText();
    
    /**
     * Get the string representation of this function. If this returns a value,
     * it should be marked as a string and not be interpreted in JSON.
     * 
     * <p>This will be preferred over the JSON representation if both are present.
     * 
     * @return a string representing the function, or <code>null</code> if only
     * the JSON form should be used.
     */
    public abstract String getStringRep();

    /**
     * @return the RuntimeEnv from this function's creation
     * @throws EvalException if this function is running in a context without
     * full runtime information
     */
    public RuntimeEnv getEnv() throws EvalException {
        
        // The environment is null when the function was constructed without one or has been
        // deserialized.
        if (runtimeEnv != null) {
         
            return runtimeEnv;
        }
        
        String message = MessageFormat.format("Function {0} evaluated in a context without full runtime information",
            new Object[] { name });
        throw new EvalException(message);
    }


    /**
     * @return  The environment
     */
    public DataClassBase getEnvironment() {
        return environment;
    }
    
    /**
     * Whether or not it is ok for this function to be cached
     * @return true if the function may be cached
     */ 
    public boolean isCacheable() {
        // Defaults to false; a subclass must override this to allow caching.
        return false;
    }
    
    /**
     * 
     * @return the schema of the environment.
     */
    public abstract Schema getEnvironmentSchema();

    /**
     * Check the internal state of the function, and report if there is
     * an error.
     * @return true if the function is in an error state
     */
    public abstract boolean isError();
    
    /**
     * Simple comparison of these objects, for sorting in collections
     * @param    o - a FunctionBase
     */
    @Override
    public int compareTo(Object o) {
        // A null or non-function argument throws rather than returning a value; equals
        // checks for this before relying on this method.
        if (!(o instanceof FunctionBase))
            throw new UnsupportedOperationException(
                    MessageFormat.format("Cannot compare function {0} and a non-function", new Object [] { name }));
        
        if (o instanceof CoercedFunctionBase) {
            // A coerced function always compares as greater.
            return -1;
        }
        
        final FunctionBase fb = (FunctionBase) o;
        int ret;
        
        // Null names are compared as empty strings, so a null name and "" tie.
        ret = ((String) Util.coalesce(new String [] { getName(), "" })).compareTo(
                (String) Util.coalesce(new String [] { fb.getName(), "" } ));
        
        if (ret != 0)
            return ret;
        
        // The order is name, then environment, then body text. These are the same three values
        // that hashCode uses, which keeps it consistent with equals.
        if (getEnvironment() == null || fb.getEnvironment() == null)
            ret = (getEnvironment() == null ? 0 : 1) - (fb.getEnvironment() == null ? 0 : 1);
        else
            ret = getEnvironment().compareTo(fb.getEnvironment());
        if (ret != 0)
            return ret;

        return getBodyText().compareTo(fb.getBodyText());
    }
    
    /**
    * Compare the two FunctionBase objects for equality.
    */    
    @Override
    public boolean equals(final Object o) {
        return (o instanceof FunctionBase) && (compareTo(o) == 0);
    }

    /**
     * Hash code combines the environment, the name and the body text.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(environment, getName(), getBodyText());
    }
    
    @Override
    public FunctionBase clone() throws CloneNotSupportedException {
        // This is a shallow copy from Object.clone: the environment and any cached JSON forms are
        // shared with the original.
        return (FunctionBase) super.clone();
    }

    /**
     * @return  The name of the function
     */
    public String getName() {
        return name;
    }
    
    /**
     * This method applies a transformation at the front and back of the
     * applications of a function, using the indicated transformers, as
     * out(f(in(x))).
     * @param in  inner transformer, null is equivalent to a NopTransformer
     * @param out outer transformer, null is equivalent to a NopTransformer
     * @param outScm  only used if out is null and in is not; the schema of
     *               the output scratch data class. If null, a dummy schema
     *               with the return type of innerType is created.
     * @param innerType the function type of this function
     * @return this function if both transformers are no-ops, otherwise a
     *         coerced function
     */
    public FunctionBase coerce(FieldTransformer in, FieldTransformer out, 
            Schema outScm, 
            CompleteDataType innerType) {
        final boolean inIsNull = in == null;
        final boolean outIsNull = out == null;
        
        // A null transformer counts as a no-op. When both sides are no-ops, no scratch data
        // classes are allocated.
        if ((inIsNull || in.isNoop()) && (outIsNull || out.isNoop())) {
            return this;
        }
        
        final DataClassBase inScratch;
        final DataClassBase outScratch;
        
        // If in is null, out cannot also be null here, because that case returned above.
        if (inIsNull) {
            // Scratch space for the inner call is shaped by the function's argument schema.
            inScratch = DataClassFactories.getDataClass(innerType.getArgumentSchema());
            outScratch = out.newInputDataClass();
        } else if (outIsNull) {
            if (outScm == null) {
                // Single-field schema holding the return type.
                outScm = new Schema("dummy",
                        new Schema.Field[] { new Schema.Field("f0", innerType.getReturnType()) });
            }
            outScratch = DataClassFactories.getDataClass(outScm);
            inScratch = in.newOutputDataClass(); 
        } else {
            outScratch = out.newInputDataClass();
            inScratch = in.newOutputDataClass();
        }
        
        // innerType must be a function type, or this cast throws ClassCastException.
        return new CoercedFunctionBase(this, in, out, inScratch, outScratch,
                (CompleteDataType.FunctionType) innerType);
    }
    
    /**
     * Returns a JSON representation of this function, built from its name,
     * its serialized environment and its string representation. The result
     * is cached.
     * @return A JSON object representing this function.
     */
    public Object getJSONRep() {
        if (jsonRep != null) {
            return jsonRep;
        }
            
         try { 
            Tuple envTuple = null;
            // A function without an environment is serialized with a null environment tuple.
            if (environment != null) {
                envTuple = environment.serializeToTuple(getEnvironmentSchema(),
                        new CaptureManager(new CapturedSchemas(), null));
            }
            jsonRep = SerializationUtil.makeFunctionJSONObject(getName(), envTuple, getStringRep(),
                     EnumSet.noneOf(TupleJSONUtil.Options.class));
            
        } catch (TupleException ex) {
            // On failure the cache stays null, so the next call tries again.
            throw new RuntimeException(ex);
        }
        
        return jsonRep;
    }
    
    @Override
    public String toString() {
        // Give priority to the string rep if there is one
        final String rep = getStringRep();
        // A string form is preferred over JSON; this matches the contract of getStringRep.
        if (rep != null) {
            return rep;
        }
        
        return getJSONString();
    }
    
    public String getJSONString() {
        if (jsonString == null) {
            // Built from the cached JSON object, so the JSON form is built at most once per
            // instance unless serialization throws.
            jsonString = JSON.toJSONString(getJSONRep());
        }
        return jsonString;
    }
    
    /**
     * Returns the time service for this function
     */
    public TimeServiceInternal getTimeService() throws EvalException {
        // getEnv throws if no runtime environment is attached.
        StreamBaseServer sv = getEnv().getStreamBaseServer();
        // With no server, wall-clock time is used.
        if (sv == null)
            return WallClockTimeService.SERVICE;
        return sv.getTimeService();
    }
    
    /**
     * Returns the target time of the time service
     * @return in msec
     */
    public final long getTimeServiceTargetTime() throws EvalException {
        return getTimeService().getTargetTime();
    }

    /**
     * Returns the target time of the time service
     * @return as a {@link Timestamp} object
     */
    public final Timestamp getTimeServiceTargetTimeAsTimestamp() throws EvalException {
        return Timestamp.msecs(0L, getTimeServiceTargetTime());
    }
    
    /**
     * Returns the target time of the time service
     * @return as a {@link Timestamp} number
     */
    public final long getTimeServiceTargetTimeAsTimestampLong() throws EvalException {
        return TimestampOps.Timestamp_msecs(0L, getTimeServiceTargetTime());
    }
}
