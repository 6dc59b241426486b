/*
 * Backs a compiled Tuple with a data class object, leaving the actual field storage to subclasses.
 * Each typed get hook here throws a TupleException that names the field and its type. Each typed
 * set hook first rejects writes on a read-only instance and then throws the same way, so a
 * subclass overrides only the hooks for fields it really holds. The read-only flag is fixed at
 * construction and is checked by clear, reset, setTupleId and the setters, while copies made
 * through createWritableTuple or createReadOnlyTuple choose their own flag. Serialization is
 * handed to whatever getDataClass returns.
 */
package com.melnodor.sb.codegen.activevoice;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;

import java.util.List;

public abstract class DataClassTupleBase extends CompiledTuple {
    
    private static final long serialVersionUID = -7652464600524493995L;

    /**
     * Not final, so it can change after construction, but only through setTupleId, which refuses
     * the change on a read-only tuple.
     */
    private int tupleId;

	/**
	 * Transient, so Java serialization leaves it out of the stream; getEnv asserts it is non-null.
	 */
	private final transient RuntimeEnv runtimeEnv;

	/**
     * True if the Tuple API is only able to read values from the data class, not write them.
     */
    private final boolean readOnlyToTupleAPI;
    private final transient CaptureManager captureManager;
    
    /**
     * Passes readOnly as false, so tuples built through this constructor accept writes.
     */
    public DataClassTupleBase(RuntimeEnv runtimeEnv, Schema schema, CaptureManager captureManager) {
		this(runtimeEnv, schema, false, captureManager);
	}

    public DataClassTupleBase(RuntimeEnv runtimeEnv, Schema schema, boolean readOnly, CaptureManager captureManager) {
        super(schema);
        this.readOnlyToTupleAPI = readOnly;
        this.runtimeEnv = runtimeEnv;
        this.captureManager = captureManager;
    }

    public CaptureManager getCaptureManager() {
    	return captureManager;
	}

    /**
     * Reads field fieldIndex of capture, not of this tuple, and returns null for a null field
     * instead of calling getTuple on it; the assert checks the field's type only when assertions
     * are enabled.
     */
    public final Tuple getTupleAtField(int fieldIndex, Tuple capture) throws TupleException {
        assert capture.getSchema().getField(fieldIndex).getDataType() == DataType.TUPLE : fieldIndex;
        return capture.isNull(fieldIndex) ? null : capture.getTuple(fieldIndex);
    }
    
    public abstract DataClassBase getDataClass();
    
    public abstract void setDataClass(DataClassBase dataClass);

    protected abstract DataClassTupleBase copy(boolean readOnly) throws CloneNotSupportedException;

    protected abstract void assign(Tuple toAssign) throws EvalException, TupleException;
    
    @Override
    public void clear() {
        // The check runs before any field is touched, so on a read-only tuple clear throws
        // UnsupportedOperationException and leaves every field as it was.
        throwOnReadOnly();
        Field[] fields = getSchema().getFields();
        for (int i = 0; i < fields.length; i++) {
            setNull(fields[i]);
        }
    }

    /**
     * Does nothing by default; reset calls it after the data class has been dropped.
     */
    public void resetSubFields() throws TupleException {
	}

	/**
     * Resets the data class back to its initial state.
     * @throws TupleException 
     */
    public final void reset() throws TupleException {
    	// The order matters: the read-only check comes first, so a read-only tuple keeps its data
    	// class, and only then is the data class nulled and the sub-fields reset.
    	throwOnReadOnly();
        setDataClass(null);
        resetSubFields();
    }
    
    public boolean isReadOnly() {
    	return readOnlyToTupleAPI;
    }

	public void verify() throws TupleException {
	}
	
    /**
     * The checked CloneNotSupportedException from copy is wrapped in an unchecked
     * RuntimeException, so callers need no throws clause.
     */
    public Tuple createWritableTuple() {
    	try {
    		return copy(false);
    	} catch (CloneNotSupportedException cnse) {
    		throw new RuntimeException("Unable to copy Tuple", cnse);
    	}
    }
    
    public Tuple createReadOnlyTuple() {
    	try {
    		return copy(true);
    	} catch (CloneNotSupportedException cnse) {
    		throw new RuntimeException("Unable to copy Tuple", cnse);
    	}
    }
    	
	public int getTupleId() { return tupleId; }

    public void setTupleId(int id) throws TupleException { 
        throwOnReadOnly();
    	tupleId = id;  
    }
    
	/**
	 * The read-only check runs first, so a read-only tuple reports UnsupportedOperationException
	 * even for a field it does not have.
	 */
	protected void setTupleImpl(Field field, Tuple value) throws TupleException {
        throwOnReadOnly();
        throwNoSuchField(field);
    }
    
    protected void setCaptureImpl(Field field, Tuple value) throws TupleException {
        throwOnReadOnly();
        throwNoSuchField(field);
    }

    protected void setFunctionImpl(Field field, Function value) throws TupleException {
        throwOnReadOnly();
        throwNoSuchField(field);
    }

	/**
	 * Never returns normally, whatever its declared return type; the message gives the field's
	 * name and data type.
	 */
	public static TupleException throwNoSuchField(Field field) throws TupleException {
		throw new TupleException(Msg.format("{0}: No such field of type {1}", field.getName(), field.getDataType()));
	}
	
    /**
     * Ignores copyExistingTuple and forwards to the two-argument form, so an override of that form
     * covers both calls.
     */
    protected void setCaptureImpl(Field field, Tuple value, boolean copyExistingTuple) throws TupleException {
        setCaptureImpl(field, value);
    }
	
	public void throwNullValueException(int index) throws NullValueException {
		throw new NullValueException("Encountered a null value in field \"" + 
				getSchema().getField(index).getName() + "\"");
	}
	
	/**
	 * Throws an unchecked exception, which is why setters can call it without declaring it.
	 */
	public void throwOnReadOnly() {
		if (readOnlyToTupleAPI) {
			throw new UnsupportedOperationException("attempting to modify a read-only tuple");
		}
	}

	/**
	 * @param flags
	 *            The flag or combination of flags that combine together with the
	 *            &quot;|&quot; operator
	 * @return true if the create-if-null flag (bit value 2) is set
	 */
	public boolean createIfNullSet(int flags) {
		// Tests flag value 2, the companion of the value-1 flag that throwOnNullSet tests, so one
		// flags int can carry both requests.
		return BitOps.isSet(flags, 2);
	}


	/**
	 * @param flags
	 *            The flag or combination of flags that combine together with the
	 *            &quot;|&quot; operator
	 * @return true if the throw-on-null flag (bit value 1) is set
	 */
	public boolean throwOnNullSet(int flags) {
		return BitOps.isSet(flags, 1);
	}

	/**
	 * Serializes the data class of this Tuple.
	 * @param out
	 * @param tupleId
	 */
	public void serialize(ByteOrderedDataOutput out, int tupleId)
	{
		try {
			// Passes the tupleId parameter, not this tuple's own tupleId field, and wraps
			// EvalException in a RuntimeException.
			getDataClass().serializeToBytes(out, tupleId);
		} catch (EvalException e) {
			throw new RuntimeException(e);
		}
	}
	
	public RuntimeEnv getEnv() {
		// The assert fires only when assertions are enabled; otherwise the field is returned as it
		// is.
		assert(runtimeEnv != null) : this;
   		return runtimeEnv;
	}

	protected boolean getBooleanImpl(Field field) throws TupleException,  NullValueException {
    	// throwNoSuchField always throws, so the return after it is never reached and exists only
    	// so the method compiles; the same holds for every default getter below.
    	throwNoSuchField(field);
    	return false;
    }

    protected byte getBooleanAsByteImpl(Field field) throws TupleException,  NullValueException {
    	throwNoSuchField(field);
    	return 0;
    }

    protected double getDoubleImpl(Field field) throws TupleException,  NullValueException {
    	throwNoSuchField(field);
    	return 0;
    }

    protected int getIntImpl(Field field) throws TupleException,  NullValueException {
    	throwNoSuchField(field);
    	return 0;
    }

    protected long getLongImpl(Field field) throws TupleException,  NullValueException {
    	throwNoSuchField(field);
    	return 0;
    }

    protected List<?> getListImpl(Field field) throws TupleException,  NullValueException {
    	throwNoSuchField(field);
    	return null;
    }

    protected String getStringImpl(Field field) throws TupleException,  NullValueException {
    	throwNoSuchField(field);
    	return null;
    }

    protected Timestamp getTimestampImpl(Field field) throws TupleException,  NullValueException {
    	throwNoSuchField(field);
    	return null;
    }

    protected long getTimestampAsLongImpl(Field field) throws TupleException,  NullValueException {
    	throwNoSuchField(field);
    	return 0;
    }
    
    protected ByteArrayView getBlobBufferImpl(Field field) throws TupleException,  NullValueException {
    	throwNoSuchField(field);
    	return null;
    }

    /**
     * getFlags is ignored by this default; createIfNullSet and throwOnNullSet decode such a value.
     */
    protected Tuple getTupleImpl(Field field, int getFlags) throws TupleException {
    	throwNoSuchField(field);
    	return null;
    }

    protected Tuple getCaptureImpl(Field field) throws TupleException {
    	throwNoSuchField(field);
    	return null;
    }    

    protected Function getFunctionImpl(Field field) throws TupleException {
    	throwNoSuchField(field);
    	return null;
    }    

    /**
     * Reports every field as null, which matches the default getters holding no values.
     */
    protected boolean isNullImpl(Field field) {
    	return true;
    }

    protected void setBooleanImpl(Field field, boolean value) throws TupleException, NullValueException {
        throwOnReadOnly();
    	throwNoSuchField(field);
    }
    

    protected void setDoubleImpl(Field field, double value) throws TupleException, NullValueException {
        throwOnReadOnly();
    	throwNoSuchField(field);
    }

    protected void setIntImpl(Field field, int value) throws TupleException, NullValueException {
        throwOnReadOnly();
    	throwNoSuchField(field);
    }

    protected void setBlobBufferImpl(Field field, ByteArrayView byteBuff)
            throws TupleException {
        throwOnReadOnly();
    	throwNoSuchField(field);
    }

    protected void setLongImpl(Field field, long value) throws TupleException, NullValueException {
        throwOnReadOnly();
    	throwNoSuchField(field);
    }

    protected void setListImpl(Field field, List<?> value) throws TupleException, NullValueException {
        throwOnReadOnly();
    	throwNoSuchField(field);
    }


    protected void setStringImpl(Field field, CharSequence value)
            throws TupleException {
        throwOnReadOnly();
    	throwNoSuchField(field);
    }

    protected void setTimestampImpl(Field field, Timestamp value) throws TupleException {
        throwOnReadOnly();
    	throwNoSuchField(field);
    }

    protected void setTimestampImpl(Field field, long value) throws TupleException, NullValueException {
        throwOnReadOnly();
    	throwNoSuchField(field);
    }

    protected void setNullImpl(Field field) {
        // Unlike the other setter hooks, this one does not throw for an unknown field, so on a
        // writable tuple it is a no-op.
        throwOnReadOnly();
    }
}
