/*
 * Base for operators identified by one fixed function name, which is both what getFunctionName
 * reports and the operator's string form.
 */
package com.melnodor.sb.expr.op;

/**
 * An operator known by a fixed function name, which scores and instantiates its calls itself.
 */
public abstract class CFunctionOp extends COp {

    private final String functionName;

    public CFunctionOp(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    @Override
    public String toString() {
        return functionName;
    }
}
