/*
 * Generates a loop whose condition is a StreamBase expression, compiled into code that stores its
 * result in a generated boolean variable. Each constructor builds an outer block that declares the
 * flag, evaluates the condition once and then holds a While. The While's body is the caller's
 * inner block followed by the same evaluation, so the flag is recomputed after every pass.
 * Statements added through the container methods go into that inner block, while code generation
 * emits the outer block.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IBreakable;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.Continue;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class CWhile extends Stmt implements IStmtContainer, IRefactorable, IBreakable {

    /**
     * Holds the flag declaration, the first evaluation and the While; createBlockStatement emits
     * only this block.
     */
    private final Block outerBlock = new Block();
    private final Block block;
    /**
     * One statement instance is placed before the While, at the end of its body, and again inside
     * each Continue() result.
     */
    private final Stmt  assignment;
    private boolean isAtomic;

    /**
     * Construct a break condition loop.
     */
    public CWhile(String expr, ExprContext ctxt, Expr breakCond) {
        VarDecl boolVal = new VarDecl(boolean.class);
        this.outerBlock.add(boolVal);
        this.assignment = createAssignment(boolVal, expr, ctxt, breakCond);
        this.outerBlock.add(assignment);
        // breakCond is tested in the loop condition and also guards the assignment, so once it
        // holds the flag is set false without evaluating the expression.
        While w = new While(Op.AND(Op.NOT(breakCond), boolVal.ref()));
        this.outerBlock.add(w);
        this.block = new Block();
        w.add(block);
        w.add(assignment);
    }

    /**
     * Construct a conditional loop.
     */
    public CWhile(String expr, ExprContext ctxt) {
        VarDecl boolVal = new VarDecl(boolean.class);
        this.outerBlock.add(boolVal);
        this.assignment = createAssignment(boolVal, expr, ctxt, null);
        this.outerBlock.add(assignment);
        While w = new While(boolVal.ref());
        this.outerBlock.add(w);
        this.block = new Block();
        w.add(block);
        w.add(assignment);
    }

    @Override
    public void markAtomic() {
        this.isAtomic = true;
    }

    @Override
    public boolean isAtomic() {
        return isAtomic;
    }

    @Override
    public boolean terminateThis(Stmt st) {
        // A continue or an unlabeled break ends this loop's iteration; a labeled break is left to
        // whichever loop carries that label.
        if (st instanceof Continue) return true;
        if (st instanceof Break) {
            Break bk = (Break) st;
            return bk.getLabel() == null;
        }
        return false;
    }

    /**
     * Statement that continues the loop. Evaluates the conditional if
     * present.
     */
    public Stmt Continue() {
        // A bare continue would skip the re-evaluation at the end of the body and re-test a stale
        // flag, so the assignment is run first.
        Block ret = new Block();
        ret.add(assignment);
        ret.add(new Continue());
        return ret;
    }

    /**
     * Statement that will break from this loop.
     */
    public Stmt Break() {
        return new Break();
    }

    /**
     * With breakCond present the expression is evaluated inside an if on NOT breakCond and the
     * else branch stores false; with it null the value is assigned unconditionally.
     */
    private static Stmt createAssignment(VarDecl boolVal, String expr, ExprContext ctxt, Expr breakCond) {
        Block ret = new Block();
        GenerationContext genCtxt = new GenerationContext(ret, null);
        if (breakCond != null) {
            genCtxt = genCtxt.startIf(Op.NOT(breakCond));
        }
        CValue v = CValue.eval(genCtxt, expr, ctxt);
        genCtxt.add(boolVal.assign(v.asPrimitiveBool()));
        if (breakCond != null) {
            genCtxt = genCtxt.addElse();
            genCtxt.add(boolVal.assign(CG.BOOL_FALSE));
        }
        return ret;
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        return outerBlock.createBlockStatement(opCtxt);
    }

    @Override
    public <T extends Stmt> T add(T stmt) {
        return block.add(stmt);
    }

    @Override
    public List<Stmt> getStatements() {
        return block.getStatements();
    }

    @Override
    public void accept(IStatementContainerVisitor v) {
        // Only the inner body is visited; the flag declaration, the assignment and the While are
        // not.
        for (Stmt st : block.getUnExpandedStatements()) {
            v.visit(st);
        }
    }

    @Override
    public void insertFirst(Stmt stmt) {
        block.insertFirst(stmt);
    }

    @Override
    public boolean isEmpty() {
        return block.isEmpty();
    }

    @Override
    public void refactor(com.melnodor.sb.codegen.RefactorContext ctxt) {
        ctxt.pushParent(this);
        block.refactor(ctxt);
        ctxt.popParent(this);
    }

    @Override
    protected void refactorStatement(com.melnodor.sb.codegen.RefactorContext context, Type type, Expr ins, boolean isStatic) {
        // Each part is skipped once refactored because the assignment is also nested inside
        // outerBlock and may already have been handled there.
        if (!outerBlock.isRefactored()) outerBlock.doRefactorStatement(context, type, ins, isStatic);
        if (!assignment.isRefactored()) assignment.doRefactorStatement(context, type, ins, isStatic);
        if (!block.isRefactored()) block.doRefactorStatement(context, type, ins, isStatic);
    }
    
}
