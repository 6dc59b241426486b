/*
 * Holds the statements of an instance or static initializer block of a generated class in a single
 * Block. When the class declaration is built, they are expanded into one Janino initializer.
 * Statement-container operations all delegate to that Block, and refactoring deliberately leaves
 * the statements where they are.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

public class ClassInitializerBlock implements IClassPart, IStmtContainer
{
    /**
     * One location shared by every instance, taken when this class is loaded.
     */
    private static final Location _LOCATION = JaninoUtil.getLocation();
    private final Block block = new Block();
    private final boolean isStaticBlock;

    public ClassInitializerBlock(final boolean isStaticBlock)
    {
        this.isStaticBlock = isStaticBlock;
    }

    @Override
    public void addToDeclaration( Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt ) throws CompileException {
        // Only a class declaration accepts an initializer; an interface or other type declaration
        // gets a CompileException instead.
        if (decl instanceof Java.ClassDeclaration){
            final Java.AbstractClassDeclaration classDecl = (Java.AbstractClassDeclaration) decl;
            // Statements are expanded here, at declaration time, with the optimization context of
            // the class being built.
            final Java.Initializer init = new Java.Initializer(_LOCATION, this.isStaticBlock,
                    this.block.createBlockStatement(opCtxt));
            classDecl.addInitializer(init);
        }
        else
        {
            throw new CompileException("Class initializers can only be added to classes", _LOCATION);
        }
    }

    @Override
    public <T extends Stmt> T add(T stmt)
    {
        return this.block.add(stmt);
    }

    @Override
    public void accept(final IStatementContainerVisitor v)
    {
        // Visits the statements as added, before expansion, unlike getStatements.
        for (final Stmt st : this.block.getUnExpandedStatements())
        {
            v.visit(st);
        }
    }

    @Override
    public List<Stmt> getStatements()
    {
        return this.block.getStatements();
    }

    @Override
    public void insertFirst(Stmt stmt) {
        this.block.insertFirst(stmt);
    }

    public boolean isStatic()
    {
        return this.isStaticBlock;
    }

    @Override
    public boolean isEmpty(){
        return this.block.isEmpty();
    }

    @Override
    public void addComment(final String c)
    {
        this.block.addComment(c);
    }

    /**
     * A no-op, so statements in initializer blocks are never moved out into separate methods.
     */
    @Override
    public void doRefactorStatement(RefactorContext context,
                                    Type type,
                                    Expr ins,
                                    boolean isStatic)
    {
        // Do nothing. Class initializer blocks should not get refactored.
    }
}
