/*
 * Left-only variant of Trim: it supplies the name ltrim and reports trimming on the left but not
 * on the right, so the trimming itself is done by Trim. The one-argument and two-argument forms
 * pass straight through to Trim's matching constructors.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

/**
 * ltrim(string)
 * ltrim(string, string)
 * Remove leading [whitespace] from string.
 */
public class LTrim extends Trim {
    public static final String NAME = "ltrim";


    /**
     * ltrim(String)
     * Remove leading whitespace from String.
     */
    public LTrim(Location loc, AggregateExpr string) {
        super(loc, string);
    }

    /**
     * ltrim(String, String)
     * Remove leading [whitespace] from String.
     */
    public LTrim(Location loc, AggregateExpr string, AggregateExpr strip) {
        super(loc, string, strip);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected boolean isTrimLeft() { return true; }

    @Override
    protected boolean isTrimRight() { return false; }
    
    /**
     * The copy is rebuilt with the constructor that matches the child count, one child for
     * ltrim(string) and two for ltrim(string, strip). Any other count throws a RuntimeException.
     */
    @Override
    public Trim copyWithDifferentChildren(java.util.List<AggregateExpr> children) throws ExprException {
        if (children.size() == 1) {
            return new LTrim(getLocation(), children.get(0));
        } else if (children.size() == 2) {
            return new LTrim(getLocation(), children.get(0), children.get(1));
        } else {
            throw new RuntimeException("Wrong number of args to bind TrimFunction");
        }
    }
}
