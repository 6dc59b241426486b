/*
 * Models a throw statement around one expression and emits it as a Janino throw. The constructors
 * build that expression as a new instance of the given class, passing either a literal message, a
 * MessageFormat.format call, or arbitrary constructor arguments.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.text.MessageFormat;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public final class Throw extends Stmt {
    private final Expr expr ;
    
    public Throw(Class<?> clazz, String msg) {
        this(clazz, CG.literal(msg)) ;
    }
    public Throw(Class<?> clazz, String format, Expr... exprs) {
        // Generates code that calls MessageFormat.format at run time with the format literal and
        // an Object array of the given expressions; for example, "bad {0}" with one expression
        // fills {0} from that expression.
        this(clazz, new StaticMethodCall(MessageFormat.class, "format", CG.literal(format), new NewArray(Object[].class, exprs))) ;
    }
    public Throw(Class<?> clazz, Expr... exprs) {
        this(new New(clazz, exprs)) ;
    }
    public Throw(Expr expr) {
        this.expr = expr ;
    }
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        if (!expr.isRefactored()) {
            expr.doRefactorStatement(context, type, ins, isStatic);
        }
    }
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException { 
        return new Java.ThrowStatement(getLocation(), expr.createRValue(opCtxt)) ;
    }
}
