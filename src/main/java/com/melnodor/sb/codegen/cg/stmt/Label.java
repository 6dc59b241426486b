/*
 * Wraps one Block as a labeled Janino statement that is also a break target for that block.
 * terminateThis matches breaks, and refactoring goes straight into the block with this label
 * pushed as the context's parent. Visitors and statement queries read the block's contents, and
 * statements can only be added through the block given to the constructor.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IBreakable;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.expr.Expr;

import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Just a labeled block.  An unlabeled break, or a break naming
 * this label, terminates it.
 * 
 */
public final class Label extends Stmt implements IStmtContainer,
		IRefactorable, IBreakable {

	// null for default labels
	private final String name;

	private final Block block;

	private boolean isAtomic = false;

	public Label(String label, Block block) {
		this.name = label;
		this.block = block;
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
	public boolean terminateThis(Stmt statement) {
		if (statement instanceof Break) {
			Break bk = (Break) statement;
			// Example: for a label named "outer", break outer and a plain break both return true,
			// while break inner returns false. With a null name only a plain break matches, and
			// the null test on getLabel comes first so equals is never called on null.
			return bk.getLabel() == null
					|| (name != null && bk.getLabel().equals(name));
		} else {
			return false;
		}
	}

	@Override
	public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
		return new Java.LabeledStatement(getLocation(), name, block.createBlockStatement(opCtxt));
	}

	@Override
	protected void refactorStatement(RefactorContext context, Type type,
			Expr instance, boolean isStatic) {
		// A block that is already refactored is skipped, so it is not processed a second time.
		if (!block.isRefactored()) {
			block.doRefactorStatement(context, type, instance, isStatic);
		}
	}

	@Override
	public void refactor(RefactorContext ctxt) {
		// The label is the context's parent while the block refactors, and the same object is
		// popped afterwards.
		ctxt.pushParent(this);
		block.refactor(ctxt);
		ctxt.popParent(this);
	}

	@Override
	public <T extends Stmt> T add(T stmt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void insertFirst(Stmt stmt) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void accept(IStatementContainerVisitor v) {
		// Visits the block's unexpanded statements rather than the list getStatements returns.
		for (Stmt s : block.getUnExpandedStatements()) {
			v.visit(s);
		}
	}

	@Override
	public List<Stmt> getStatements() {
		return block.getStatements();
	}

	@Override
	public boolean isEmpty() {
		throw new UnsupportedOperationException();
	}
}
