/*
 * Signals a refactoring failure and keeps the statement at fault when one is known, such as the
 * break or continue that handleTermination finds no enclosing statement for.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

/**
 * RefactorException is for exceptions during the refactor phase of code generation.
 *
 */
public class RefactorException extends StreamBaseRuntimeException {
    private static final long serialVersionUID = 8010966056745868858L;
    private final Stmt stmt;

    public RefactorException(String message, Stmt st)
    {
        super(message);
        this.stmt = st;
    }
    
    public RefactorException(String msg, Exception e)
    {
        super(msg, e);
        // Wrapping a cause records no statement, so getStmt returns null.
        this.stmt = null;
    }
    
    public Stmt getStmt()
    {
        return stmt;
    }
}
