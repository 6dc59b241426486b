/*
 * Builds, compiles and loads a RuntimePreparedQuery subclass for one query over a plannable table.
 * Chained setters record the argument schema, predicate, aggregates, limit, order, delete mode and
 * sharing, and most of them append to a signature string whose MD5 names the generated class.
 * generate() plans the query and emits a runLoop method whose cursor hands each matching row to a
 * RowConsumer, then compiles the class and loads it. setArgs must run before setPredicate,
 * setAggregate and generate, because the expression contexts and the generated methods read
 * argsItem.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassTupleGen;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.dtm.runtime.DTMTable;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.RuntimePreparedQuery;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreparedQueryGen {
    /**
     * Sentinel for setLimit meaning no row limit; generate adds a limit to the cursor only when
     * the stored limit differs from it.
     */
    public static final int NO_LIMIT = -1;

    /**
     * Positions of the RuntimeTable and RowConsumer parameters in the runLoop declaration built by
     * generate; they must match the order of the Type array passed to MethodFactory.newDecl.
     */
    private static final int TABLE_IDX = 0;
    private static final int CONSUMER_IDX = 1;
    
    /**
     * Values of the compiler's MISC.TUPLEID property that generate recognizes when choosing how to
     * set tuple ids on emitted rows; any other value leaves ids unset.
     */
    private static final String HASH_AS_ID = "hash";
    private static final String SEQUENTIAL_ID = "sequential";
    
    private final PlannableTable pt;
    private final TypecheckEnv typecheckEnv;
    private final QueryTypecheckInfo.QueryScope queryScope;
    
    /**
     * Query settings filled in by the setters and read by generate; aggExprs stays null unless
     * setAggregate got a non-empty list, and only a non-null aggExprs switches the cursor to
     * aggregate mode.
     */
    private TupleItem argsItem;
    private int limit;
    private boolean delete;
    private QueryPlanner.Flag qpFlag;
    private AggregateExpr[] aggExprs;
    private CExpr[] groupBy;
    private CExpr where;
    private OrderDefinition orderBy;
    private boolean toBeShared;
    private boolean isDTMTable;
    /**
     * Set only when setDTMTable receives a DTMTable; generate passes it to the cursor context.
     */
    private DTMTable tb;
    private Schema resultSchema;
    
    /**
     * The string that is used to create the MD5 signature for the class.
     */
    private final StringBuilder queryRepMD5;
    
    public PreparedQueryGen(TypecheckEnv typecheckEnv,
                            PlannableTable table,
                            QueryTypecheckInfo.QueryScope scope) throws StreamBaseException {
        this.pt = table;
        this.typecheckEnv = typecheckEnv;
        this.queryScope = scope;
        // The signature starts with the table schema, so queries over differently shaped tables
        // get different class names.
        this.queryRepMD5 = new StringBuilder(pt.getSchema().toHumanString());
    }
    
    /**
     * Creates a new expression context for this query.
     * @return the new expression context
     */
    private ExprContext newExprContext() {
        // Expressions can refer to table columns under "current" or the table's name, and to query
        // arguments under "input"; argsItem must already be set by setArgs.
        final ExprContext ctxt = new ExprContext(typecheckEnv);
        ctxt.addFieldReferences("current", pt.getName(), pt);
        ctxt.addFieldReferences("input", argsItem);
        return ctxt;
    }
    
    /**
     * Same references as newExprContext, but every argument field is also marked constant in the
     * aggregate context.
     */
    private AggregateContext newAggregateContext() {
        final AggregateContext ctxt = new AggregateContext(newExprContext());
        ctxt.addFieldReferences("current", pt.getName(), pt);
        ctxt.addFieldReferences("input", argsItem);
        ctxt.markFieldReferencesConstant(argsItem);
        return ctxt;
    }

    public PreparedQueryGen setToBeShared(boolean toBeShared) {
        checkDeleteVSShared(delete, toBeShared);
        this.toBeShared = toBeShared;
        return this;
    }
    
    public PreparedQueryGen setArgs(Schema args) {
        // A null schema becomes the empty schema, so argsItem is never null after this call and
        // generate can read its schema.
        if (args == null) {
            args = Schema.EMPTY_SCHEMA;
        }
        argsItem = TupleItemFactory.create(args, "input");
        queryRepMD5.append(", argsSchema: ").append(args.toHumanString());
        return this;
    }
    
    public PreparedQueryGen setLimit(int limit) {
        // Only NO_LIMIT (-1) or a non-negative count is accepted, and this is checked only when
        // assertions are enabled.
        assert(limit == -1 || limit >= 0);
        this.limit = limit;
        queryRepMD5.append(", limit: ").append(limit);
        return this;
    }
    
    public PreparedQueryGen setOrder(OrderDefinition orderBy) {
        this.orderBy = orderBy;
        queryRepMD5.append(", order by: ").append(orderBy);
        return this;
    }
    
    /**
     * Sets the DTM table if the given table is one.
     */
    public PreparedQueryGen setDTMTable(RuntimeTable table) {
        // The assignment inside the condition recomputes isDTMTable on every call, while tb keeps
        // its earlier value when a non-DTM table is passed.
        if ((isDTMTable = table instanceof DTMTable)) {
            this.tb = (DTMTable) table;
        }
        return this;
    }
    
    public PreparedQueryGen setQueryPlannerFlag(QueryPlanner.Flag flag) {
        this.qpFlag = flag;
        queryRepMD5.append(", flag: ").append(flag);
        return this;
    }
    
    private final void checkDeleteVSShared(boolean delete, boolean toBeShared) {
    }
    
    public PreparedQueryGen setDelete(boolean delete) {
        checkDeleteVSShared(delete, toBeShared);
        this.delete = delete;
        queryRepMD5.append(", delete: ").append(delete);
        return this;
    }
    
    public PreparedQueryGen setPredicate(String predicate) throws ExprException {
        final ExprContext ctxt = newExprContext();
        // The parsed predicate is passed to QueryPlanner.plan in generate.
        this.where = ctxt.parse(LocatedString.wrap(predicate));
        queryRepMD5.append(", predicate: ").append(predicate);
        return this;
    }
    
    public PreparedQueryGen setAggregate(String[] aggregateExpressions, String[] groupBy) throws ExprException {
    	// A null or empty list returns at once and leaves aggExprs null, so generate builds a
    	// plain row cursor.
    	if (Util.isEmpty(aggregateExpressions)) {
    		return this;
    	}
    	final AggregateContext ctxt = newAggregateContext();
        this.aggExprs = new AggregateExpr[aggregateExpressions.length];
        // Group-by expressions are parsed first, in the same context as the aggregates, so their
        // constant marks are in place when the aggregate expressions are parsed.
        if (!Util.isEmpty(groupBy)) {
            this.groupBy = new CExpr[groupBy.length];
            for (int i = 0; i < groupBy.length; i++) {
                CExpr expr = ctxt.parse(groupBy[i]);
                markGroupByConstant(ctxt, expr);
                this.groupBy[i] = expr;
            }
        }
        for (int i = 0; i < aggregateExpressions.length; i++) {
        	this.aggExprs[i] = ctxt.parseAggregate(LocatedString.wrap(aggregateExpressions[i]));
        	if (this.aggExprs[i].getName() == null) { // if not AS clause, no name -> throw exception
        		throw new ExprException(Location.NOWHERE, MessageFormat.format("Expression {0} missing name", Util.quote(aggregateExpressions[i])));
        	}
        }
        // The result schema is built from the named aggregates; generate uses it both for the
        // aggregate cursor and for the createResultTuple factory.
        resultSchema = ExprUtil.createSchema(aggExprs);
        queryRepMD5.append(", exprs: "); appendStrs(aggregateExpressions, queryRepMD5);
        queryRepMD5.append(", group by: "); appendStrs(groupBy, queryRepMD5);
        return this;
    }

    /**
     * Joins strs with ", " or writes <EMPTY> for null or empty input; for example {"a","b","c"}
     * gives "a, b, c", and the loop leaves i at the last index so the final element is written
     * without a separator.
     */
    private static void appendStrs(String[] strs, StringBuilder target) {
        if (strs == null || strs.length == 0) {
           target.append("<EMPTY>");        
        } else {
            int i=0;
            for(i=0 ; i<strs.length-1 ; i++) {
                target.append(strs[i]).append(", ");
            }
            target.append(strs[i]);
        }
    }
    
    private void markGroupByConstant(final AggregateContext ctxt, CExpr expr) {
        // mark top-level group by field constant if it is used as group by field. Note
        // that we only mark the unwrapped version (unwrapped will remove casts).
        if (expr.getUnwrappedVersion() instanceof TupleFieldRef) {
            TupleFieldRef t = (TupleFieldRef) expr.getUnwrappedVersion();
            ctxt.markVariableConstant(t);
        }
    }
    
    /**
     * The steps run in a fixed order: plan, declare the class and its methods, configure the
     * cursor, finish its setup, and only then append the per-row statements to the match block
     * before compiling.
     */
    public Class<? extends RuntimePreparedQuery> generate() throws StreamBaseException {
        final QueryPlan plan;
        try {
            plan = QueryPlanner.plan(pt, where, orderBy, qpFlag, queryScope);
        } catch (QueryPlanner.NoQueryPlanException e) {
            throw new StreamBaseException("Could not plan query", e);
        }
        
        final AppGenResults agr = new AppGenResults();
        
        // The class name is the MD5 of the accumulated signature, so two generators configured
        // with the same recorded settings produce the same class name.
        final Type type = Type.forName("runtimepreparedquery.PreparedQuery_" + CGUtil.getMD5(queryRepMD5.toString()));
        final MainClassDecl clazz = new MainClassDecl(type, Modifier.PUBLIC, RuntimePreparedQuery.class);
        agr.addCompilableArtifact(clazz);
        clazz.addSuperConstructorCall();
        // The generated isShareable returns the toBeShared flag as a literal fixed at generation
        // time.
        MethodDecl meth = MethodDecl.override(PreparedQuery.class, "isShareable");
        clazz.add(meth);
        meth.add(new Return(CG.literal(this.toBeShared)));
        createTupleFactory(clazz, "createArgumentTuple", argsItem.getSchema());
         
        // runLoop(RuntimeTable, RowConsumer) is the generated body that walks the table; the
        // argument schema is passed as well and is later read back through getInputArgs for the
        // cursor.
        final CMethodDecl opMethod = MethodFactory.newDecl("runLoop",
                                                           Modifier.PROTECTED,
                                                           new Type[] {Type.forClass(RuntimeTable.class),
                                                                       Type.forClass(RowConsumer.class)},
                                                           argsItem.getSchema(),
                                                           clazz,
                                                           true);
        opMethod.addThrows(StreamBaseException.class);
        clazz.add(opMethod);
        
        GenerationContext env = opMethod.getBody();
        final Expr runtimeTable = opMethod.getSimpleDecl(TABLE_IDX);
        
        Expr rowTuple;
        ClassDecl containingClass;
        Expr objRef;
        
        if (toBeShared) {
            
            /* To make the query shareable, the per-table state is kept in a DataPackage
             * object that is looked up by runtime table.
             */
            
            InnerClassDecl dataPackageClass = new InnerClassDecl(clazz, "DataPackage", Modifier.PUBLIC | Modifier.STATIC);
            FieldDecl resultTupleField = new FieldDecl(DataClassTupleBase.class, "resultTuple", Modifier.PUBLIC);
            dataPackageClass.add(resultTupleField);
            clazz.add(dataPackageClass);
            
            FieldDecl dataMap = new FieldDecl(Map.class, "dataPackagesMap", Modifier.PUBLIC | Modifier.FINAL, new New(HashMap.class));
            clazz.add(dataMap);

            // Each runLoop call fetches the DataPackage for its table from the map; on first use
            // for that table it creates the package, stores it and fills its resultTuple from
            // createResultTuple, and later calls reuse that tuple.
            VarDecl dataPackage = new VarDecl(dataPackageClass.getType(), "dataPackage", dataMap.call("get", runtimeTable).cast(dataPackageClass.getType()));
            env.add(dataPackage);
            env = env.startIf(dataPackage.isNull());
            env.add(dataPackage.assign(dataPackageClass.getType().New()));
            env.add(dataMap.call("put", runtimeTable, dataPackage));
            
            VarDecl resultTupleFieldRef = resultTupleField.ref(dataPackage);
            env.add(resultTupleFieldRef.assign(new MethodCall("createResultTuple")));
            
            rowTuple = resultTupleFieldRef;
            env = env.endIf();
            
            containingClass = dataPackageClass;
            objRef = dataPackage;
        } else {
            
            // Without sharing, cursor state lives on the generated class itself and rows are
            // emitted through this.resultTuple.
            containingClass = clazz;
            objRef = new This();
            
            rowTuple = new FieldRef(new This(), "resultTuple");
        }
        
        // Generated code in this context takes its module from the runtime table passed to
        // runLoop.
        env.setModule(runtimeTable.call("getContainingModule")); 
        
        opMethod.defineFields(env, argsItem);
        
        // No metadata entries are given to the cursor context.
        List<QueryMetaData.Entry>  metaData = Collections.<QueryMetaData.Entry>emptyList();
        CursorContext cursorCtxt = new CursorContext(env, metaData, argsItem, containingClass, opMethod, objRef, isDTMTable, runtimeTable, queryScope);
        cursorCtxt.setRuntimeTable(tb);
        // The plan becomes a cursor that emits code into env; its options are set next, before the
        // cursor is added to env and finishSetup runs.
        QueryCursor cursor = plan.execute(new TableConsumerGen(runtimeTable, pt), cursorCtxt);
        
        cursor.setArgs(opMethod.getInputArgs(), argsItem);
        
        // For example, setLimit(10) gives the cursor a literal limit of 10, while NO_LIMIT skips
        // this step.
        if (limit != NO_LIMIT) {
            cursor.setLimit(CValue.literal(limit));
        }
        if (delete) {
            cursor.setDeleteCursor();
        }
        // createResultTuple is generated only in aggregate mode, with the aggregate result schema.
        if (aggExprs != null) {
            cursor.setAggregateCursor(aggExprs, groupBy, resultSchema);
            createTupleFactory(clazz, "createResultTuple", resultSchema);
        }
        
        // finishSetup runs after every option is set and after the cursor has been added to env,
        // so it sees the final configuration.
        env.add(cursor);
        cursor.finishSetup(cursorCtxt);
        
        final Expr consumer = opMethod.getSimpleDecl(CONSUMER_IDX);
        
        // On each match the result tuple is reset and rebound to the cursor's row value, so the
        // consumer receives the same tuple object each time with new contents.
        cursor.matchBlock().add(rowTuple.call("reset"));
        cursor.matchBlock().add(rowTuple.call("setDataClass", cursor.rowValue()));
        
        String idImpl = CompilerProperties.getInstance().MISC.TUPLEID;
        if (SEQUENTIAL_ID.equals(idImpl)) {
            // With sequential ids a private counter starting at -1 is pre-incremented for each
            // row, so the first row gets id 0, the next 1, and so on.
            FieldDecl seed = new FieldDecl(Type.INT, CG.unique("seqIdSeed"), Modifier.PRIVATE, CG.literal(-1));
            clazz.add(seed);
            cursor.matchBlock().add(rowTuple.call("setTupleId", new Op.PreIncr(seed)));
        }
        else if (HASH_AS_ID.equals(idImpl)) {
            cursor.matchBlock().add(rowTuple.call("setTupleId", cursor.rowValue().call("hashCode")));
        }
        // The consumer call is added last, so the tuple is fully set, including its id, when it is
        // consumed.
        cursor.matchBlock().add(consumer.call("consume", rowTuple));
        
        // The class is compiled and then loaded by name from the compilation's class loader; a
        // missing class becomes a CompilationException.
        final CGCompilationResults res = agr.compile();
        
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends RuntimePreparedQuery> ret = 
                    (Class<? extends RuntimePreparedQuery>) res.getClassLoader().loadClass(type.getName());
            return ret;
        } catch (ClassNotFoundException e) {
            throw new CompilationException("Could not load compiled class", e);
        }
    }

    /**
     * Overrides the named RuntimePreparedQuery method to return a new data-class tuple for schema,
     * built from the table's module environment and the query's capture manager; generate uses it
     * for both the argument and the result factory.
     */
    private static void createTupleFactory(ClassDecl clazz, String methodName, Schema schema) {
        DataClassTupleGen argDCT = DataClassTupleGen.createTuple(schema);
        MethodDecl fact = MethodDecl.override(RuntimePreparedQuery.class, methodName);
        fact.add(new Return(argDCT.New(new MethodCall("getTable").
                                       call("getContainingModule").
                                       call("getEnv"),
                                       CG.literal(schema),
                       new This().call("getCaptureManager"))));
        clazz.add(fact);
    }
}
