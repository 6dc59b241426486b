package com.melnodor.sb.expr;

/**
 * A function value whose calls can be replaced by an expression over the arguments (as a named
 * schema's constructor is replaced by the tuple it builds).
 */
public interface Inlineable {

    /**
     * The expression a call with the arguments stands for.
     * @param argc the number of arguments of the call
     */
    CExpr inline(int argc, AggregateExpr... args);
}
