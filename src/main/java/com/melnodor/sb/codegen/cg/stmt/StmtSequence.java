/*
 * Holds an ordered, modifiable list of statements that is not rendered as a block of its own.
 * Listing statements and refactoring local variables both follow nested sequences, while
 * refactoring, visiting, adding and inserting work on the direct elements only. Refactoring can
 * replace the whole list with the one Block.doRefactor returns.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.IVarsContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * For methods in a class, we got none of this nonsense
 * about blocking them syntactically together with curlies
 * and so forth.  Just a sequence of them effectively
 * where order is important.
 * 
 */
public class StmtSequence extends Stmt implements IStmtContainer,
		IRefactorable, IVarsContainer {

	/**
	 * Modifiable list of values
	 */
	private List<Stmt> elements = new ArrayList<>();

	/**
	 * Guards refactorLocalVars so its work runs only once for each sequence.
	 */
	private boolean refactoredVars = false;

	@Override
	protected void refactorStatement(RefactorContext context, Type type,
			Expr ins, boolean isStatic) {
		// Refactors each element in list order and skips any that are already refactored.
		for (Stmt st : elements) {
			if (!st.isRefactored()) {
				st.doRefactorStatement(context, type, ins, isStatic);
			}
		}
	}

	@Override
	public void refactorLocalVars(RefactorContext ctxt) {
		if (!refactoredVars) {
			Block.doRefactorLocalVars(ctxt, elements);
			// After the shared pass over the direct elements, each nested sequence gets its own
			// pass, and its guard stops that pass from running twice.
			for (Stmt s : elements) {
				if (s instanceof StmtSequence) {
					((StmtSequence) s).refactorLocalVars(ctxt);
				}
			}
			refactoredVars = true;
		}
	}

	@Override
	public void refactor(RefactorContext ctxt) {
		// The returned list replaces elements, so later add and insertFirst calls change the
		// refactored list.
		elements = Block.doRefactor(ctxt, elements, this, false);
	}

	@Override
	public <T extends Stmt> T add(T stmt) {
		assert stmt != null : this;
		elements.add(stmt);
		return stmt;
	}

	@Override
	public void insertFirst(Stmt stmt) {
		assert stmt != null;
		elements.add(0, stmt);
	}

	@Override
	public boolean isEmpty() {
		return elements.isEmpty();
	}

	@Override
	public void accept(IStatementContainerVisitor v) {
		for (Stmt st : elements) {
			v.visit(st);
		}
	}

	@Override
	public List<Stmt> getStatements() {
		// Returns a new flattened list, so [a, seq[b, seq[c]], d] yields [a, b, c, d], and
		// changing that list leaves elements unchanged.
		List<Stmt> res = new ArrayList<>();
		for (Stmt s : elements) {
			if (s instanceof StmtSequence) {
				StmtSequence ss = (StmtSequence) s;
				res.addAll(ss.getStatements());
			} else {
				res.add(s);
			}
		}
		return res;
	}

	@Override
	public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
		assert false : "StmtSequence.createBlockStatement() called directly : " + this;
		return null;
	}
}
