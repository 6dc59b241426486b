/*
 * Builds code-generation expressions that read parts of an error argument at runtime, without
 * evaluating anything here. Each plain getter emits a no-argument call of the same name on the
 * errorArg expression. Each Bytes variant wraps that getter's result in getBytes, except the
 * tuple, which goes through EvalUtil.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.runtime.EvalUtil;

/**
 * Code generation utility class.
 */
public class EvalExceptionGen {
    public static Expr getDescription(Expr errorArg) {
        return errorArg.call("getDescription");
    }

    public static Expr getDescriptionBytes(Expr errorArg) {
        return getBytes(getDescription(errorArg));
    }

    public static Expr getOperatorPath(Expr errorArg) {
        return errorArg.call("getOperatorPath");
    }

    public static Expr getOperatorPathBytes(Expr errorArg) {
        return getBytes(getOperatorPath(errorArg));
    }

    /**
     * The tuple string is not passed through getBytes. It is handed to the static
     * EvalUtil.stringToByteArrayView, so the runtime result is whatever that helper returns.
     */
    public static Expr getTupleByteArrayView(Expr errorArg) {
        return new StaticMethodCall(EvalUtil.class, "stringToByteArrayView", errorArg.call("getTupleString"));
    }

    /**
     * Shared by every Bytes variant. It emits a no-argument getBytes call on whatever expression
     * it is given.
     */
    public static Expr getBytes(Expr string) {
        return string.call("getBytes");
    }

    public static Expr getNodeName(Expr errorArg) {
        return errorArg.call("getNodeName");
    }

    public static Expr getInputPort(Expr errorArg) {
        return errorArg.call("getInputPort");
    }

    public static Expr getType(Expr errorArg) {
        return errorArg.call("getType");
    }

    public static Expr getTypeBytes(Expr errorArg) {
        return getBytes(getType(errorArg));
    }

    public static Expr getAction(Expr errorArg) {
        return errorArg.call("getAction");
    }

    public static Expr getActionBytes(Expr errorArg) {
        return getBytes(getAction(errorArg));
    }

    public static Expr getNodeNameBytes(Expr errorArg) {
        return getBytes(getNodeName(errorArg));
    }
}
