package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

/**
 * lastindexof(haystack, needle) return the index of the last occurance of needle in haystack.
 *
 * lastindexof(haystack, needle, index) same as lastindexof(haystack, needle), but starts searching
 * at the given index value rather than at the end of string.
 */
public class LastIndexOf extends IndexOf {

    /**
     * Global name for LastIndexOf
     */
    public static final String NAME = "lastindexof";
    
    /**
     * Name of the String method used for the search
     */
    private static final String _LAST_INDEX_OF_METHOD_NAME = "lastIndexOf";   

    /**
     * lastindexof(haystack, needle)
     */
    public LastIndexOf(Location loc, AggregateExpr string, AggregateExpr strip) {
        super(loc,string,strip);
    }

    /**
     * lastindexof(haystack, needle, index)
     */
    public LastIndexOf(Location loc, AggregateExpr string, AggregateExpr strip, AggregateExpr startIdx) {
        super(loc,string,strip,startIdx);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected String getMethodName() {
        // IndexOf emits a call to the String method named here. The search direction comes
        // entirely from this name.
        return _LAST_INDEX_OF_METHOD_NAME;
    }

    @Override
    protected Expr getDefaultIndex(Expr haystackLen) {
        // With no explicit start index, the search starts at the haystack length.
        // String.lastIndexOf then searches the whole string. For example, "abcab" with needle "ab"
        // starts at 5 and gives 3.
        return haystackLen;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(java.util.List<AggregateExpr> children) throws ExprException {
        // Two children rebuild the default-start form, and three keep the explicit start index.
        // Any other count cannot be bound.
        if (children.size() == 2) {
            return new LastIndexOf(getLocation(), children.get(0), children.get(1));
        } else if (children.size() == 3) {
            return new LastIndexOf(getLocation(), children.get(0), children.get(1), children.get(2));
        } else {
            throw new RuntimeException("wrong number of children to bind.");
        }
    }

}
