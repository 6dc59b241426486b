/*
 * Builds the generated statement for one query cursor: a declaration block holding a try statement
 * whose body is a block that always keeps an after block as its last statement. Callers configure
 * the cursor through setters for limit, sort order, write or delete mode, aggregation and
 * parameters, and fill the match, no-match, after and finally blocks, while subclasses supply
 * rowValue(). finishSetup must run before createBlockStatement, which asserts it and then emits
 * only the declaration block. Refactoring, statement listing and visiting all forward to the
 * declaration block, while add, insertFirst and isEmpty throw.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.runtime.OrderDefinition;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public abstract class QueryCursor extends Stmt implements IStmtContainer, IRefactorable {
	
	protected final TableConsumerGen tc;
	private final Try tryStmt;
	private final Block declBlock;
	private final Block tryBlock;
	/**
	 * The constructor does not put the match and no-match blocks into the statement tree; callers
	 * only reach them through matchBlock() and noMatchBlock().
	 */
	private final Block matchBlock;
	private final Block noMatchBlock;
	private final Block afterBlock;
	
	protected CExpr limit;
	protected OrderDefinition sortOrder;
	
	private boolean deleteCursor = false;
	private boolean writeCursor = false;
	/**
	 * Set only by finishSetup and checked by the assertion in createBlockStatement.
	 */
	private boolean setupFinished = false;
	
	protected final CursorContext ctxt;
	/**
	 * Reused from a matching metadata entry when there is one, so the cursor and that metadata
	 * entry share a single counter.
	 */
	private final CounterGen rowNumber;
	
	// Aggregation support
	protected AggregateExpr[] aggExprs;
	protected CExpr[] groupBy;
	
    // PARAMETER support
    protected CMethodArguments args;
    protected TupleItem argsTupleItem;
	
	// Set by setAggregateCursor
	protected Schema resultSchema; 					//TODO: add conversion to appTC Schema
	
	
	protected QueryCursor(TableConsumerGen tc, CursorContext ctxt) {
		this.tc = tc;
		this.ctxt = ctxt;
		this.declBlock = new Block("QueryCursor Decl block");
		// Try.add returns its argument, so the try statement is both placed first in declBlock and
		// kept as a field.
		this.tryStmt = declBlock.add(new Try());
		final Block mainTryBlock = tryStmt.getBlock();
		mainTryBlock.addComment("Try block");
		
		// The "after block" always stays the last statement of the try block.
		afterBlock = new Block("QueryCursor after block");
		
		// Seeding the block with afterBlock makes every statement added to the try body land
		// before it.
		tryBlock = mainTryBlock.add(new BlockWithLastStatement("Block with fixed last statement (afterblock)", afterBlock));
		matchBlock = new Block("QueryCursor match block");
		noMatchBlock = new Block("QueryCursor no match block");
		
		//setup rowNumber counter
		rowNumber = setupRowNumber(); 
	}

	/**
	 * Returns the first non-null counter among metadata entries named ROW_NUMBER_FIELD, and
	 * otherwise a new counter on the containing class. The constructor calls it only after ctxt is
	 * assigned, because it reads ctxt.
	 */
	private CounterGen setupRowNumber() {
		CounterGen counter = null;
		Iterator<QueryMetaData.Entry> it = ctxt.getMetaData().iterator();
		while (counter == null && it.hasNext()) {
			QueryMetaData.Entry entry = it.next();
			if (QueryMetaData.ROW_NUMBER_FIELD.equals(entry.entry.getName())) {
				counter = entry.counter;
			}
		}
		if (counter == null) {
			return QueryMetaData.newRowNumber(ctxt.getContainingClass());
		} else {
			return counter;
		}
	}
	
	/**
	 * The argument is ignored; the only effect is to allow code generation.
	 */
	public void finishSetup(CursorContext ctxt) {
		setupFinished = true;
		//TODO Check for proper setup?
	}
	
	@Override
	public String toString() {
		return "QueryCursor [tc=" + tc + ", tryStmt=" + tryStmt + ", declBlock="
				+ declBlock + ", block=" + tryBlock + ", matchBlock=" + matchBlock
				+ ", noMatchBlock=" + noMatchBlock + ", afterBlock=" + afterBlock
				+ ", limit=" + limit + ", sortOrder=" + sortOrder + ", deleteCursor="
				+ deleteCursor + ", writeCursor=" + writeCursor + ", setupFinished="
				+ setupFinished + ", ctxt=" + ctxt + ", rowNumber=" + rowNumber
				+ ", aggExprs=" + Arrays.toString(aggExprs) + ", groupBy=" +  Arrays.toString(groupBy) 
				+ ", args=" + args + ", argsTupleItem=" + argsTupleItem + ", resultSchema="
				+ resultSchema + "]->" + super.toString();
	}
	
	@Override
	public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt) throws CompileException {
		assert setupFinished : this;
		// The cursor (declBlock) may itself contain subcursors (looping as well as in expressions), so forward through using accept?
		return declBlock.createBlockStatement(opCtxt);
	}
	
	//
	// Builder methods
	//
	
	public final Block declBlock() {
		return declBlock;
	}
	
	// TODO: don't use directly
	public final Block afterBlock() {
		return afterBlock;
	}
	
	public final Block matchBlock() {
		return matchBlock;
	}
	
	public final Block noMatchBlock() {
		return noMatchBlock;
	}
	
	/**
	 * The finally block belongs to the same try statement, so it runs after the try body,
	 * including afterBlock.
	 */
	public final Block finallyBlock() {
		return tryStmt.getFinallyBlock();
	}
	
	/**
	 * Get the body of the cursor loop. Don't add cursor body statements here.
	 * Use matchBlock() and noMatchBlock() instead. Return value is used to refactor, so not final.
	 * Also not this should "never" be called from outside of QueryCursor.
	 * 
	 * @return block
	 */
	protected Block tryBlock() {
		return tryBlock;
	}
	
	/**
	 * Binds the table's field values and then its metadata values to the row expression given by
	 * the subclass.
	 */
	public void defineFields(final GenerationContext genCtxt, int metaDataOperations) {
		tc.defineFieldValues(tc.getPlannableTable(), rowValue(), genCtxt);
		defineMetaData(genCtxt, metaDataOperations, rowValue());
	}
	
	public void defineMetaData(final GenerationContext genCtxt, int operations, Expr dataClassInstance) {
		tc.defineMetaData(genCtxt, operations, dataClassInstance, ctxt.getMetaData());
	}
	
	/**
	 * The assertion requires the tuple item to have the table's schema, so fields resolve by the
	 * same names and order as in the other overload.
	 */
	public void defineFields(final GenerationContext genCtxt, final TupleItem ti) {
		assert ti.getSchema().equals(tc.getPlannableTable().getSchema());
		// This is the fallback cursor.  It should look the same schema and order as the standard method one.
		tc.defineFieldValues(ti, rowValue(), genCtxt);
	}
	
	public final void setLimit(final CExpr cExpr) {
		limit = cExpr;
	}
	
	//
	// Support for delete and update cursors
	//
	
	public boolean isDeleteCursor() {
		return deleteCursor;
	}
	
	/**
	 * A delete cursor is always also a write cursor.
	 */
	public void setDeleteCursor() {
		setWriteCursor();
		deleteCursor = true;
	}
	
	public boolean isWriteCursor() {
		return writeCursor;
	}
	
	public void setWriteCursor() {
		writeCursor = true;
	}
	
	//
	// Row number
	//
	
	public CounterGen getRowNumber() {
		return rowNumber;
	}
	
	//
	// Sort support
	//
	
	public void addSorting(OrderDefinition order) {
		// Sorting can be added only once; a second call fails the assertion when assertions are
		// enabled.
		assert sortOrder == null;
		this.sortOrder = order;
	}
	
	//TODO:  use local table instead of this.
	public abstract Expr rowValue();
	
	//
	// Parameter support.
	//
	
	public void setArgs(CMethodArguments methodArgs, TupleItem argsTupleItem) {
		this.args = methodArgs;
		this.argsTupleItem = argsTupleItem;
	}
	
	//
	// Distinct and aggregation support
	//
	
	public void setAggregateCursor(AggregateExpr[] aggExprs, CExpr[] groupBy, Schema resultSchema) {
		// Aggregation is rejected for a cursor already marked for deletion.
		if (isDeleteCursor()) throw new UnsupportedOperationException("Cannot delete while aggregating");
		this.aggExprs = aggExprs;
		this.groupBy = groupBy;
		this.resultSchema = resultSchema;
		// Checks that the result schema's column types equal the aggregate expressions' types,
		// position by position.
		assert(Arrays.equals(CUtil.toCTypes(resultSchema), CUtil.toCTypes(Arrays.asList(aggExprs))));
	}
	
	@Override
	public void refactor(RefactorContext ctxt) {
		// Pushing this cursor as parent lets statements inside declBlock see it during
		// refactoring; the pop must match the push.
		ctxt.pushParent(this);
		this.declBlock.refactor(ctxt);
		ctxt.popParent(this);
	}

	@Override
	protected void refactorStatement(
			RefactorContext context, Type type,
			Expr ins, boolean isStatic) {
		declBlock.doRefactorStatement(context, type, ins, isStatic);
	}
	
	@Override
	public List<Stmt> getStatements() {
		return declBlock.getStatements();
	}
	@Override
	public void accept(IStatementContainerVisitor v) {
		// Visits declBlock's unexpanded statements directly, not the cursor itself.
		declBlock.getUnExpandedStatements().forEach(s -> v.visit(s));
	}
	@Override
	public <T extends Stmt> T add(T stmt) {
		// Statements go into the builder blocks instead of into the cursor.
		throw new UnsupportedOperationException("not supported yet for Querycursor");
	}
	@Override
	public void insertFirst(Stmt stmt) {
		throw new UnsupportedOperationException("not supported yet for Querycursor");
	}

	@Override
	public boolean isEmpty() {
		throw new UnsupportedOperationException("not supported yet for Querycursor");
	}
	

	/**
	 * Keeps lastStatement in the final slot however many statements are added.
	 */
	private static class BlockWithLastStatement extends Block {
		private final Stmt lastStatement;
		private BlockWithLastStatement(final String comment, final Stmt lastStatement) {
			super(comment);
			this.lastStatement = lastStatement;
			// super.add is used because the overridden add would first overwrite the last slot of
			// an empty list.
			super.add(lastStatement);
			checkLast();
		}
		
		@Override
		public <T extends Stmt> T add(final T stmt) {
			checkLast();
			assert stmt != lastStatement;
			// Overwrites the final slot with the new statement and then appends lastStatement
			// again. For example, [a, after] plus b becomes [a, b] and then [a, b, after].
			getUnExpandedStatements().set(getUnExpandedStatements().size() - 1, stmt);
			super.add(lastStatement);
			checkLast();
			return stmt;
		}
		
		void checkLast() {
			assert getUnExpandedStatements().size() > 0;
			// The check uses identity, so an equal but different statement does not count as the
			// last statement.
			assert getUnExpandedStatements().get(getUnExpandedStatements().size() - 1) == lastStatement
				: getUnExpandedStatements().get(getUnExpandedStatements().size() - 1) + " vs " + lastStatement;
		}
	}
}
