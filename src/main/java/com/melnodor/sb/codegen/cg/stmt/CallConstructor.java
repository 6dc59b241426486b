/*
 * Models an explicit constructor call statement, this(...) or super(...). It stores the argument
 * expressions and converts them to Janino rvalues when the statement is emitted; the two final
 * subclasses differ only in the Janino invocation type they build.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public abstract class CallConstructor extends Stmt {

    private final Expr[] args;

    CallConstructor(Expr[] args) {
        this.args = args;
    }

    /**
     * Does nothing, so the call is never rewritten against a sub-method's owner.
     */
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        // not needed.
    }

     @Override
    public abstract Java.ConstructorInvocation createBlockStatement(OptimizationContext opCtxt)
            throws CompileException ;

    protected Expr[] getArgs() {
        return args;
    }

    public static final class CallThis extends CallConstructor {

        public CallThis(Expr... args) {
            super(args);
        }

        @Override
        public Java.ConstructorInvocation createBlockStatement(OptimizationContext opCtxt) throws CompileException {
            return new Java.AlternateConstructorInvocation(getLocation(), JaninoUtil.convertToRvalues(getArgs(), opCtxt));
        }
    }

    public static final class CallSuper extends CallConstructor {

        public CallSuper(Expr... args) {
            super(args);
        }

        @Override
        public Java.ConstructorInvocation createBlockStatement(OptimizationContext opCtxt) throws CompileException {
            // The null qualification yields a plain super(...) call rather than a qualified
            // outer.super(...).
            return new Java.SuperConstructorInvocation(getLocation(), null, JaninoUtil.convertToRvalues(getArgs(), opCtxt));
        }
    }
}
