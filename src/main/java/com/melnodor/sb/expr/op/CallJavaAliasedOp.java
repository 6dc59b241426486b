/*
 * Presents a fixed static Java method as a typed operator whose parameter types, result type and
 * purity are given up front. Each call with exactly those types is instantiated as a MethodCallOp
 * on that method.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;

/**
 * An operator that stands for a call of a given static Java method of the product with
 * arguments and result of given types; a function implements itself with it at code generation.
 * Unlike calljava it may call the product's own classes.
 */
public class CallJavaAliasedOp extends CTypedOp {

    private final Class<?> callee;
    private final String methodName;
    private final CType retType;
    private final COpTable.Purity purity;

    /**
     * @param loc where the function that calls the method is; errors of the call are reported
     *            at the call's own location
     * @param isPure whether the method is pure; otherwise its {@code PureFunction} annotation
     *            tells
     */
    public CallJavaAliasedOp(Location loc, Class<?> callee, String methodName, CompleteDataType[] argTypes,
            CompleteDataType retType, boolean isPure) {
        // The operator takes the method's name, and the given complete data types are converted to
        // expression types for matching.
        super(methodName, toCTypes(argTypes));
        this.callee = callee;
        this.methodName = methodName;
        this.retType = CUtil.toCType(retType);
        // False does not mean impure: AUTO leaves the decision to the method.
        this.purity = isPure ? COpTable.Purity.PURE : COpTable.Purity.AUTO;
    }

    private static CType[] toCTypes(CompleteDataType[] types) {
        CType[] ret = new CType[types.length];
        for (int i = 0; i < types.length; i++) {
            ret[i] = CUtil.toCType(types[i]);
        }
        return ret;
    }

    @Override
    public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // Each call builds a new MethodCallOp at the call's own location, reusing the stored
        // result type instead of resolving the method from the argument types.
        return new MethodCallOp(methodName, loc, callee, methodName, retType, purity, args);
    }
}
