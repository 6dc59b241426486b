/*
 * Describes one connection point of a box as three attributes: a name from NamedIrObj, a port
 * number and a stream name. Concrete ports differ by element name and add attributes in their own
 * getChildren.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A port of a box: its 1-based number, the stream connected to it and an optional name.
 */
public abstract class BasePortIr extends NamedIrObj {
    private static final Desc<Integer> PORT = new Desc<Integer>("port").xmlAttr();
    /**
     * The port number is not marked required; the stream name must be an identifier.
     */
    private static final Desc<String> STREAM = new Desc<String>("stream").identifier().xmlAttr();

    private final AttrInt port1Based;
    private final AttrString stream;

    protected BasePortIr(LocatedItem location) {
        // Uses the one-argument NamedIrObj constructor, unlike BoxIr, which passes a required name
        // descriptor.
        super(location);
        port1Based = new AttrInt(PORT, location);
        stream = new AttrString(STREAM, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), port1Based, stream);
    }

    /**
     * @return the 1-based port number
     */
    public AttrInt port1Based() {
        return port1Based;
    }

    /**
     * @return the name of the stream connected to this port
     */
    public AttrString stream() {
        return stream;
    }

    @Override
    public String toString() {
        // Joins the text forms of the two attributes with a colon.
        return port1Based + ":" + stream;
    }
}
