/*
 * Represents a field access in one of three forms: a bare field name, a field of an object
 * expression, or a static field of a type. During refactoring a bare name can be bound to an
 * object, because the reference passed in becomes its object. The same node yields both rvalue and
 * lvalue. assign wraps it in a statement that writes a value to the field.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Represents a field in a class.
 */
public class FieldRef extends Expr implements IAssignable {
    private final String fieldName;
    /**
     * Not final because refactoring may fill it in for a bare field name.
     */
    private Expr expr;
    private Type staticallyContainingType;

    public FieldRef(final String field) {
        this((Expr) null, field);
    }

    public FieldRef(final Type type, final String field) {
        this.staticallyContainingType = type;
        this.fieldName = field;
    }

    public FieldRef(final Expr expr, final String field) {
        this.expr = expr;
        this.fieldName = field;
    }

    public Expr getObject() {
        return this.expr;
    }

    public String getName() {
        return this.fieldName;
    }

    @Override
    protected void refactorStatement(final RefactorContext context, final Type type, final Expr reference,
            final boolean isStatic) {

        // A bare name adopts the reference as its object, e.g. x becomes ref.x; an existing object
        // is refactored in turn instead.
        if (this.expr == null && reference != null) {
            this.expr = reference;
        }else if (this.expr != null) {
            this.expr.doRefactorStatement(context, type, reference, isStatic);
        }

    }

    @Override
    public Stmt assign(final Expr value) {
        final Expr vcpy = value;
        // The returned statement shares this FieldRef, so refactoring it can set this.expr and
        // change what the field itself emits later.
        return new Stmt() {

            @Override
            public void refactorStatement(final RefactorContext context, final Type type,
                    final Expr reference, final boolean isStatic) {
                if (FieldRef.this.expr == null && reference != null) {
                    FieldRef.this.expr = reference;
                } else  if (FieldRef.this.expr != null && !FieldRef.this.expr.isRefactored()) {
                    FieldRef.this.expr.doRefactorStatement(context, type, reference, isStatic);
                }
                if (!value.isRefactored()) {
                    value.doRefactorStatement(context, type, reference, isStatic);
                }
            }

            @Override
            public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
                    throws CompileException {
                return new Java.ExpressionStatement(
                        new Java.Assignment(this.getLocation(),
                                FieldRef.this.createLValue(opCtxt), "=",
                                vcpy.createRValue(opCtxt)));
            }
        };
    }

    @Override
    public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
        // Janino lvalues are also rvalues, so reading the field emits the same node as writing it.
        return this.createLValue(opCtxt);
    }

    @Override
    public Java.Lvalue createLValue(final OptimizationContext opCtxt) throws CompileException {
        final Java.Rvalue rvalue;
        // With neither an object nor a type, the name is left ambiguous for the compiler to
        // resolve as a local, a field or another name.
        if (this.expr == null && this.staticallyContainingType == null) {
            rvalue = new Java.AmbiguousName(this.getLocation(),
                    new String[] { this.fieldName });
        } else {
            // A set static type takes precedence over an object, so a static FieldRef that later
            // adopts a reference is still emitted as Type.field.
            if (this.staticallyContainingType == null) {
                rvalue = new Java.FieldAccessExpression(this.getLocation(),
                        this.expr.createRValue(opCtxt), this.fieldName);
            } else {
                rvalue = new Java.FieldAccessExpression(this.getLocation(),
                        this.staticallyContainingType.getFullyQualifiedTypeName(opCtxt),
                        this.fieldName);
            }
        }
        return (Java.Lvalue) rvalue;
    }

    /* Convenience method */
    @Override
    public Op.ArrayRef arrayElement(final Expr index) {
        return new Op.ArrayRef(this, index);
    }
}
