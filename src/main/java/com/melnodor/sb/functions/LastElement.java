/*
 * Turns lastelement(list) into a BoundElementReference on the list, with the literal -1 passed as
 * the index, so the element lookup is done by that reference type.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.BoundElementReference;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.util.Location;

/**
 * lastelement(list)
 *
 */
public class LastElement extends CAnyListOp {

    public final static String NAME = "lastelement";
    
    @Override
    protected String getFunctionName(){
        return NAME;
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // One argument is expected; this check runs only when assertions are enabled.
        assert(args.length == 1): args;
        
        return new BoundElementReference(loc, args[0], CValue.literal(-1)); 
    }
}
