/*
 * Boolean attribute that parses its XML text through the shared Attr helper, after the empty and
 * module parameter checks.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

/**
 * A boolean attribute, written as "true" or "false". Empty text reads as the default.
 */
public class AttrBool extends Attr<Boolean> {

    public AttrBool(Desc<Boolean> desc, LocatedItem location) {
        super(desc, null, location);
    }

    @Override
    public <Ex extends Exception> void visit(IrVisitor<Ex> visitor) throws Ex {
        visitor.acceptAttrBool(this);
    }

    @Override
    public void setFromString(LocatedString strValue) {
        // Boolean.valueOf never throws: only "true", in any letter case, gives true, so "yes" or
        // "1" silently become false.
        setFromString(strValue, Boolean::valueOf);
    }
}
