/*
 * Forwards every typed read and write of a Tuple to a base tuple: each Impl method maps its field
 * through baseField and calls the same Impl method on base. The wrapper therefore stores nothing,
 * and changes land directly in base. Writes, setting null included, call checkWritable first and
 * reads never do, so a subclass can refuse changes by throwing there. setBase repoints one wrapper
 * over another tuple.
 */
package com.melnodor.sb;

import com.melnodor.sb.Schema.Field;

import java.util.List;

/**
 * A tuple that holds no values of its own: each field is read from (and written to) a field of a
 * base tuple, which subclasses choose with {@link #baseField}.
 */
abstract class TupleWrapper extends Tuple {

    private static final long serialVersionUID = 1L;

    /**
     * Not final so setBase can repoint the wrapper; every access goes through it, so a null base
     * fails on first use.
     */
    private Tuple base;

    TupleWrapper(Schema schema, Tuple base) {
        super(schema, false);
        this.base = base;
    }

    public Tuple getBaseTuple() {
        return base;
    }

    /**
     * Takes effect from the next access; nothing is carried over from the old base.
     */
    void setBase(Tuple base) {
        this.base = base;
    }

    /**
     * @return the base tuple's field that the given field of this tuple stands for
     */
    abstract Field baseField(Field field);

    /** Called before every change; throws if this tuple may not be changed. */
    void checkWritable() {
    }

    @Override
    protected boolean isNullImpl(Field field) {
        // Values pass through unconverted, so baseField must return a base field of the same type
        // as the given one.
        return base.isNullImpl(baseField(field));
    }

    @Override
    protected void setNullImpl(Field field) {
        // checkWritable runs before base is touched, so a refused write leaves base unchanged.
        checkWritable();
        base.setNullImpl(baseField(field));
    }

    @Override
    protected boolean getBooleanImpl(Field field) throws TupleException {
        return base.getBooleanImpl(baseField(field));
    }

    @Override
    protected byte getBooleanAsByteImpl(Field field) throws TupleException {
        return base.getBooleanAsByteImpl(baseField(field));
    }

    @Override
    protected int getIntImpl(Field field) throws TupleException {
        return base.getIntImpl(baseField(field));
    }

    @Override
    protected long getLongImpl(Field field) throws TupleException {
        return base.getLongImpl(baseField(field));
    }

    @Override
    protected double getDoubleImpl(Field field) throws TupleException {
        return base.getDoubleImpl(baseField(field));
    }

    @Override
    protected String getStringImpl(Field field) throws TupleException {
        return base.getStringImpl(baseField(field));
    }

    @Override
    protected Timestamp getTimestampImpl(Field field) throws TupleException {
        return base.getTimestampImpl(baseField(field));
    }

    @Override
    protected long getTimestampAsLongImpl(Field field) throws TupleException {
        return base.getTimestampAsLongImpl(baseField(field));
    }

    @Override
    protected ByteArrayView getBlobBufferImpl(Field field) throws TupleException {
        return base.getBlobBufferImpl(baseField(field));
    }

    @Override
    protected Tuple getTupleImpl(Field field, int getFlags) throws TupleException {
        // getFlags is passed on untouched for base to interpret.
        return base.getTupleImpl(baseField(field), getFlags);
    }

    @Override
    protected List<?> getListImpl(Field field) throws TupleException {
        return base.getListImpl(baseField(field));
    }

    @Override
    protected Function getFunctionImpl(Field field) throws TupleException {
        return base.getFunctionImpl(baseField(field));
    }

    @Override
    protected Tuple getCaptureImpl(Field field) throws TupleException {
        return base.getCaptureImpl(baseField(field));
    }

    @Override
    protected void setBooleanImpl(Field field, boolean v) throws TupleException {
        checkWritable();
        base.setBooleanImpl(baseField(field), v);
    }

    @Override
    protected void setIntImpl(Field field, int v) throws TupleException {
        checkWritable();
        base.setIntImpl(baseField(field), v);
    }

    @Override
    protected void setLongImpl(Field field, long v) throws TupleException {
        checkWritable();
        base.setLongImpl(baseField(field), v);
    }

    @Override
    protected void setDoubleImpl(Field field, double v) throws TupleException {
        checkWritable();
        base.setDoubleImpl(baseField(field), v);
    }

    @Override
    protected void setStringImpl(Field field, CharSequence v) throws TupleException {
        checkWritable();
        base.setStringImpl(baseField(field), v);
    }

    @Override
    protected void setTimestampImpl(Field field, Timestamp v) throws TupleException {
        checkWritable();
        base.setTimestampImpl(baseField(field), v);
    }

    @Override
    protected void setTimestampImpl(Field field, long v) throws TupleException {
        checkWritable();
        // The long-encoded timestamp is forwarded as a long, with no Timestamp built here.
        base.setTimestampImpl(baseField(field), v);
    }

    @Override
    protected void setBlobBufferImpl(Field field, ByteArrayView v) throws TupleException {
        checkWritable();
        base.setBlobBufferImpl(baseField(field), v);
    }

    @Override
    protected void setTupleImpl(Field field, Tuple v) throws TupleException {
        checkWritable();
        base.setTupleImpl(baseField(field), v);
    }

    @Override
    protected void setListImpl(Field field, List<?> v) throws TupleException {
        checkWritable();
        base.setListImpl(baseField(field), v);
    }

    @Override
    protected void setFunctionImpl(Field field, Function v) throws TupleException {
        checkWritable();
        base.setFunctionImpl(baseField(field), v);
    }

    @Override
    protected void setCaptureImpl(Field field, Tuple v) throws TupleException {
        checkWritable();
        // Capture values go through the base's own capture setter, not its tuple setter.
        base.setCaptureImpl(baseField(field), v);
    }
}
