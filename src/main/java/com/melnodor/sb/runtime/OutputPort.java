/*
 * Models the output side of a box. Constructing a port with a non-null stream registers the port
 * as that stream's source, while a null stream attaches nothing.
 */
package com.melnodor.sb.runtime;

/**
 * An output port of a box. Creating it makes it the source of its stream.
 */
public class OutputPort extends Port {

    public OutputPort(Box box, int index, Stream stream) {
        this(box, index, stream, null);
    }

    public OutputPort(Box box, int index, Stream stream, String name) {
        super(box, index, stream, name);
        if (stream != null) {
            stream.attachSource(this);
        }
    }
}
