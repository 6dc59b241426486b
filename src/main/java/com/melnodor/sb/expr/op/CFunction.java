/*
 * Base for expressions printed as a named function call over their children, where the name from
 * getFunctionName drives the string form, equality and hash.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

public abstract class CFunction extends CExpr {

    public CFunction(Location loc, CType type, AggregateExpr... children) {
        super(loc, type, children);
    }

    @Override
    protected String getStringRepImpl() {
        return createFunctionStringRep(getFunctionName(), getChildrenArray());
    }
    
    public abstract String getFunctionName();
    
    @Override
    public boolean exprEquals(TypedExpr o) {
        if(o instanceof CFunction) {
            CFunction that = (CFunction)o;
            // Names are compared before the children, so calls of different functions differ even
            // with equal children.
            return Util.equals(this.getFunctionName(), that.getFunctionName()) && super.exprEquals(o);
        }
        return false;
    }
    
    private int hashVal = 0;
    private boolean computed = false;
    @Override
    public int exprHashCode() {
        // Computed once and cached; the name's hash is XORed into the children hash.
        if(computed) return hashVal;
        
        computed=true;
        hashVal= super.exprHashCode()^getFunctionName().hashCode();
        return hashVal;
    }

}
