/*
 * Represents array creation in generated code, either with a given length or with an initializer
 * list of element expressions. The constructor sets exactly one of exprs and length, and
 * createRValue picks the matching Janino node.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import java.util.Collection;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class NewArray extends Expr {
    
    private final Expr[] exprs;
    private final Expr length;
    
    public NewArray(Type arrayType, Expr[] exprs) {
        super(arrayType);
        this.exprs = exprs;
        this.length = null;
    }

    /**
     * Here the class is the component type, unlike the constructor taking a Class and an array,
     * where the class is the array type itself.
     */
    public NewArray(Class<?> componentType, Expr lengthExpr) {
        this(Type.forClass(componentType),lengthExpr);
    }

    
    public NewArray(Class<?> arrayType, Expr[] exprs) {
        this(Type.forClass(arrayType), exprs);
        assert arrayType.isArray();
    }

    public NewArray(Class<?> arrayType, Collection<Expr> exprs) {
        this(Type.forClass(arrayType), exprs.toArray(new Expr[exprs.size()]));
    }

    public NewArray(Type componentType, Expr lengthExpr) {
        super(componentType.array());
        this.exprs = null;
        this.length = lengthExpr;
    }
    
    @Override
    public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        if (this.exprs != null) {
            for (Expr e : this.exprs) {
                // Each element and the length are refactored through Op.refactor rather than by
                // calling doRefactorStatement directly.
                Op.refactor(e, context, type, ins, isStatic);
            }
        }
        if (this.length != null) {
            Op.refactor(this.length, context, type, ins, isStatic);
        }
    }
    
    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // Strips array levels to find the base type and counts them; for int[][] the base is int
        // and the count is 2.
        Type base = getType();
        int bracketsCount = 0;
        while (base.isArray()) {
            base = base.arrayBaseType();
            bracketsCount++;
        } 
        if (this.exprs == null) {
            // Only the first dimension gets a length and the rest stay empty, so int[][] with
            // length n becomes new int[n][].
            return new Java.NewArray(getLocation(), 
                                     JaninoUtil.convertType(base, opCtxt),                                 
                                     new Java.Rvalue[]{this.length.createRValue(opCtxt)},
                                     bracketsCount - 1);
        }
        // Initializer lists support one dimension only.
        assert bracketsCount == 1 : bracketsCount;
        return JaninoUtil.convertToInitializedArray(getLocation(),
                                                    opCtxt,
                                                    base.array(), 
                                                    JaninoUtil.convertToRvalues(this.exprs, opCtxt));
    }
}
