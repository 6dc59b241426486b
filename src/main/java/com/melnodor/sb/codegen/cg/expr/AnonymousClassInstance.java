/*
 * Builds a new Super(args) { ... } expression. The superclass type and constructor arguments are
 * fixed at construction, class members are appended through add, and createRValue converts
 * everything into a Janino anonymous class instance. Refactoring reaches only the constructor
 * arguments, not the added members.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.Type;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Represents an instantiation of an anonymous class.
 */
public final class AnonymousClassInstance extends Expr {

    private final Type superclass;
    /**
     * Members are kept in the order added, which is the order they reach the generated
     * declaration.
     */
    private final List <IClassPart> elements = new ArrayList <> (4);
    private final Expr [] ctorArguments;

    public AnonymousClassInstance(final Class<?> superclass,
            final Expr... ctorArguments) {
        this(Type.forClass(superclass), ctorArguments);
    }

    private AnonymousClassInstance(final Type superclass,
            final Expr... ctorArguments) {
        this.superclass = superclass;
        this.ctorArguments = ctorArguments;
    }

    @Override
    protected void refactorStatement(final RefactorContext context, final Type type, final Expr ins,
            final boolean isStatic) {
        // ctorArguments is null when a caller passes an explicit null array, so it is checked
        // before iterating.
        if (this.ctorArguments != null) {
            for (final Expr expr : this.ctorArguments) {
                if (!expr.isRefactored()) {
                    expr.doRefactorStatement(context, type, ins, isStatic);
                }
            }
        }
    }

    @Override
    public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
        final Java.AnonymousClassDeclaration anonymousClassDeclaration =
                new Java.AnonymousClassDeclaration(this.getLocation(),
                        JaninoUtil.convertType(this.superclass, opCtxt));
        // Each part adds itself to the declaration, so the class body is assembled by the parts
        // rather than here.
        for (final IClassPart cp : this.elements) {
            cp.addToDeclaration(anonymousClassDeclaration, opCtxt);
        }
        // The cast selects the constructor overload that takes an Rvalue qualifier; null means the
        // creation has no outer.new style qualifier.
        return new Java.NewAnonymousClassInstance(this.getLocation(), (Java.Rvalue) null,
                anonymousClassDeclaration,
                JaninoUtil.convertToRvalues(this.ctorArguments, opCtxt));
    }

    /**
     * Adds an element to the anonymous class declaration. May be a
     * constructor, method, field, initializer block, etc.
     *
     * @param part
     *            the element to add, see {@link IClassPart}
     */
    public void add(final IClassPart part) {
        // Both checks are asserts, so with assertions disabled a null or duplicate part is still
        // stored.
        assert part != null : this;
        assert !this.elements.contains(part) : this + ":" + part;
        this.elements.add(part);
    }
}
