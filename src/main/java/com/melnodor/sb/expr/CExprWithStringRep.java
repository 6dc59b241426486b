/*
 * Wraps a bound expression so that it behaves the same but prints as the given text, and takes its
 * location from that text.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * An expression that prints as the text the user wrote for it.
 */
public class CExprWithStringRep extends WrappedCExpr {

    private final LocatedString text;

    public CExprWithStringRep(AggregateExpr expr, LocatedString text) {
        super(text, expr);
        this.text = text;
    }

    @Override
    protected String getStringRepImpl() {
        return text.getString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
        // The same text is carried over unchanged to the copy that has the new child.
        return new CExprWithStringRep(children.get(0), text);
    }
}
