/*
 * Builds a generated call to Msg.format with a fixed template string and an Object array of
 * argument expressions, and the call is typed as String. Refactoring is passed down to each
 * argument that has not been refactored yet. createRValue later turns the template into a string
 * literal and the arguments into an array initializer.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.util.Msg;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class FormatExpr extends Expr {
    /**
     * Holds the template after CG.quote has been applied, so it is used directly as the text of a
     * string literal.
     */
    private final String template;
    private final Expr[] exprs;

    /** @param template contains {n} place holders. Each n must be < exprs.length.
     *  @param exprs if any of these contain free var refs, then those are handled. */
    public FormatExpr(String template, Expr... exprs) {
        super(String.class);
        this.template = CG.quote(template);
        this.exprs = exprs;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        // Arguments already marked refactored are skipped, so this walk rewrites each one at most
        // once.
        for (Expr expr : this.exprs) {
            if (!expr.isRefactored()) {
                expr.doRefactorStatement(context, type, ins, isStatic);
            }
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {                        
        // For template "{0} of {1}" and two arguments a and b, the result is Msg.format("{0} of
        // {1}", new Object[]{a, b}); the argument values pass through wrapPrimitives before they
        // enter the Object array.
        Java.Rvalue[] args = new Java.Rvalue[]{
            new Java.StringLiteral(getLocation(), this.template),
            JaninoUtil.convertToInitializedArray(getLocation(),
                                                 opCtxt,
                                                 Type.OBJECT_ARRAY, 
                                                 JaninoUtil.wrapPrimitives(JaninoUtil.convertToRvalues(this.exprs, opCtxt), opCtxt))
        };
        return new Java.MethodInvocation(getLocation(), 
                                         new Java.AmbiguousName(getLocation(), 
                                                                                Type.forClass(Msg.class)
                                                                                .getComponents(opCtxt)),
                                         "format", 
                                         args);
    }
}
