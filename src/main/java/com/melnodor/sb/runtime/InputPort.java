/*
 * An input port that registers itself as a target of its stream when created. It owns a tuple
 * handle through which the box's expressions read the arriving tuple.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;

/**
 * An input port of a box. Creating it makes it a target of its stream. Expressions of the box
 * read the tuple arriving on the port through the handle of the port.
 */
public class InputPort extends Port implements TupleItem {
    private final TupleHandle handle;

    public InputPort(Box box, int index, Stream stream) {
        this(box, index, stream, null);
    }

    public InputPort(Box box, int index, Stream stream, String name) {
        super(box, index, stream, name);
        // The handle is named from the box and port index: box f, port 0 gives f_input0. Without a
        // box the name starts with _input.
        this.handle = new TupleHandle((box == null ? "" : box.getName()) + "_input" + index);
        if (stream != null) {
            stream.addTarget(this);
        }
    }

    @Override
    public TupleHandle getTupleHandle() {
        return handle;
    }
}
