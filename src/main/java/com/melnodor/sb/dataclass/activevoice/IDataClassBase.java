/*
 * Defines a data class: a serializable, comparable, cloneable object holding a schema's fields,
 * read and written through typed accessors by field number and array indexes. The byte and tuple
 * translation defaults do no work of their own. Each one gets the instance's UtilClasses, takes
 * the translation helper that UtilClasses loads on first use, and forwards to the matching
 * transform method. Each wraps StreamBaseException in the exception type it declares. Static
 * helpers join field transformers in order and reduce the result to a no-op when the end data
 * classes match and the schema has no capture.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.ReadOnlyTupleByIndexWrapper;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.definitions.DataClassDefinition;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.SBCloneable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface IDataClassBase extends Serializable, Comparable<Object>, Cloneable, CloneableData, SBCloneable {

    /*
     * Names of the translation methods; they must match the method names declared on this interface.
     */
	static final String SERIALIZE_TO_TUPLE = "serializeToTuple";
	static final String POPULATE_FROM_TUPLE = "populateFromTuple";
	static final String POPULATE_FROM_BYTES = "populateFromBytes";
	static final String SERIALIZE_TO_BYTES = "serializeToBytes";

	/**
	 * Base name of the per-class translation helper; UtilClasses appends an underscore and the
	 * class key to it.
	 */
	public static final String TRANSLATION_UTILS = "Translation";
    public static final String FIELD_MAPPER = "fieldMapper";

    static final int NEEDS_RESET = -1;
    static final int RESET_HASH_COLLISION_VALUE = -2;
    
    /**
     * Joins two transformers applied first then second. A null or no-op side is dropped in favour
     * of the other, which may itself be null. When first's input data class and second's output
     * data class are the same class and the input's sanitized schema has no capture, the pair
     * becomes a NoopFieldTransformer over that schema; otherwise the two are chained.
     */
    public static FieldTransformer combineTransformers(FieldTransformer first, FieldTransformer second){
    	 if (first == null || first.isNoop()) {
             return second;
         }
        
         if (second == null || second.isNoop()) {
             return first;
         } else {
             // Class equality is tested on new instances from newInputDataClass and
             // newOutputDataClass; capture forces a real chain even when the classes match.
             if (first.newInputDataClass().getClass().equals(second.newOutputDataClass().getClass()) && !SchemaUtil.hasCapture(first.newInputDataClass().getSanitizedSchema())) {
                 return new NoopFieldTransformer(first.newInputDataClass().getSanitizedSchema());
             } else {
                 return new ChainFieldTransformer(first, second);
             }
         }
    }
    
    /**
     * Joins a list in order. An empty list gives null, and a single element is returned as it is,
     * even when null or a no-op. With two or more, null and no-op entries are removed, and if none
     * remain the first original entry is returned. Example: [A, noop, B] keeps [A, B]. That
     * becomes a NoopFieldTransformer when A's input class equals B's output class and A's schema
     * has no capture, and a ChainFieldTransformer over [A, B] otherwise.
     */
    public static FieldTransformer combineTransformers(List<FieldTransformer> transformers) {
        if (transformers.isEmpty()) {
            return null;
        } else if (transformers.size() == 1) {
            return transformers.get(0);
        } else {
            List<FieldTransformer> toCombine = new ArrayList<>();
            for (FieldTransformer trans : transformers) {
                if (trans == null || trans.isNoop()) {
                    continue;
                }
                toCombine.add(trans);
            }

            if (toCombine.isEmpty()) {
                if (transformers.isEmpty()) {
                    return null;
                } else {
                    return transformers.get(0);
                }
            } 
            
            // Only the two ends of the chain are compared; the classes of intermediate steps play
            // no part.
            if (toCombine.get(0).newInputDataClass().getClass().equals(toCombine.get(toCombine.size() - 1).newOutputDataClass().getClass()) 
            		&& !SchemaUtil.hasCapture(toCombine.get(0).newInputDataClass().getSanitizedSchema())) {
                return new NoopFieldTransformer(toCombine.get(0).newInputDataClass().getSanitizedSchema());
            } else {
                return new ChainFieldTransformer(toCombine);
            }
        }
    }
    
    /**
     * Work method to hook up serialize implementation for tuple access.
     */
    public static Tuple serializeToTupleImpl(IDataClassBase dcb, CaptureManager captureManager) throws TupleException {
        UtilClasses utils = dcb.getUtilClasses();

        try {
            // Failures from the translation, and from loading its helper, surface as
            // TupleException with the original as cause.
            return utils.getByteTupleTranslation(dcb).transform(dcb, captureManager);
        } catch (StreamBaseException e) {
            throw new TupleException("serialization error", e);
        }
    }

    /**
     * Assigns the contents of {@code other} to this data class.
     */
    default void assignNonManagedThis(final DataClassBase other){
    	assignThis(other);
    }

    /**
     * Like assignNonManagedThis, delegates to assignThis unless an implementation overrides it.
     */
    default void assignSafe(final DataClassBase other){
    	assignThis(other);
    }

    /**
     * Returns the tuple built by the translation helper, with no visible-schema view applied.
     */
    default public Tuple serializeToSanitizedTuple(CaptureManager captureManager) throws TupleException{
    	return serializeToTupleImpl(this, captureManager);
    }

    /**
     * A non-null visibleSchema wraps the full translated tuple in a read-only view indexed by that
     * schema; null returns the unwrapped tuple, as serializeToSanitizedTuple does.
     */
    default public Tuple serializeToTuple(Schema visibleSchema, CaptureManager captureManager) throws TupleException{    	
    	if(visibleSchema == null){
    		return serializeToTupleImpl(this, captureManager);
    	}
    	
    	final Tuple base = serializeToTupleImpl(this, captureManager);
    	return new ReadOnlyTupleByIndexWrapper(visibleSchema, base);    			 	
    }
    
    /**
     * Work method to hook up serialize implementation for byte access.
     */
    default int serializeToBytes(final ByteOrderedDataOutput buffer, final int tupleId) throws EvalException {
        UtilClasses utils = getUtilClasses();

        try {
            // Returns the translation's int result; StreamBaseException, including a failure to
            // load the helper, is rethrown as EvalException.
            return utils.getByteTupleTranslation(this).transform(this, buffer, tupleId);
        } catch (StreamBaseException e) {
            throw new EvalException("serialization error", e);
        }
    }


    /**
     * Populates this data class from the serialized bytes starting at {@code position}
     * and returns the result of the translation.
     */
    default int populateFromBytes(byte[] in, ByteArrayUtils bau, int position, RuntimeEnv runtimeEnv) throws StreamBaseException {
        UtilClasses utils = getUtilClasses();
        // Unlike the other translation defaults, this one passes StreamBaseException on without
        // wrapping it.
        return utils.getByteTupleTranslation(this).transform(this, in,  bau, position, runtimeEnv);
    }
    
    /**
     * Populates this data class from the fields of {@code tuple}.
     */
    default void populateFromTuple(CaptureManager captureManager, Tuple tuple, RuntimeEnv runtimeEnv) throws TupleException {
        UtilClasses utils = getUtilClasses();
        try {
            // Helper loading and translation errors both reach the caller as TupleException.
            utils.getByteTupleTranslation(this).transform(this, captureManager, tuple, runtimeEnv);
        } catch (StreamBaseException e) {
            throw new TupleException("error populating from tuple", e);
        }
    }

    /**
     * Per-instance holder that loads and keeps the translation helper used by the defaults above.
     */
    UtilClasses getUtilClasses();

    /**
     * Suffix that UtilClasses uses to find the translation helper class for this data class.
     */
    String getClassKey();

    void assignThis(final IDataClassBase other);

    String getFieldTypesHash();

    int getFieldCount();
    
    Schema getSanitizedSchema();

	void changed();

	int hashCodeImpl();

	void clear();

	void delete();

	Object getTempObj();
    
    void clearTempObject();

 	void setTempObject(Object obj);
 	
    /**
     * Optional capabilities default to throwing UnsupportedOperationException; implementing
     * classes override the ones they support.
     */
    default public DataClassDefinition getDefinition(){
        throw new UnsupportedOperationException("Not overridden");       
    }

    /**
     * The typed accessors address a field by number together with indexesLength and arrayIndexes,
     * and each default throws with the field number in the message.
     */
    default boolean isNull(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default int getArrayLength(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default void setArrayLength(int field, int length, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default String getString(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default void setString(int field, String value, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default long getLong(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default void setLong(int field, long value, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default int getInt(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default void setInt(int field, int value, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    /**
     * Booleans are passed as a byte rather than a boolean.
     */
    default byte getBool(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default void setBool(int field, byte value, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default long getTimestamp(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default void setTimestamp(int field, long value, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default ByteArrayView getBlob(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default void setBlob(int field, ByteArrayView value, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }


    default FunctionBase getFunction(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default void setFunction(int field, FunctionBase value, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    default double getDouble(int field, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }
    
    default void setDouble(int field, double value, int indexesLength, final int... arrayIndexes){
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }
}
