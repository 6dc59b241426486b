/*
 * Generates, at build time, the code for a JDBC operator: a private inner class of the input
 * method's enclosing class that extends JdbcSelect, JdbcUpdate or JdbcBatchUpdate, plus a private
 * field that holds one instance of it. generateForwards picks the variant.
 * generateInnerClassMember declares the class and field, adds error handling and shutdown, and
 * makes the input method forward each tuple to a generated run method. The define*Methods step
 * then adds the init-block code that builds the instance, the constructor, and the overrides that
 * bind parameters and push tuples downstream. Submethods made by defineSubmethod declare
 * EvalException, and their try blocks promote SQL failures into it.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.SchemaBuilder;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Pair;

import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * JDBC Operator generator 
 *
 */
public class JdbcGenerator extends OpGenerator {

    /**
     * The generated code reads tuples from the first input port and emits results on the first
     * output port.
     */
    private static final int INPUT_PORT = INPUT(0);
    private static final int OUTPUT_PORT = OUTPUT(0);

    /**
     * Typecheck result. Its evaluator supplies the SQL, the parameter expressions, the result-set
     * schema and the data source settings that the private getters at the end read.
     */
    private final JDBCTypecheckInfo info;

    /**
     * The JDBC Field Registry contains mappings
     * of types needed to perform JDBC calls.
     */
    protected final JdbcFieldRegistry registry;

    public JdbcGenerator(JDBCTypecheckInfo info) {
        this.info = info;
        // info must be assigned before this line, because getQuoteStrings reaches the data source
        // settings through info.evaluator.
        registry = new JdbcFieldRegistry(getQuoteStrings());
    }

    @Override
    protected void generateForwards() {
        // A SELECT statement always gets the select class. Any other statement runs one update per
        // tuple when the batch size is 0, and uses the batch class for any other batch size; for
        // example, a batch size of 100 leads to generateBatchUpdate.
        if (getEvaluator().isSelect()) {
            generateSelect();
        } else if (getDataSourceInfo().getBatchSize() == 0) {
            generateUpdate();
        } else {
            generateBatchUpdate();
        }
    }

    /**
     * Generates and inner class for making SELECT calls
     * to the JDBC DataSource.
     * For each distinct call to the SELECT operator there will be a corresponding
     * inner class.
     */
    protected void generateSelect() {
        // In the returned pair, first is the inner class and second is the oplocal field that
        // holds its instance. defineSelectMethods fills in the class and adds the code that
        // creates the instance.
        Pair<InnerClassDecl, FieldDecl> member = generateInnerClassMember(JdbcSelect.class, "SQLSelect");
        defineSelectMethods(getExpressions(), member.first, member.second);
    }

    /**
     * Generates and inner class for making INSERT and UPDATE calls
     * to the JDBC DataSource.
     * For each distinct call to the UPDATE operator there will be a corresponding
     * inner class.
     */
    protected void generateUpdate() {
        Pair<InnerClassDecl, FieldDecl> member = generateInnerClassMember(JdbcUpdate.class, "SQLUpdate");
        defineUpdateMethods(getExpressions(), member.first, member.second);
    }

    /**
     * Sets the generated inner class member for batch calls
     * to the JDBC DataSource. This are actually the same class as SQLUpdate
     * but with methods overridden.
     */
    protected void generateBatchUpdate() {
        // The generated members are the same as in the update case; only the base class differs.
        Pair<InnerClassDecl, FieldDecl> member = generateInnerClassMember(JdbcBatchUpdate.class, "SQLBatch");
        defineBatchUpdateMethods(getExpressions(), member.first, member.second);
    }

    /**
     * This is code that sets up various bootstrap calls for the underlying JDBC calls.
     * This also makes an 'InnerClassMember' that is the class in charge of making
     * the actual JDBC calls.
     * @param clazz the inner class that should extend.
     * @param nameSuffix suffix for the generated class and field names.
     */
    protected Pair<InnerClassDecl, FieldDecl> generateInnerClassMember(Class<? extends JdbcBase> clazz, String nameSuffix) {
        GenerationContext genContext = newGenerationContext(INPUT_PORT);
        CMethodDecl parentMethod = getInputMethod(INPUT_PORT);
        ClassDecl parentClass = parentMethod.getEnclosingClass();

        // The class name is the mangled operator name, an underscore and the suffix. The field
        // name is "oplocal_" followed by the mangled name and suffix taken together, so select,
        // update and batch members get different names.
        InnerClassDecl classDecl = new InnerClassDecl(parentClass, AppGenUtil.mangle(getOperatorName()) + "_" + nameSuffix, Modifier.PRIVATE, clazz);
        FieldDecl fieldDecl = new FieldDecl(classDecl.getType(), "oplocal_" + AppGenUtil.mangle(getOperatorName() + nameSuffix), Modifier.PRIVATE);
        
        // Both are declared on the parent class so that the run submethod and the init and
        // shutdown blocks can refer to them.
        parentClass.add(classDecl);
        parentClass.add(fieldDecl);

        // The error handler is added here, so every variant gets the same override.
        genCallHandleError(classDecl);
        
        generateShutdown(fieldDecl);
        
        // run is a submethod of the input method that lives inside the inner class. The next line
        // makes the input method body pass its own input arguments through the field to run.
        CMethodDecl runDecl = parentMethod.subMethod(void.class, "run", Modifier.PUBLIC, classDecl);
        parentMethod.getBody().add(runDecl.callPassThrough(genContext, fieldDecl, runDecl.getInputArgs()));
        
        return new Pair<InnerClassDecl, FieldDecl>(classDecl, fieldDecl);
    }

    /**
     * Closeout actions for the JDBC call class.
     * Cancel any pending calls, return resources, etc.
     * @param fieldDecl
     */
    private void generateShutdown(FieldDecl fieldDecl){
        // The field is assigned only in the operators init block, so the generated null check
        // stops shutdown from calling into an instance that was never created.
        final IStmtContainer shutdownBlock = getItemGenerationContext().getShutdownBlock();
        final If ifNotNull = new If();
        shutdownBlock.add(ifNotNull);
        ifNotNull.addCondition(fieldDecl.isNotNull()).add(fieldDecl.call("shutdown"));
    }

    /**
     * '@Override's for existing JdbcBase methods. 
     *
     * @param expressions
     * @param classDecl
     * @param fieldDecl
     */
    protected void defineSelectMethods(CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl) {
        // The arguments must stay in the order of getCtorSelect's parameters, which go unchanged
        // to JdbcSelect's constructor: env, SQL, data source, callable flag, prepare-call flag,
        // output column, encoded text, timeout.
        getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS).add(fieldDecl.assign(fieldDecl.getType().New(
                new MethodCall(new This(), "getEnv"),
                CG.literal(getSql()),
                getDataSourceCG(),
                CG.literal(isUseCallableStatements()),
                CG.literal(getUsePrepareCall()),
                CG.literal(getOutputColumn()),
                CG.literal(getDataSourceInfo().getEncodedText()),
                CG.literal(getQueryTimeoutMs()))));
        
        // After the constructor, three overrides are generated. callSetStatement binds the
        // parameters, callPushResultsDownstream runs once per result row, and callPushNullOutput
        // handles the no-row case; the sendNullOutput setting decides whether that case emits a
        // tuple.
        getCtorSelect(classDecl);
        genCallSetStatement(expressions, classDecl, fieldDecl);
        genCallPushResultsDownstream(classDecl, fieldDecl);
        genCallPushNullOutput(classDecl, isSendNullOutput());
    }

    /**
     * '@Override's for existing JdbcBase methods. 
     *
     * @param expressions
     * @param classDecl
     * @param fieldDecl
     */
    protected void defineUpdateMethods(CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl) {
        // These are the same arguments as the select case but without the output column, matching
        // the parameters of genCtorUpdate.
        getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS).add(fieldDecl.assign(fieldDecl.getType().New(
                new MethodCall(new This(), "getEnv"),
                CG.literal(getSql()),
                getDataSourceCG(),
                CG.literal(isUseCallableStatements()),
                CG.literal(getUsePrepareCall()),
                CG.literal(getDataSourceInfo().getEncodedText()),
                CG.literal(getQueryTimeoutMs()))));
        
        genCtorUpdate(classDecl);
        genCallSetStatement(expressions, classDecl, fieldDecl);
        // Updates pass true, so the generated callPushNullOutput always sends a tuple whose
        // result-set fields are all null.
        genCallPushNullOutput(classDecl, true);                
    }
    

    /**
     * Batch updates reuse the update members unchanged.
     */
    protected void defineBatchUpdateMethods(CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl) {
         defineUpdateMethods(expressions, classDecl, fieldDecl);
    }

    /**
     * Get the method call to the DataSource
     */
    protected MethodCall getDataSourceCG() {
        // Builds a getEnv().getDataSource(name) expression, so the data source is looked up by its
        // configured name when the generated code runs.
        return new MethodCall((Expr)null, "getEnv").
        call("getDataSource", CG.literal(getDataSourceInfo().getDataSourceName()));
    }

    /**
     * Constructor for the Select Operation.
     * @param classDecl
     */
    private void getCtorSelect(InnerClassDecl classDecl) {
        // The parameters are declared in the order the select init block passes its arguments.
        VarDecl runtimeEnvDecl = new VarDecl(RuntimeEnv.class);
        VarDecl sqlDecl = new VarDecl(String.class);
        VarDecl dataSourceInfoDecl = new VarDecl(DataSourceInfo.class);
        VarDecl useCallableStmtsDecl = new VarDecl(Type.BOOLEAN);
        VarDecl usePrepareCallDecl = new VarDecl(Type.BOOLEAN);
        VarDecl outputColumnDecl = new VarDecl(Type.INT);
        VarDecl originalDataSourceEncoding = new VarDecl(Type.STRING);
        VarDecl queryTimeoutMs = new VarDecl(Type.INT);
        CtorMethodDecl ctorDecl = new CtorMethodDecl(classDecl, 0,
                runtimeEnvDecl, sqlDecl, dataSourceInfoDecl, useCallableStmtsDecl, usePrepareCallDecl, outputColumnDecl, originalDataSourceEncoding, queryTimeoutMs);
        ctorDecl.addThrows(StreamBaseException.class);
        
        // All eight parameters go to the JdbcSelect constructor in the same order. The constructor
        // declares StreamBaseException because the super constructor throws it.
        ctorDecl.add(new CallConstructor.CallSuper(runtimeEnvDecl, sqlDecl, dataSourceInfoDecl, useCallableStmtsDecl, usePrepareCallDecl, outputColumnDecl, originalDataSourceEncoding, queryTimeoutMs));
        
        classDecl.add(ctorDecl);
    }

    /**
     * Constructor for the Update Operation.
     * @param classDecl
     */
    private CtorMethodDecl genCtorUpdate(InnerClassDecl classDecl) {
        VarDecl runtimeEnvDecl = new VarDecl(RuntimeEnv.class);
        VarDecl sqlDecl = new VarDecl(String.class);
        VarDecl dataSourceInfoDecl = new VarDecl(DataSourceInfo.class);
        VarDecl useCallableStmtsDecl = new VarDecl(Type.BOOLEAN);
        VarDecl usePrepareCallDecl = new VarDecl(Type.BOOLEAN);
        VarDecl originalDataSourceEncoding = new VarDecl(Type.STRING);
        VarDecl queryTimeoutMs = new VarDecl(Type.INT);
        CtorMethodDecl ctorDecl = new CtorMethodDecl(classDecl, 0,
                runtimeEnvDecl, sqlDecl, dataSourceInfoDecl, useCallableStmtsDecl, usePrepareCallDecl, originalDataSourceEncoding, queryTimeoutMs);
        ctorDecl.addThrows(StreamBaseException.class);

        // A getParallelRoot() call is inserted after the env. JdbcUpdate's constructor therefore
        // receives one more argument than this generated constructor takes.
        ctorDecl.add(new CallConstructor.CallSuper(runtimeEnvDecl, new MethodCall("getParallelRoot"), sqlDecl, dataSourceInfoDecl, useCallableStmtsDecl, usePrepareCallDecl, originalDataSourceEncoding, queryTimeoutMs));
        
        classDecl.add(ctorDecl);
        
        return ctorDecl;
    }

    /**
     * Generates the method that binds the input expressions to the
     * parameters of the prepared statement, skipping the output column.
     * @param expressions
     * @param classDecl
     * @param fieldDecl
     */
    protected void genCallSetStatement(final CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl) {

        // The override that binds each input expression to its statement parameter.
        GenerationContext genContext = defineSubmethod(void.class, "callSetStatement", classDecl);
        
        // This try block promotes SQLException and StreamBaseException to EvalException, the only
        // checked exception the submethod declares.
        Try exPromoter = new Try();
        exPromoter.promoteException(SQLException.class, EvalException.class);
        exPromoter.promoteException(StreamBaseException.class, EvalException.class);
        genContext.add(exPromoter);
        
        // From here on, generated statements are placed inside the try block.
        genContext = genContext.push(exPromoter.getBlock());

        VarDecl executeVar = new VarDecl(PreparedStatement.class, null,
                new MethodCall(fieldDecl, "getPreparedStatement"));
        genContext.add(executeVar);

        // An output column of 0 means there is none. Otherwise it is registered as an out
        // parameter before any binding happens.
        if (getOutputColumn() != 0) {
            genContext.add(new MethodCall("registerOutParameter", CG.literal(getOutputColumn())));
        }

        if(expressions != null){
            // Parameter indexes are 1-based. columnNum advances on every pass, but expressionNum
            // advances only after a bind, so the output column is skipped. Example: output column
            // 2 and three expressions bind expression 0 to column 1, skip column 2, and bind
            // expressions 1 and 2 to columns 3 and 4.
            int columnNum = 1;
            for (int expressionNum = 0, exprCount = expressions.size() ; expressionNum < exprCount ; columnNum++) {
                if(columnNum == getOutputColumn()) 
                    continue;
                
                CExpr expression = expressions.get(expressionNum);
                CValue val = expression.calculate(genContext);
                
                // The functor is chosen by the value's data type. It supplies both the SQL type
                // used for setNull and the typed setter call.
                final JdbcFieldFunctor jdbcFunctor = registry.get(val.getType().getDataType());
    
                If nullIf = new If();
                Block nullBlock = nullIf.addCondition(val.nullExpr());
                int sqlType = jdbcFunctor.getSqlType();
                
                // A null value is bound with setNull and the functor's SQL type; any other value
                // uses the functor's set call.
                nullBlock.add(executeVar.call("setNull", CG.literal(columnNum), CG.literal(sqlType)));
                nullIf.getElseBlock().add(jdbcFunctor.createSetCall(genContext, executeVar, CG.literal(columnNum), val));
                
                
                genContext.add(nullIf);
                expressionNum++;
            }
        }
    }

    /**
     * This is what happens once a call comes back from JDBC. Basically
     * gets a value from the database and sets it into oplocals for the 
     * next Node to use.
     * @param classDecl
     * @param fieldDecl
     */
    private void genCallPushResultsDownstream(InnerClassDecl classDecl, FieldDecl fieldDecl) {
        GenerationContext genContext = defineSubmethod(void.class, "callPushResultsDownstream", classDecl);
    
        // values is sized to the field count. With zero fields, no try block or result-set read is
        // generated, and an empty list is sent downstream.
        final CExprList values = new CExprList(getResultSetSchema().getFieldCount());
        if (getResultSetSchema().getFieldCount() > 0) {
            final Schema.Field[] fields = getResultSetSchema().getFields();
            // columnTypes may be null, in which case -1 is passed to the functor as the column
            // type.
            final int[] columnTypes = getSchemaBuilder().getColumnTypes();
            final Try exPromoter = new Try();
            exPromoter.promoteException(SQLException.class, EvalException.class);
            genContext.add(exPromoter);
            
            genContext = genContext.push(exPromoter.getBlock());
            
            final VarDecl resultSet = new VarDecl(ResultSet.class, null, new MethodCall(fieldDecl, "getResultSet"));
            genContext.add(resultSet);
    
            final ArrayList<CType> types = new ArrayList<CType>(fields.length);
            for (int i = 0; i < fields.length; i++) {
                CType ctype = CUtil.toCType(fields[i]);
                types.add(ctype);
                JdbcFieldFunctor jdbcFunctor = registry.get(ctype.getDataType());
                
                int columnType = columnTypes == null ? -1 : columnTypes[i];
                final Expr columnIndex;
                // With user-specified column names, each column is read by field name. Otherwise
                // it is read by its 1-based position, so field 0 is column 1.
                if(isUserSpecifiedColumnNames()) {
                    columnIndex = CG.literal(fields[i].getName());
                } else {
                    columnIndex = CG.literal(i + 1);
                }

                Expr expr = new MethodCall(resultSet, jdbcFunctor.getGetter(), columnIndex);
    
                // The functor receives the getter expression, the column type, the index and the
                // result set, and returns the value that is added to values in field order.
                values.add(jdbcFunctor.generateAssignmentFromResultSet(genContext, columnType, ctype, expr, columnIndex, resultSet));
            }
        }

        genSendValuesDownstream(genContext, values);
    }

    /**
     * When a query yields no rows, send NULL output to the next operator - if configured.
     * @param classDecl
     * @param sendNullOutput
     */
    private void genCallPushNullOutput(InnerClassDecl classDecl, boolean sendNullOutput) {
        // The submethod is always defined, but its body stays empty when sendNullOutput is false.
        GenerationContext genContext = defineSubmethod(void.class, "callPushNullOutput", classDecl);

        if (sendNullOutput) {
            CExprList values = new CExprList();

            // A null schema leaves values empty, so the tuple is sent with no result-set fields
            // bound.
            if (getResultSetSchema() != null) {
                Schema.Field[] fields = getResultSetSchema().getFields();
                ArrayList<CType> types = new ArrayList<CType>(fields.length);
                
                for (int i = 0; i < fields.length; i++) {
                    CType ctype = CUtil.toCType(fields[i]);
                    types.add(ctype);

                    // Only scalar types can be set to null here. Any other type stops code
                    // generation with an Error.
                    if (ctype.isScalar()) {
                        CVarDecl colVal = new CVarDecl(ctype);
                        colVal.add(genContext);
                        colVal.setNull(genContext);
                        values.add(colVal);
                    }else{
                        throw new Error(MessageFormat.format("Unsuported datatype {0}", ctype.getDataType()));
                    }
                }
            }

            genSendValuesDownstream(genContext, values);
        }
    }

    /**
     * Implementation of the handle error method
     * @param classDecl
     */
    private void genCallHandleError(InnerClassDecl classDecl) {
        // The override takes its signature from JdbcBatchUpdate's callHandleError. Its first
        // argument, the exception, is passed to generateErrorCall together with the operator.
        MethodDecl handleErrorMethod = MethodDecl.override(JdbcBatchUpdate.class, "callHandleError");
        VarDecl except = handleErrorMethod.getArg(0);
        generateErrorCall(handleErrorMethod, getOperator(), 0, except);

        classDecl.add(handleErrorMethod);
    }

    /**
     * Creates the crossover point that happens as a result of calling
     * the JDBC inner class.
     * @param returnType
     * @param name
     * @param enclosingClass
     */
    protected GenerationContext defineSubmethod(Class<?> returnType, String name, ClassDecl enclosingClass) {
        // Each submethod hangs off the input method but is declared in the inner class and
        // declares EvalException, which matches the try-block promotions.
        CMethodDecl methodDecl = getInputMethod(INPUT_PORT).subMethod(returnType, name, Modifier.PUBLIC, enclosingClass);
        methodDecl.addThrows(EvalException.class);
        enclosingClass.add(methodDecl);

        /**
         * This is what reaches outside of the inner class
         * and can access the global context.
         */
        return newGenerationContextForMethod(methodDecl, 
                getOperator().getInput(INPUT_PORT), 
                new This(getItemGenerationContext().getContainingModule().getType()).
                call("getCaptureManager"));
    }

    /**
     * this is the sets outputs on a per row row basis.
     * @param genCtxt
     * @param values
     */
    private void genSendValuesDownstream(GenerationContext genCtxt, CExprList values) {
        // With no output ports, nothing is generated and values is ignored.
        if (getOutputCount() > 0) {
            final JDBCTypecheckInfo info = (JDBCTypecheckInfo) getTypecheckInfo();
            final CExprList outputs = new CExprList(info.getOutputExprs());
    
            final TupleItem tupleItem = info.getResultSetSchemaReference();
            
            /*
             * Bind each result set field by name so the output
             * expressions can refer to it.
             */
            if (tupleItem != null) {
                Schema resultSetSchema = tupleItem.getSchema();
    
                // Field i of the schema is paired with values.get(i), so values must hold one
                // entry per field in the schema's field order.
                for (int i = 0; i < resultSetSchema.getFieldCount(); i++) {
                    genCtxt.defineField(tupleItem.getTupleHandle(), resultSetSchema.getField(i).getName(), (CValue)values.get(i));
                }
            }
        
            // The output expressions are evaluated with these field bindings and emitted on the
            // output port.
            callOutputs(genCtxt, OUTPUT_PORT, outputs);
        }
    }

    private Evaluator getEvaluator() {
        return info.evaluator;
    }
    
    private String getSql() {
        return getEvaluator().getSQLForPreparedStatement();
    }

    protected CExprList getExpressions() {
        return getEvaluator().getExpressions();
    }

    private DataSourceInfo getDataSourceInfo() {
        return getEvaluator().getDataSourceInfo();
    }

    private boolean isUseCallableStatements() {
        return getEvaluator().getUseCallableStatements();
    }

    private boolean getUsePrepareCall() {
        return getEvaluator().getUsePrepareCall();
    }

    private int getOutputColumn() {
        return getEvaluator().getOutputColumn();
    }

    private Schema getResultSetSchema() {
        return getEvaluator().getResultSetSchema();
    }
    
    private boolean isUserSpecifiedColumnNames() {
        return getEvaluator().getUserSpecifiedColumnNames();
    }

    /**
     * This setting is read from the typecheck info itself, not from its evaluator.
     */
    private boolean isSendNullOutput() {
        return info.getSendNullOutput();
    }

    private SchemaBuilder getSchemaBuilder() {
        return getEvaluator().getSchemaBuilder();
    }

    protected String getPreformattedSql() {
        return getEvaluator().getPreformattedSql();
    }

    /**
     * The registry built in the constructor uses this data source flag.
     */
    protected boolean getQuoteStrings() {
        return getDataSourceInfo().quoteStrings();
    }
    
    protected int getQueryTimeoutMs() {
        return getEvaluator().getQueryTimeoutMs();
    }
}
