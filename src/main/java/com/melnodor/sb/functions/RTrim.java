/*
 * Specialises Trim for rtrim: the two flags select trimming on the right side only. The optional
 * second argument is handed to Trim as the characters to strip.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

public class RTrim extends Trim
{
    public static final String NAME = "rtrim"; //$NON-NLS-1$

    public RTrim(Location loc, AggregateExpr string)
    {
        super(loc, string);
    }

    public RTrim(Location loc, AggregateExpr string, AggregateExpr whitespace)
    {
        super(loc, string, whitespace);
    }

    @Override
    public String getFunctionName()
    {
        return NAME;
    }

    @Override
    protected boolean isTrimLeft()
    {
        return false;
    }

    @Override
    protected boolean isTrimRight()
    {
        return true;
    }

    @Override
    public Trim copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
    {
        // One child rebuilds the default form and two children the form with explicit whitespace;
        // any other count throws a RuntimeException.
        if (children.size() == 1)
            return new RTrim(getLocation(), children.get(0));
        if (children.size() == 2)
            return new RTrim(getLocation(), children.get(0), children.get(1));
        throw new RuntimeException("Wrong number of args to bind rtrim"); //$NON-NLS-1$
    }
}
