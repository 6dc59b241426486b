/*
 * Integer attribute that parses its XML text through the shared Attr helper, after the empty and
 * module parameter checks.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

/**
 * An integer attribute, written in decimal. Empty text reads as the default.
 */
public class AttrInt extends Attr<Integer> {

    public AttrInt(Desc<Integer> desc, LocatedItem location) {
        super(desc, null, location);
    }

    @Override
    public <Ex extends Exception> void visit(IrVisitor<Ex> visitor) throws Ex {
        visitor.acceptAttrInt(this);
    }

    /**
     * @throws NumberFormatException if the text is not a decimal integer
     */
    @Override
    public void setFromString(LocatedString strValue) {
        // The text is trimmed before Integer.valueOf, so " 42 " gives 42 and "+7" gives 7. "4.2",
        // or a number outside the int range, throws.
        setFromString(strValue, Integer::valueOf);
    }
}
