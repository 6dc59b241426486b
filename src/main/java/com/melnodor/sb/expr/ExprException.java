/*
 * A TypecheckException raised while an expression is parsed, bound, typechecked or folded, located
 * at the failing part; every constructor passes its location, message and cause straight to the
 * parent class.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;

/**
 * An error in an expression, found while it is parsed, bound, typechecked or folded. It carries
 * the location of the offending part of the expression.
 */
public class ExprException extends TypecheckException {

    private static final long serialVersionUID = 1L;

    public ExprException(LocatedItem where, String message) {
        super(where, message);
    }

    public ExprException(LocatedItem where, String message, Throwable cause) {
        super(where, message, cause);
    }

    /** Wraps another error; its message becomes this one's. */
    public ExprException(LocatedItem where, Throwable cause) {
        super(where, cause);
    }

    /** Message first: the parser's form. */
    public ExprException(String message, LocatedItem where) {
        super(where, message);
    }
}
