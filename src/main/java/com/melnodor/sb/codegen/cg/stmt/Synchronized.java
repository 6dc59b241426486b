/*
 * Emits a Java synchronized statement over a lock expression and one Block. Statements are added
 * to, inserted into, listed from and refactored through that block. createBlockStatement renders
 * the lock as an rvalue ahead of the block's own statement.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * <pre>
 *   synchronized (expr) {
 *     ...
 *   }
 * </pre>
 */
public class Synchronized extends Stmt implements IStmtContainer, IRefactorable {

	private final Block block;
	private final Expr lock;
	
	public Synchronized(Expr lock) {
		// Starts with a new empty block, which add and insertFirst fill later.
		this(lock, new Block());
	}
	
	private Synchronized(Expr lock, Block block) {
		this.lock = lock;
		this.block = block;
	}
	
	@Override
	public void refactor(RefactorContext ctxt) {
		block.refactor(ctxt);
	}
	
	@Override
	protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
		// A block that is already refactored is skipped, so it is not processed again.
		if (!block.isRefactored()) {
			block.doRefactorStatement(context, type, ins, isStatic);
		}
	}

	@Override
	public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
		return new Java.SynchronizedStatement(getLocation(), lock.createRValue(opCtxt), block.createBlockStatement(opCtxt));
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
		// Visits the block's unexpanded statements rather than the list getStatements returns.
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

}
