/*
 * String attribute whose stored value is always kept as a LocatedString by normalize, so the cast
 * in getLocated holds. A module parameter is stored as the value itself.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

/**
 * A string attribute. Its located value is always a {@link LocatedString}; a module parameter
 * reference reads as its own text.
 */
public class AttrString extends Attr<String> {

    public AttrString(Desc<String> desc, LocatedItem location) {
        super(desc, null, location);
    }

    @Override
    public <Ex extends Exception> void visit(IrVisitor<Ex> visitor) throws Ex {
        visitor.acceptAttrString(this);
    }

    /**
     * Wraps the text directly as a LocatedString located at this attribute, so normalize has
     * nothing to convert.
     */
    @Override
    public void set(String newValue) {
        set((Loc<String>) LocatedString.wrap(newValue, this));
    }

    /** Sets the value to the text of a parsed node. */
    public void set(antlr.collections.AST node) {
        set(node.getText());
    }

    @Override
    public LocatedString getLocated() {
        return (LocatedString) super.getLocated();
    }

    @Override
    protected Loc<String> normalize(Loc<String> v) {
        if (v == null || v instanceof LocatedString) {
            return v;
        }
        // A plain Loc is rewrapped with its own location, so the value keeps where it came from.
        return LocatedString.wrap(v.getValue(), v);
    }

    @Override
    protected Loc<String> moduleParamValue(LocatedString param) {
        // Returning the parameter stores it as the value, so get() returns its text, such as
        // "${p}", and isEmpty stays false.
        return param;
    }

    @Override
    public void setFromString(LocatedString strValue) {
        // Unlike the numeric attributes, the text is neither trimmed nor replaced by the default
        // when empty. Empty text is stored as given and then reads as empty.
        if (isModuleParamText(strValue)) {
            setModuleParam(strValue.toString());
        } else {
            set((Loc<String>) strValue);
        }
    }
}
