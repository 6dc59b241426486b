/*
 * Gives every box a required identifier name, stored as an XML attribute, by passing this
 * descriptor to NamedIrObj.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

/**
 * A named component of an application diagram: a stream, an operator, a module reference or an
 * extension point.
 */
public abstract class BoxIr extends NamedIrObj {
    private static final Desc<String> NAME = new Desc<String>("name").identifier().xmlAttr().required();

    protected BoxIr(LocatedItem location) {
        super(location, NAME);
    }
}
