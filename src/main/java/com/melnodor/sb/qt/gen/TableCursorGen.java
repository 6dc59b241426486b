package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;

/**
 * A generated cursor must be created with newInstance and passed to callSetupMethod before it is
 * used. uniqueString decides whether queries share an instance.
 */
public interface TableCursorGen {
    /** Creates an instance of the cursor class implementation.
     */
    Expr newInstance(IStmtContainer cursorCacheBlock);
    
    Type getReturnType();
    
    /** Calls a method that makes the cursor valid after creation
     * and also defines/retrieves runtime fields of the table, nodes, or indexes as needed.
     */
    void callSetupMethod(final GenerationContext genCtxt, final Expr cursorExpr);
    
    /** Create a string that provides enough info to create an instance so that a query could use 
     *  exactly one instance if it needs it in multiple places, but a different one if any fields of the instance is different
     */
    String uniqueString();
    
    
}
