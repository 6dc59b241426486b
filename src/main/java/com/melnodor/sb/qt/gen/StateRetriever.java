package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CLValue;

/**
 * Interface for fetching the active tuple state for the various QT components.
 * It provides methods for fetching based on a object reference or unmanaged expressions
 * depending on what the implementation is designed for.
 */
public interface StateRetriever {
    /**
     * Fetches the state through the given object reference.
     */
    public CLValue getState(Expr objectRef, int index);
    public CLValue getState(int index);
    /**
     * Returns a plain expression, not a CLValue.
     */
    public Expr getUnmanagedState();
}
