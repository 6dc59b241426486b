/*
 * Represents a numbered port of a box, holding the box, the index, the attached stream and an
 * optional name, all fixed at construction. The port's name and schema are read through the
 * stream, so a port with a null stream has no schema and, without a name of its own, no name.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;

/**
 * A numbered port of a box, attached to a stream.
 */
public abstract class Port {
    private final Box box;
    private final int index;
    private final Stream stream;
    private final String name;

    /**
     * @param box the box of the port
     * @param index the number of the port, from 0
     * @param stream the stream on the port; may be null
     * @param name the name of the port, or null to use the name of the stream
     */
    protected Port(Box box, int index, Stream stream, String name) {
        this.box = box;
        this.index = index;
        this.stream = stream;
        this.name = name;
    }

    public Box getBox() {
        return box;
    }

    public int getIndex() {
        return index;
    }

    /**
     * @return the stream attached to this port, or null
     */
    public Stream getStream() {
        return stream;
    }

    /**
     * @return the name of the port: the name given to it, else the name of its stream
     */
    public String getName() {
        if (name != null) {
            return name;
        }
        // A given name always wins over the stream's; with neither, the result is null.
        return stream == null ? null : stream.getName();
    }

    /**
     * @return the schema of the stream on this port, or null
     */
    public Schema getSchema() {
        return stream == null ? null : stream.getSchema();
    }

    @Override
    public String toString() {
        // Prints the class name, the box name and the index, for example OutputPort[b:0]; a port
        // without a box prints null in place of the name.
        return getClass().getSimpleName() + "[" + (box == null ? null : box.getName()) + ":" + index + "]";
    }
}
