/*
 * Specializes the name/value map for expressions: names are stored as keys and expressions as
 * values, and a bare identifier supplies its own name.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

/**
 * Named expressions, written as <code>base.i</code> for the expressions and
 * <code>base-name.i</code> for their names. An expression that is a plain identifier may omit its
 * name: it names itself.
 */
public class NamedValueExprArrayIr extends NamedValueMapIr {
    private final String baseName;

    public NamedValueExprArrayIr(String baseName, LocatedItem location) {
        // With base expr, keys are read as expr-name.i and values as expr.i, and the map is called
        // expr in messages.
        super(baseName, baseName + "-name", baseName, location);
        this.baseName = baseName;
    }

    @Override
    public LocatedString defaultKey(LocatedString value) {
        // The value price gives the key price; a + b is not an identifier, so it gets null, which
        // marks the pair as incomplete.
        return Util.isValidIdentifier(LocatedString.unwrap(value)) ? value : null;
    }

    @Override
    protected IrObj newEmptyCopy(LocatedItem location) {
        // Overridden so that copies stay this subclass and keep its defaultKey rule.
        return new NamedValueExprArrayIr(baseName, location);
    }
}
