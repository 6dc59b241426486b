/*
 * A statement that only carries comment text and emits an empty Janino statement at its location,
 * so it takes a statement position without generating code. EMPTY_COMMENT is a shared instance
 * without text.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import org.codehaus.janino.Java;

public class Comment extends Stmt {

    public static final Comment EMPTY_COMMENT = new Comment();
    
    private Comment() { /* don't instantiate */}

    public Comment(String c) {
        addComment(c);
    }
    
    @Override
    public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {/* do not refactor */}

    @Override
    public String toString() {
        return "EMPTY_STATEMENT";
    }
    
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) {
        // For now we do nothing with the comment
        return new Java.EmptyStatement(getLocation());
    }
}
