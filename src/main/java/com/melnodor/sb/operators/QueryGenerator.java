/*
 * Generates code that runs a query against a table for each tuple on the single input port.
 * preGenerateSetup must run first: it records a row number, fetches the table generator, binds the
 * metadata and notes whether the table uses transactional memory, and generateForwards and
 * getCursorContext rely on those fields. generateForwards builds a cursor from the plan when one
 * exists and hands it, possibly null, to the subclass's setupGenQuery. It then calls genQuery with
 * the input context and the limit, and appends the table's log flush. Every input context is
 * pushed from one cached base context for port zero.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.gen.CursorContext;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.List;

/**
 * Currently acts as a wrapper around a TableConsumerGen which is a
 * wrapper around a runtime Table.
 */
public abstract class QueryGenerator extends OpGenerator {
	protected TableConsumerGen tc;
	protected List<QueryMetaData.Entry> metaData;
	private GenerationContext cachedContext;
	private boolean isDTM;

	protected GenerationContext getInputEnv() {
		return newGenerationContext(INPUT(0)).push(null);
	}
	/**
	 * Gets properly initialized cursor context
	 * @return the cursor context for this query
	 */
	protected final CursorContext getCursorContext() {
		// These assertions only run when assertions are enabled, so a missing operator or
		// typecheck info otherwise fails later with a null dereference.
		assert getOperator()!=null:this;
		QueryTypecheckInfo qti = (QueryTypecheckInfo) getOperator().getTypecheckInfo();
		assert qti!=null:this;

		// tc and metaData are set in preGenerateSetup, so this must not be called before it.
		return new CursorContext(getItemGenerationContext(),getInputEnv(),metaData,getOperator(),getInputMethod(0),isDTM,tc.getRuntimeTable(),qti.getQueryScope());
	}


	/**
	 * Called before genQuery to allow the specific implementation to
	 * do setup before we do the code that looks like a select
	 */
	protected abstract void setupGenQuery(QueryCursor plan);
	protected abstract void genQuery(GenerationContext genCtxt, CExpr limit);

	@Override
	protected void preGenerateSetup(ItemGenerationContext itemGenCtxt, Operator operator, CMethodDecl[] methods) {
		super.preGenerateSetup(itemGenCtxt, operator, methods);
		QueryTypecheckInfo qti = (QueryTypecheckInfo) operator.getTypecheckInfo();
        qti.setRowNumber(QueryMetaData.newRowNumber(itemGenCtxt.getContainingModule()));
		// The table generator is stored as a property under GEN_KEY on the query table; any other
		// kind of value there makes this cast throw ClassCastException.
		tc = (TableConsumerGen) qti.getQueryTable().getProperty(AppGenerator.GEN_KEY);
		//make sure metaData is set up prior to the operator generateForwards
		metaData = QueryMetaData.setupMetaDataBindings(tc, itemGenCtxt.getContainingModule(), qti);
		isDTM = qti.getQueryTable().getStorageMethod().isTransactionalMemory();

	}
	protected void callOutputs(GenerationContext genCtxt, CExprList output) {
		// Nothing is emitted when the operator has no outputs or output is null, so a subclass can
		// pass null to skip output.
		if(getOutputCount()>0 && output!=null) {
			callOutputs(genCtxt,OUTPUT(0),output);
		}
	}

	@Override
	protected GenerationContext newGenerationContext(int number) {
		// Only port 0 is accepted; any other number throws before anything is cached.
		if(number!=0)
			throw new RuntimeException("Query tables only have one input");
		// The first call creates and keeps the base context. Each later call pushes a fresh child
		// of that same context and never rebuilds it.
		if(cachedContext==null)  cachedContext = super.newGenerationContext(number);
		return cachedContext.push(cachedContext);
	}
	@Override
	protected final void generateForwards() {
		QueryTypecheckInfo qti = (QueryTypecheckInfo) getTypecheckInfo();
		GenerationContext inputGenCtxt = newGenerationContext(INPUT(0));
		setExplanation(qti.getExplanation());
        final QueryCursor cursor;
        // With no plan the cursor is null, so setupGenQuery implementations must accept null.
        if(qti.getPlan()==null){
            cursor = null;
        }else{
            CursorContext ctxt = getCursorContext();
            cursor = qti.getPlan().execute(tc,ctxt);
        }
        setupGenQuery(cursor);
		genQuery(inputGenCtxt,qti.getLimit());
		// The flush is added after the query code, so in the input method it runs after the
		// query's statements.
		inputGenCtxt.add(tc.flushLogs());
	}

	@Override
	protected Expr setupSizeExpr() {
	    return tc.getSize();
	}

	@Override
	public String toString() {
		return "QueryGenerator [tc=" + tc + ", metaData=" + metaData + ", cachedContext=" + cachedContext + ", isDTM=" + isDTM + "]->"+ super.toString();
	}
}
