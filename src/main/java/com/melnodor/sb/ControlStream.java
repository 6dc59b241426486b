/*
 * Defines the five-field schema of control-stream events and builds event tuples from it. newTuple
 * fills the fields by position, so the order of SCHEMA's fields and the indexes used in newTuple
 * must change together.
 */
package com.melnodor.sb;

/**
 * The control stream of the system container, on which the subsystems report events (a container
 * starting or stopping, ...). Each event is one tuple of {@link #SCHEMA}.
 */
public final class ControlStream {

    /** The subsystems that report on the control stream. */
    public enum Subsystems {
        CONTAINER,
        CLUSTER,
        SERVER
    }

    /** subsystem, code, object (the name of what the event is about), message, detail. */
    public static final Schema SCHEMA = new Schema("ControlStream", new Schema.Field[] {
        new Schema.Field("subsystem", CompleteDataType.forString()),
        new Schema.Field("code", CompleteDataType.forInt()),
        new Schema.Field("object", CompleteDataType.forString()),
        new Schema.Field("message", CompleteDataType.forString()),
        new Schema.Field("detail", CompleteDataType.forString()),
    });

    private ControlStream() {
    }

    /**
     * @return a control-stream tuple for the given event; null texts give null fields
     */
    public static Tuple newTuple(Subsystems subsystem, int code, String object, String message, String detail) throws TupleException {
        Tuple t = SCHEMA.createTuple();
        // The subsystem is stored as its enum constant's name, e.g. "CLUSTER"; a null subsystem
        // throws NullPointerException here.
        t.setString(0, subsystem.name());
        t.setInt(1, code);
        t.setString(2, object);
        t.setString(3, message);
        t.setString(4, detail);
        return t;
    }
}
