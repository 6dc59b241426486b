package com.melnodor.sb.expr.op;

/**
 * An operator bound to fixed argument types. Two bindings of one key are the same overload when
 * their typed ops match.
 */
public interface TypedOp {

    /**
     * @return true if other takes the same argument types as this
     */
    boolean matches(TypedOp other);
}
