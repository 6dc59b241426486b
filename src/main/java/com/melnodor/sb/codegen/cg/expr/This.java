/*
 * Represents a this reference in generated code, either plain or qualified by a type. Refactoring
 * records the instance expression and the type that the reference is redirected to. createRValue
 * then chooses between that instance, an outer-instance field on it, or a this reference.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public final class This extends Expr {
    private final Type localType;
    /**
     * Both stay null until refactorStatement runs, and createRValue reads them to decide what to
     * emit.
     */
    private Expr redirectedIns = null;
    private Type redirectedType = null;
    
    public This() {
        super();
        this.localType = null;
    }
    
    public This(Class<?> clazz) {
        this(Type.forClass(clazz));
    }
    
    public This(Type type) {
        super(type);
        assert type != null;
        this.localType = type;
    }
    
    
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        this.redirectedIns = ins;
        this.redirectedType = type;
    }
    
    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        if (this.localType == null) {
            if (this.redirectedIns != null) {
                return this.redirectedIns.createRValue(opCtxt);
            } else {
                return new Java.ThisReference(getLocation());
            }
        }
        if (this.redirectedIns == null) {
            return new Java.QualifiedThisReference(getLocation(), JaninoUtil.convertType(this.localType, opCtxt));
        }
        if (this.localType.equals(this.redirectedType)) {
            return this.redirectedIns.createRValue(opCtxt);
        }
        // When the string form of the redirected type begins with that of the local type, the
        // outer instance is reached through the field named by RefactorContext.getOuterVarName on
        // the redirected instance.
        if (this.redirectedType.toString().startsWith(this.localType.toString())) {
            return new FieldRef(this.redirectedIns, RefactorContext.getOuterVarName()).createRValue(opCtxt);
        }
        return new Java.QualifiedThisReference(getLocation(), JaninoUtil.convertType(this.localType, opCtxt));
    }
    
    @Override
    public Type getType() {
        // An explicit type takes precedence, and the no-argument form falls back to the base type.
        return this.localType != null ? this.localType : super.getType();
    }
    
}
