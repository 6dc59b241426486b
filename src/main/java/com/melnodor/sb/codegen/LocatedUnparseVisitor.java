/*
 * Writes a Janino compilation unit out as Java source, printing before each import, type, member
 * and statement a comment telling where that node was built. printLocation reads the node's
 * Location: a JaninoUtil.StackFrameLocations gives one line per recorded frame plus a block of any
 * added comments, a plain location with a real line number gives one "Generated from" line, and
 * the -1 location used when comments are off gives nothing. Each override prints first and then
 * delegates to the parent visitor, so the comment lands directly above the node's text. Expression
 * nodes have no override and print without location lines.
 */
package com.melnodor.sb.codegen;

import java.io.Writer;
import java.text.MessageFormat;
import java.util.List;

import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

public class LocatedUnparseVisitor extends UnparseVisitor {

    /**
     * One-shot helper: builds a visitor on writer, unparses the whole unit, then closes the
     * visitor.
     */
    public static void unparse(Java.CompilationUnit cu, Writer writer) {
        LocatedUnparseVisitor visitor = new LocatedUnparseVisitor(writer);
        visitor.unparseCompilationUnit(cu);
        visitor.close();
    }

    public LocatedUnparseVisitor(Writer writer) {
        super(writer);
    }

    /**
     * Writes through the parent's pw, so the comment lines come out in sequence with the node text
     * that follows them; a node without a location prints nothing extra.
     */
    void printLocation(Java.Locatable locatable) {
        Location loc = locatable.getLocation();
        if (loc == null) {
            return;
        }

        // Print the recorded stack frames as comments, outermost frame first
        if (loc instanceof JaninoUtil.StackFrameLocations) {
            JaninoUtil.StackFrameLocations stackLocation = (JaninoUtil.StackFrameLocations) loc;
            StackTraceElement[] frames = stackLocation.getStackFrames();
            // The array runs innermost-first, so iterating backwards prints the outermost caller
            // first and ends with the frame nearest to where the node was built, e.g. "//
            // a.Gen.emit(Gen.java:42)" as the last line before the node.
            for (int i = frames.length - 1; i >= 0; i--) {
                pw.println("// " + frames[i].getClassName() + "." + frames[i].getMethodName()
                        + "(" + frames[i].getFileName() + ":" + frames[i].getLineNumber() + ")");
            }
            List<String> comments = stackLocation.getComments();
            if (!comments.isEmpty()) {
                pw.println("/*");
                for (String comment : stackLocation.getComments()) {
                    pw.println("    " + comment);
                }
                pw.println("*/");
            }
        } else if (loc.getLineNumber() != -1) {
            // Reached for Janino's own locations; the -1 test keeps UNKNOWN_LOCATION silent.
            pw.println(MessageFormat.format("// Generated from {0} line {1}", loc.getFileName(), loc.getLineNumber()));
        }
    }

    /**
     * Import declarations: the location lines go directly before the import line.
     */
    @Override
    public Void visitSingleStaticImportDeclaration(Java.CompilationUnit.SingleStaticImportDeclaration node) {
        printLocation(node);
        super.visitSingleStaticImportDeclaration(node);
        return null;
    }

    @Override
    public Void visitSingleTypeImportDeclaration(Java.CompilationUnit.SingleTypeImportDeclaration node) {
        printLocation(node);
        super.visitSingleTypeImportDeclaration(node);
        return null;
    }

    @Override
    public Void visitStaticImportOnDemandDeclaration(Java.CompilationUnit.StaticImportOnDemandDeclaration node) {
        printLocation(node);
        super.visitStaticImportOnDemandDeclaration(node);
        return null;
    }

    @Override
    public Void visitTypeImportOnDemandDeclaration(Java.CompilationUnit.TypeImportOnDemandDeclaration node) {
        printLocation(node);
        super.visitTypeImportOnDemandDeclaration(node);
        return null;
    }

    /**
     * Type declarations: the location lines are printed before the parent writes the declaration.
     */
    @Override
    public Void visitAnonymousClassDeclaration(Java.AnonymousClassDeclaration node) {
        printLocation(node);
        super.visitAnonymousClassDeclaration(node);
        return null;
    }

    @Override
    public Void visitLocalClassDeclaration(Java.LocalClassDeclaration node) {
        printLocation(node);
        super.visitLocalClassDeclaration(node);
        return null;
    }

    @Override
    public Void visitMemberClassDeclaration(Java.MemberClassDeclaration node) {
        printLocation(node);
        super.visitMemberClassDeclaration(node);
        return null;
    }

    @Override
    public Void visitMemberInterfaceDeclaration(Java.MemberInterfaceDeclaration node) {
        printLocation(node);
        super.visitMemberInterfaceDeclaration(node);
        return null;
    }

    public Void visitPackageMemberClassDeclaration(Java.PackageMemberClassDeclaration node) {
        printLocation(node);
        super.visitPackageMemberClassDeclaration(node);
        return null;
    }

    @Override
    public Void visitPackageMemberInterfaceDeclaration(Java.PackageMemberInterfaceDeclaration node) {
        printLocation(node);
        super.visitPackageMemberInterfaceDeclaration(node);
        return null;
    }

    /**
     * Constructors, fields, initializers and methods each get their own location lines before
     * their declaration.
     */
    @Override
    public Void visitConstructorDeclarator(Java.ConstructorDeclarator node) {
        printLocation(node);
        super.visitConstructorDeclarator(node);
        return null;
    }

    @Override
    public Void visitFieldDeclaration(Java.FieldDeclaration node) {
        printLocation(node);
        super.visitFieldDeclaration(node);
        return null;
    }

    @Override
    public Void visitInitializer(Java.Initializer node) {
        printLocation(node);
        super.visitInitializer(node);
        return null;
    }

    @Override
    public Void visitMethodDeclarator(Java.MethodDeclarator node) {
        printLocation(node);
        super.visitMethodDeclarator(node);
        return null;
    }

    @Override
    public Void visitAlternateConstructorInvocation(Java.AlternateConstructorInvocation node) {
        printLocation(node);
        super.visitAlternateConstructorInvocation(node);
        return null;
    }

    /**
     * Statements: each kind below prints its location before the parent writes the statement's
     * text.
     */
    @Override
    public Void visitBlock(Java.Block node) {
        printLocation(node);
        super.visitBlock(node);
        return null;
    }

    @Override
    public Void visitBreakStatement(Java.BreakStatement node) {
        printLocation(node);
        super.visitBreakStatement(node);
        return null;
    }

    @Override
    public Void visitContinueStatement(Java.ContinueStatement node) {
        printLocation(node);
        super.visitContinueStatement(node);
        return null;
    }

    @Override
    public Void visitDoStatement(Java.DoStatement node) {
        printLocation(node);
        super.visitDoStatement(node);
        return null;
    }

    @Override
    public Void visitEmptyStatement(Java.EmptyStatement node) {
        printLocation(node);
        super.visitEmptyStatement(node);
        return null;
    }

    @Override
    public Void visitExpressionStatement(Java.ExpressionStatement node) {
        printLocation(node);
        super.visitExpressionStatement(node);
        return null;
    }

    @Override
    public Void visitForStatement(Java.ForStatement node) {
        printLocation(node);
        super.visitForStatement(node);
        return null;
    }

    @Override
    public Void visitIfStatement(Java.IfStatement node) {
        printLocation(node);
        super.visitIfStatement(node);
        return null;
    }

    @Override
    public Void visitLabeledStatement(Java.LabeledStatement node) {
        printLocation(node);
        super.visitLabeledStatement(node);
        return null;
    }

    @Override
    public Void visitLocalClassDeclarationStatement(Java.LocalClassDeclarationStatement node) {
        printLocation(node);
        super.visitLocalClassDeclarationStatement(node);
        return null;
    }

    @Override
    public Void visitLocalVariableDeclarationStatement(Java.LocalVariableDeclarationStatement node) {
        printLocation(node);
        super.visitLocalVariableDeclarationStatement(node);
        return null;
    }

    @Override
    public Void visitReturnStatement(Java.ReturnStatement node) {
        printLocation(node);
        super.visitReturnStatement(node);
        return null;
    }

    @Override
    public Void visitSuperConstructorInvocation(Java.SuperConstructorInvocation node) {
        printLocation(node);
        super.visitSuperConstructorInvocation(node);
        return null;
    }

    @Override
    public Void visitSwitchStatement(Java.SwitchStatement node) {
        printLocation(node);
        super.visitSwitchStatement(node);
        return null;
    }

    @Override
    public Void visitSynchronizedStatement(Java.SynchronizedStatement node) {
        printLocation(node);
        super.visitSynchronizedStatement(node);
        return null;
    }

    @Override
    public Void visitThrowStatement(Java.ThrowStatement node) {
        printLocation(node);
        super.visitThrowStatement(node);
        return null;
    }

    @Override
    public Void visitTryStatement(Java.TryStatement node) {
        printLocation(node);
        super.visitTryStatement(node);
        return null;
    }

    @Override
    public Void visitWhileStatement(Java.WhileStatement node) {
        printLocation(node);
        super.visitWhileStatement(node);
        return null;
    }

    /**
     * The package declaration is located like the other nodes.
     */
    @Override
    public Void visitPackage(Java.Package node) {
        printLocation(node);
        super.visitPackage(node);
        return null;
    }
}
