package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;

/**
 * Generate runtime table classes for query table.
 *
 * Each apptable should have a single query table gen helper created for that apptable.
 */
public abstract class QueryTableGen {
	public static final String DELTA_STREAM_PREFIX = "_SB_delta_";
	public static final int PRIMARY_INDEX_ID = 0;

	private final ItemGenerationContext itemGenCtxt;
	
	private final Relation relation;

	//TODO could be defined with variance (or subtype in scala).
	private FieldDecl tableField;
	private final DataClassGen rowDataClass;
	private final ClassDecl containingClass;
	
	private Class<? extends RuntimeTable> declaredTableClass; 
	
	private boolean truncateOnShutdown = false;

	/**
	 *
	 * @param itemGenCtxt
	 * 		ItemGenerationContext for the class(ie module) hosting this table.
	 */
	public QueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation, Class<? extends RuntimeTable> declaredTableClass) {
		this.itemGenCtxt = itemGenCtxt;
		this.relation = relation;
		this.declaredTableClass = declaredTableClass;
		this.containingClass = itemGenCtxt.getContainingModule(); 
		// getHiddenSchema goes through relation, so relation must be assigned before this line.
		rowDataClass = DataClassCache.createSharedDataClass(getHiddenSchema());
	}

	public ClassDecl getContainingClass() {
		return containingClass;
	}
	
	protected FieldDecl getTableField() {
		return tableField;
	}
	
	protected ItemGenerationContext getGenerationContext() {
		return itemGenCtxt;
	}

	/**
	 * Call to indicate truncate should occur on shutdown.
	 */
	public void setTruncateOnShutdown() {
		this.truncateOnShutdown = true;
	}

	/**
	 * Perform generation.
	 */
	public void generate() {
		addTableClassDeclaration();
		// This call creates tableField. The truncate and shutdown code below dereference it, so it
		// must run first.
		registerAndInitializeTable(itemGenCtxt.getInitBlock(InitLevels.Blocks.METADATA));
		// generate the delta stream listener if the table has a delta stream.
		maybeCreateDeltaStreamListener();

		// look for truncate trigger, call deleteAll on table if set.
		if (truncateOnShutdown) {
			// deleteAll is inserted at the front of the shutdown block, so it runs before the
			// shutdown call appended below. EvalException from it is routed to logException.
			Try tryCatch = new Try();
			// No options for delete all.
			tryCatch.insertFirst(tableField.call("deleteAll", CG.literal(QueryTypecheckInfo.QueryScope.LOCAL_NODE)));
			tryCatch.logException(EvalException.class);
            itemGenCtxt.getShutdownBlock().insertFirst(tryCatch);
		}
		// The shutdown call is skipped at runtime when the table field is still null.
		If ifNotNull = new If().addTo(itemGenCtxt.getShutdownBlock());
		ifNotNull.addCondition(tableField.isNotNull()).add(tableField.call("shutdown")); //TODO could drop isNotNull if Appdoc (ie StreamGen?) guarantees table is not null
	}

	/**
	 * Perform all class specification. Should add class declaration to module passed in, and extend RuntimeTable
	 */
	protected abstract void addTableClassDeclaration();

	private void maybeCreateDeltaStreamListener() {
		Stream deltaStream = getAppTable().getDeltaStream();
		if (deltaStream != null) {
			DeltaStreamListenerGen lg = new DeltaStreamListenerGen(this, deltaStream);
			lg.generate();
		}

	}

	//Not "private" in case the appdoc knows about the name. Better way?
	//Unless the runtimetable can delegate back to the appModule instead.
	protected void registerAndInitializeTable(IStmtContainer initBlock) {
		// modifiers: 2 (private)
		tableField = new FieldDecl(declaredTableClass, getGloballyUniqueName("Table"), Modifier.PRIVATE);
		containingClass.add(tableField);

		Expr createNewTable = createNewTableExpr();
		initBlock.add(tableField.assign(createNewTable));

		// TODO Is this necessary? Nobody seems to use it...
		initBlock.add(new MethodCall(null, "registerTable",
				CG.literal(getName()),
				tableField.ref()));
	}

	protected abstract Expr createNewTableExpr();

	public Expr getCaptureManager(final Expr tableRef) {
		return tableRef.call("getContainingModule").call("getCaptureManager");
	}
	
	/**
	 * Return a variable name that uniquely identifies the table within the scope of the module.
	 *
	 * @param suffix
	 *    A suffix to distinguish the variable
	 * @return
	 *    A safe variable name for the table
	 */
	protected String getGloballyUniqueName(String suffix) {
		// The containing class name makes the name unique across modules. For class "Mod" and
		// mangled name "T", this gives "QT_ModT_Table" before makeJavaSafe. There is no separator
		// between the two parts.
		return Util.makeJavaSafe("QT_" + containingClass.getType().getLastComponent() + AppGenUtil.mangle(getName()) + "_" + suffix);
	}

	/**
	 * Return a variable name that identifies the table within the module.
	 *
	 * @param suffix
	 *    A suffix to distinguish the variable
	 * @return
	 *    A variable name for the table
	 */
	public String createName(String suffix) {
		// Without the class name, this is unique only within one module.
		return "QT_" + AppGenUtil.mangle(getName()) + "_" + suffix;
	}

	/**
	 * The counter is static, so it is shared by every QueryTableGen. For example, the first call
	 * with suffix "x" gives "QT_<mangled>_x0", and the next gives "x1".
	 */
	private static int uniqueNameCounter = 0;
	public String createUniqueName(String suffix) {
		return createName(suffix + uniqueNameCounter++);
	}

	/**
	 * Return the ApplicationGen table for this QT.
	 */
	public final AppQueryTable getAppTable() {
		return relation.getDelegateAppQueryTable();
	}
	
	public final Relation getRelation() {
		return relation;
	}

	protected final String getName() {
		return getAppTable().getName();
	}

	protected final Schema getHiddenSchema() {
		return getAppTable().getHiddenSchema();
	}

	protected final Schema getVisibleSchema() {
		return getAppTable().getSchema();
	}

	/**
	 * Returns the shared data class for the table's hidden schema.
	 * @return
	 */
	public DataClassGen getRowDataClass() {
		return rowDataClass;
	}

	public final Expr getRuntimeTable() {
		// Valid only after registerAndInitializeTable; before that, tableField is null and this
		// throws NullPointerException.
		return tableField.ref(new This(getContainingClass().getType()));
	}

	public final GenerationContext newGenerationContext (IStmtContainer block, ClassDecl enclosingClass) {
		// TODO move to a module poolgen? after refactor 2
		GenerationContext ret = new GenerationContext(block, enclosingClass);
		// Every new context gets all application constants defined, so generated expressions can
		// refer to them.
		for (ConstantItem ci: itemGenCtxt.getAppgen().getApp().getConstants()) {
			// Can there be parent items? What are we accessing anyway?
			ret.defineField(ci.getTupleHandle(), ci.getLocatedName(), ci.getExpr().calculate(ret));
		}
		return ret;
	}

	@Override
	public String toString() {
		return "QueryTableGen [itemGenCtxt=" + itemGenCtxt + ", relation="
				+ relation + ", tableField=" + tableField + ", rowDataClass="
				+ rowDataClass + ", containingClass=" + containingClass
				+ ", declaredTableClass=" + declaredTableClass + "]";
	}
}
