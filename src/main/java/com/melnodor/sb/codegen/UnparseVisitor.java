/*
 * Writes a Janino syntax tree back out as Java source through Janino's Unparser, but sends each
 * import, type declaration, block statement and package atom through a public visit method first,
 * so a subclass can override one kind of node and add text before or after it. The dispatch
 * overrides choose the visit method by instanceof. Each default visit method calls the matching
 * super method, which writes the node without going through the dispatch again. Two output changes
 * are made here: a try body that is not a block gets braces, and a qualified class creation is
 * written with the class's simple name.
 */
package com.melnodor.sb.codegen;

import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.codehaus.janino.Java;
import org.codehaus.janino.Unparser;

/**
 * Janino's {@link Unparser} with one overridable {@code visitX} method per kind of import, type
 * declaration, member declaration and statement. Each import, type declaration and block statement
 * that the unparser writes goes through its visit method, whose default writes the node as the
 * unparser does; subclasses override a visit method to write something around the node.
 */
public class UnparseVisitor extends Unparser {

    /**
     * The body of the try statement being written, when it is not a block: Java needs braces
     * there, so it is written as a block.
     */
    private Java.BlockStatement tryBodyToBrace;

    /**
     * The writer goes to Unparser, whose print writer pw is used below for the text this class
     * adds itself.
     */
    public UnparseVisitor(Writer writer) {
        super(writer);
    }

    @Override
    public void unparseImportDeclaration(Java.CompilationUnit.ImportDeclaration id) {
        // Each of the four import kinds goes to its own visit method, and any other kind falls
        // back to the unparser. The visit defaults call super.unparseImportDeclaration, not this
        // method, so there is no loop.
        if (id instanceof Java.CompilationUnit.SingleTypeImportDeclaration) {
            visitSingleTypeImportDeclaration((Java.CompilationUnit.SingleTypeImportDeclaration) id);
        } else if (id instanceof Java.CompilationUnit.TypeImportOnDemandDeclaration) {
            visitTypeImportOnDemandDeclaration((Java.CompilationUnit.TypeImportOnDemandDeclaration) id);
        } else if (id instanceof Java.CompilationUnit.SingleStaticImportDeclaration) {
            visitSingleStaticImportDeclaration((Java.CompilationUnit.SingleStaticImportDeclaration) id);
        } else if (id instanceof Java.CompilationUnit.StaticImportOnDemandDeclaration) {
            visitStaticImportOnDemandDeclaration((Java.CompilationUnit.StaticImportOnDemandDeclaration) id);
        } else {
            super.unparseImportDeclaration(id);
        }
    }

    @Override
    public void unparseTypeDeclaration(Java.TypeDeclaration td) {
        // The first instanceof that matches wins, so a node whose class extends one tested earlier
        // goes to that earlier visit method.
        if (td instanceof Java.AnonymousClassDeclaration) {
            visitAnonymousClassDeclaration((Java.AnonymousClassDeclaration) td);
        } else if (td instanceof Java.LocalClassDeclaration) {
            visitLocalClassDeclaration((Java.LocalClassDeclaration) td);
        } else if (td instanceof Java.MemberClassDeclaration) {
            visitMemberClassDeclaration((Java.MemberClassDeclaration) td);
        } else if (td instanceof Java.MemberInterfaceDeclaration) {
            visitMemberInterfaceDeclaration((Java.MemberInterfaceDeclaration) td);
        } else if (td instanceof Java.PackageMemberClassDeclaration) {
            visitPackageMemberClassDeclaration((Java.PackageMemberClassDeclaration) td);
        } else if (td instanceof Java.PackageMemberInterfaceDeclaration) {
            visitPackageMemberInterfaceDeclaration((Java.PackageMemberInterfaceDeclaration) td);
        } else {
            // Type declarations of any other kind are written by the unparser unchanged.
            super.unparseTypeDeclaration(td);
        }
    }

    @Override
    public void unparseBlockStatement(Java.BlockStatement bs) {
        // This check runs before the dispatch below. visitTryStatement records a body that is not
        // a block, and when the unparser then writes that body through this method, it is wrapped
        // in braces. The null test stops a null statement from matching the empty field.
        if (bs != null && bs == tryBodyToBrace) {
            // Cleared before the recursive call, so that call takes the normal dispatch instead of
            // matching again and recursing without end. It also frees the field for a try
            // statement nested in the body.
            tryBodyToBrace = null;
            // Example: a try whose body is the expression statement x(); is written as try { x();
            // } followed by its catch clauses.
            pw.print("{ ");
            unparseBlockStatement(bs);
            pw.print(" }");
            return;
        }
        // The chain tests one statement class after another, and the first match wins.
        // Member-level nodes that arrive as block statements (constructor invocations, fields,
        // initializers) are handled at its end.
        if (bs instanceof Java.Block) {
            visitBlock((Java.Block) bs);
        } else if (bs instanceof Java.BreakStatement) {
            visitBreakStatement((Java.BreakStatement) bs);
        } else if (bs instanceof Java.ContinueStatement) {
            visitContinueStatement((Java.ContinueStatement) bs);
        } else if (bs instanceof Java.DoStatement) {
            visitDoStatement((Java.DoStatement) bs);
        } else if (bs instanceof Java.EmptyStatement) {
            visitEmptyStatement((Java.EmptyStatement) bs);
        } else if (bs instanceof Java.ExpressionStatement) {
            visitExpressionStatement((Java.ExpressionStatement) bs);
        } else if (bs instanceof Java.ForStatement) {
            visitForStatement((Java.ForStatement) bs);
        } else if (bs instanceof Java.IfStatement) {
            visitIfStatement((Java.IfStatement) bs);
        } else if (bs instanceof Java.LabeledStatement) {
            visitLabeledStatement((Java.LabeledStatement) bs);
        } else if (bs instanceof Java.LocalClassDeclarationStatement) {
            visitLocalClassDeclarationStatement((Java.LocalClassDeclarationStatement) bs);
        } else if (bs instanceof Java.LocalVariableDeclarationStatement) {
            visitLocalVariableDeclarationStatement((Java.LocalVariableDeclarationStatement) bs);
        } else if (bs instanceof Java.ReturnStatement) {
            visitReturnStatement((Java.ReturnStatement) bs);
        } else if (bs instanceof Java.SwitchStatement) {
            visitSwitchStatement((Java.SwitchStatement) bs);
        } else if (bs instanceof Java.SynchronizedStatement) {
            visitSynchronizedStatement((Java.SynchronizedStatement) bs);
        } else if (bs instanceof Java.ThrowStatement) {
            visitThrowStatement((Java.ThrowStatement) bs);
        } else if (bs instanceof Java.TryStatement) {
            visitTryStatement((Java.TryStatement) bs);
        } else if (bs instanceof Java.WhileStatement) {
            visitWhileStatement((Java.WhileStatement) bs);
        } else if (bs instanceof Java.AlternateConstructorInvocation) {
            visitAlternateConstructorInvocation((Java.AlternateConstructorInvocation) bs);
        } else if (bs instanceof Java.SuperConstructorInvocation) {
            visitSuperConstructorInvocation((Java.SuperConstructorInvocation) bs);
        } else if (bs instanceof Java.FieldDeclaration) {
            visitFieldDeclaration((Java.FieldDeclaration) bs);
        } else if (bs instanceof Java.Initializer) {
            visitInitializer((Java.Initializer) bs);
        } else {
            // Statement kinds not tested above are written by the unparser unchanged.
            super.unparseBlockStatement(bs);
        }
    }

    @Override
    public void unparseAtom(Java.Atom a) {
        // Package atoms go to visitPackage. The qualified-creation case applies only when there is
        // a qualification and the type is a reference type; every other atom goes to the unparser.
        if (a instanceof Java.Package) {
            visitPackage((Java.Package) a);
        } else if (a instanceof Java.NewClassInstance && ((Java.NewClassInstance) a).optionalQualification != null
                && ((Java.NewClassInstance) a).type instanceof Java.ReferenceType) {
            // Java names the class of a qualified creation ("outer.new Inner()") by its simple
            // name, while the tree may hold its full name.
            Java.NewClassInstance nci = (Java.NewClassInstance) a;
            // The last identifier is the simple name. For example, type identifiers a, b, Outer,
            // Inner with qualification o are written as (o).new Inner(.
            String[] ids = ((Java.ReferenceType) nci.type).identifiers;
            // The parentheses make the whole qualification expression bind as the qualifier,
            // whatever its form.
            pw.print('(');
            // The qualification goes straight to the unparser, so it is not checked against the
            // cases of this method itself.
            super.unparseAtom(nci.optionalQualification);
            pw.print(").new " + ids[ids.length - 1] + '(');
            for (int i = 0; i < nci.arguments.length; i++) {
                if (i > 0) {
                    pw.print(", ");
                }
                // Arguments go back through this method, so a qualified creation nested in an
                // argument is rewritten as well; they are separated by a comma and a space.
                unparseAtom(nci.arguments[i]);
            }
            pw.print(')');
        } else {
            super.unparseAtom(a);
        }
    }

    /**
     * Every default visit method hands the node to the matching super method instead of this
     * class's dispatch, so an override that writes extra text and then calls the default gets the
     * node written exactly once.
     */
    public Void visitSingleTypeImportDeclaration(Java.CompilationUnit.SingleTypeImportDeclaration node) {
        super.unparseImportDeclaration(node);
        return null;
    }

    public Void visitTypeImportOnDemandDeclaration(Java.CompilationUnit.TypeImportOnDemandDeclaration node) {
        super.unparseImportDeclaration(node);
        return null;
    }

    public Void visitSingleStaticImportDeclaration(Java.CompilationUnit.SingleStaticImportDeclaration node) {
        super.unparseImportDeclaration(node);
        return null;
    }

    public Void visitStaticImportOnDemandDeclaration(Java.CompilationUnit.StaticImportOnDemandDeclaration node) {
        super.unparseImportDeclaration(node);
        return null;
    }

    public Void visitAnonymousClassDeclaration(Java.AnonymousClassDeclaration node) {
        super.unparseTypeDeclaration(node);
        return null;
    }

    public Void visitLocalClassDeclaration(Java.LocalClassDeclaration node) {
        super.unparseTypeDeclaration(node);
        return null;
    }

    public Void visitMemberClassDeclaration(Java.MemberClassDeclaration node) {
        super.unparseTypeDeclaration(node);
        return null;
    }

    public Void visitMemberInterfaceDeclaration(Java.MemberInterfaceDeclaration node) {
        super.unparseTypeDeclaration(node);
        return null;
    }

    public Void visitPackageMemberClassDeclaration(Java.PackageMemberClassDeclaration node) {
        super.unparseTypeDeclaration(node);
        return null;
    }

    public Void visitPackageMemberInterfaceDeclaration(Java.PackageMemberInterfaceDeclaration node) {
        super.unparseTypeDeclaration(node);
        return null;
    }

    /**
     * Not reached from the dispatch methods above; it writes a constructor through the unparser's
     * private method via callPrivate.
     */
    public Void visitConstructorDeclarator(Java.ConstructorDeclarator node) {
        callPrivate("unparseConstructorDeclarator", Java.ConstructorDeclarator.class, node);
        return null;
    }

    public Void visitMethodDeclarator(Java.MethodDeclarator node) {
        callPrivate("unparseMethodDeclarator", Java.MethodDeclarator.class, node);
        return null;
    }

    /**
     * Reached from unparseBlockStatement when a field declaration arrives as a block statement, so
     * a subclass can wrap fields as it wraps statements.
     */
    public Void visitFieldDeclaration(Java.FieldDeclaration node) {
        callPrivate("unparseFieldDeclaration", Java.FieldDeclaration.class, node);
        return null;
    }

    /**
     * Reached from unparseBlockStatement in the same way, for initializers.
     */
    public Void visitInitializer(Java.Initializer node) {
        callPrivate("unparseInitializer", Java.Initializer.class, node);
        return null;
    }

    /** The unparser writes these members through private methods only. */
    private <T> void callPrivate(String name, Class<T> type, T node) {
        try {
            // Looks only at methods declared by Unparser itself, with exactly this parameter type.
            // A method that is not found ends in the IllegalStateException below.
            Method m = Unparser.class.getDeclaredMethod(name, type);
            // Needed because the method is private, so a plain reflective call would be refused.
            m.setAccessible(true);
            // Called on this, so any overridable unparse methods that the private method calls
            // dispatch to this class's overrides.
            m.invoke(this, node);
        } catch (InvocationTargetException e) {
            // A RuntimeException from inside the unparser is rethrown as it is, so callers see the
            // original; anything else is wrapped in IllegalStateException.
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            // Lookup and access failures are wrapped the same way.
            throw new IllegalStateException(e);
        }
    }

    public Void visitAlternateConstructorInvocation(Java.AlternateConstructorInvocation node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitSuperConstructorInvocation(Java.SuperConstructorInvocation node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitBlock(Java.Block node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitBreakStatement(Java.BreakStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitContinueStatement(Java.ContinueStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitDoStatement(Java.DoStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitEmptyStatement(Java.EmptyStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitExpressionStatement(Java.ExpressionStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitForStatement(Java.ForStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitIfStatement(Java.IfStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitLabeledStatement(Java.LabeledStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitLocalClassDeclarationStatement(Java.LocalClassDeclarationStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitLocalVariableDeclarationStatement(Java.LocalVariableDeclarationStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitReturnStatement(Java.ReturnStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitSwitchStatement(Java.SwitchStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitSynchronizedStatement(Java.SynchronizedStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitThrowStatement(Java.ThrowStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    public Void visitTryStatement(Java.TryStatement node) {
        // Records the body only when it is not a Block; a Block body stores null, which clears any
        // value left from earlier. The field is set before the super call, because the super call
        // is what writes the body and so triggers the check in unparseBlockStatement.
        tryBodyToBrace = node.body instanceof Java.Block ? null : node.body;
        super.unparseBlockStatement(node);
        return null;
    }

    /**
     * The default writes the while statement as the unparser does; a try statement is the only
     * kind changed by this class.
     */
    public Void visitWhileStatement(Java.WhileStatement node) {
        super.unparseBlockStatement(node);
        return null;
    }

    /**
     * Reached from unparseAtom for package atoms; the default writes them as the unparser does.
     */
    public Void visitPackage(Java.Package node) {
        super.unparseAtom(node);
        return null;
    }
}
