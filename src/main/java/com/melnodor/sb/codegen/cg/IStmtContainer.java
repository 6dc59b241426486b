/*
 * Contract for nodes that hold an ordered list of generated statements, plus fluent defaults for
 * building code inside them. _let starts either a variable declaration or an assignment to a
 * C-value, while _call, _return, _constructorSuperCall and _if add their statement at once. The
 * builder parts keep a reference to their container and only write into it when completed.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ModifierBuilder;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;

import java.util.List;
import java.util.function.Consumer;

public interface IStmtContainer {

	public <T extends Stmt> T add(T stmt);

	/**
	 * Statements are added in the order given, and the container is returned for chaining.
	 */
	default IStmtContainer addAll(Stmt... stmts) {
		for (final Stmt s : stmts) {
			add(s);
		}
		return this;
	}

	public void insertFirst(Stmt stmt);

	public List<Stmt> getStatements();

	public boolean isEmpty();

	public void addComment(String comment);

	public void accept(IStatementContainerVisitor v);

	public void doRefactorStatement(RefactorContext ctxt, Type type, Expr res, boolean isCond);

	/**
	 * Base for the fluent parts; it keeps the container that the finished statement goes into.
	 */
	public static abstract class AbstractPart {
		private final IStmtContainer container;

		protected AbstractPart(final IStmtContainer container) {
			this.container = container;
		}

		public IStmtContainer getContainer() {
			return container;
		}
	}

	public static class VarDeclPart extends AbstractPart {
		private final VarDecl.Builder varBuilder;

		public VarDeclPart(final IStmtContainer container, final Type type, final String name) {
			super(container);
			varBuilder = new VarDecl.Builder(type, name);
		}

		/**
		 * Only records the final modifier; nothing reaches the container until toVar or _eq_ is
		 * called.
		 */
		public VarDeclPart _final() {
			varBuilder.withModifier(ModifierBuilder::_final);
			return this;
		}

		/**
		 * Builds the declaration and adds it to the container.
		 */
		public VarDecl toVar() {
			final VarDecl var = varBuilder.build();
			getContainer().add(var);
			return var;
		}

		/**
		 * Sets the initial value, then builds the declaration and adds it to the container.
		 */
		public VarDecl _eq_(Expr expr) {
			varBuilder.withInitValue(expr);
			return toVar();
		}

	}

	public static class CAssignmentPart extends AbstractPart {

		private final CLValue leftVal;

		public CAssignmentPart(final IStmtContainer container, final CLValue leftVal) {
			super(container);
			this.leftVal = leftVal;
		}

		/**
		 * Delegates to the CLValue, which writes its assignment statements into the container
		 * itself.
		 */
		public void _eq_(final CValue cvalue) {
			leftVal.assignFrom(getContainer(), cvalue);
		}

		public void _eq_null() {
			leftVal.setNull(getContainer());
		}

	}

	public default VarDeclPart _let(Type type, String name) {
		return new VarDeclPart(this, type, name);
	}

	public default VarDeclPart _let(Class<?> cls, String name) {
		return new VarDeclPart(this, Type.forClass(cls), name);
	}

	public default CAssignmentPart _let(CLValue leftVal) {
		return new CAssignmentPart(this, leftVal);
	}

	public default MethodCall _call(String name, Expr... exprs) {
		// Adds this.name(exprs) as a statement and returns the same call node.
		return add(_this().call(name, exprs));
	}

	public default This _this() {
		return new This();
	}

	public default void _return(Expr value) {
		add(new Return(value));
	}

	public default void _return() {
		add(new Return());
	}

	public default void _constructorSuperCall(Expr... args) {
		add(new CallConstructor.CallSuper(args));
	}

	public default If _if(Expr condition, Consumer<Block> ifBlockConfig) {
		// The If is added to the container before the consumer fills the condition's block, so its
		// place follows the statements added before this call.
		final If ifStatement = new If();
		add(ifStatement);
		ifBlockConfig.accept(ifStatement.addCondition(condition));
		return ifStatement;
	}

	public default If _if(Expr condition, Stmt... statements) {
		// The statements are copied into the condition's block in the order given.
		return _if(condition, (block) -> block.addAll(statements));
	}
}
