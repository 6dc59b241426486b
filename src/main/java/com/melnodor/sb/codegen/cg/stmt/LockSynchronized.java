/*
 * Builds the Lock idiom as a fixed outer block at construction: a local Lock declaration set from
 * the given expression, a lock() call, and then a try whose finally calls unlock(). Anything
 * added, inserted, refactored, visited or commented later goes into the try body, so it sits
 * between lock and unlock. createBlockStatement renders the whole outer block.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Code gen of synchronized block is expressed via
 * <pre>
 *   Lock obj = ...;
 *   obj.lock();
 *   try {
 *     ...
 *   } finally {
 *     obj.unlock();
 *   }
 * </pre>
 */
public final class LockSynchronized extends Stmt implements IStmtContainer, IRefactorable {

	private final Block outer;
	private final Try t;
	private final VarDecl lock;
	
	public LockSynchronized(Expr lock) {
		outer = new Block();
		t = new Try();
		this.lock = new VarDecl(Lock.class, null, lock);
		outer.add(this.lock);
		outer.add(this.lock.call("lock"));
		// lock() is called before the try, so the finally's unlock() runs only after the lock has
		// been taken.
		t.getFinallyBlock().add(this.lock.call("unlock"));
		outer.add(t);
	}
	
	@Override
	protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
		// Only the try body is refactored; the declaration and the lock and unlock calls in the
		// outer block stay as built.
		if (!t.getBlock().isRefactored()) {
			t.getBlock().doRefactorStatement(context, type, ins, isStatic);
		}
	}

	@Override
	public void refactor(RefactorContext ctxt) {
		ctxt.pushParent(this);
		t.getBlock().refactor(ctxt);
		ctxt.popParent(this);
	}

	@Override
	public <T extends Stmt> T add(T stmt) {
		return t.getBlock().add(stmt);
	}

	@Override
	public void insertFirst(Stmt stmt) {
		t.getBlock().insertFirst(stmt);
	}

	@Override
	public List<Stmt> getStatements() {
		return t.getBlock().getStatements();
	}
	
	@Override
	public void accept(IStatementContainerVisitor v) {
		for (Stmt st : t.getBlock().getUnExpandedStatements()) {
			v.visit(st);
		}
	}

	@Override
	public boolean isEmpty() {
		return t.getBlock().isEmpty();
	}

	@Override
	public void addComment(String c) {
		t.getBlock().addComment(c);
	}

	@Override
	public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
		return outer.createBlockStatement(opCtxt);
	}

}
