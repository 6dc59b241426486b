package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.qt.gen.CounterGen;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.Subst;
import com.melnodor.sb.util.LocatedString;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds compile time information associated with a query operator/
 * {@link AppQueryTable} pair.
 */
public abstract class QueryTypecheckInfo extends TypecheckInfo implements OperatorWithData {

    /**
     * No-match output mode:
     * <li>Nothing - no output values.</li>
     * <li>Null - NULL values.</li>
     * <li>Explicit - explicitly provided values.</li>
     */
    public enum NoMatchMode implements AltNamedEnum {
        /**
         * NOTHING accepts either of two names.
         */
        NOTHING("output-no-match-nothing", "output-no-match-none"), //$NON-NLS-1$ //$NON-NLS-2$
        NULL("output-no-match-null"), //$NON-NLS-1$
        EXPLICIT("output-no-match-explicit"); //$NON-NLS-1$

        private List<String> names;

        private NoMatchMode(String... names) {
            this.names = Arrays.asList(names);
        }

        public List<String> altNames() {
            // Callers get a read-only view of the names.
            return Collections.unmodifiableList(names);
        }
    }

    /**
     * WriteFailMode can be set to IGNORE, FORCE (overwrite the row), UPDATE,
     * INSERT or OUTPUT_NO_MATCH.
     */
    public enum WriteFailMode implements AltNamedEnum {
        IGNORE("ignore"), //$NON-NLS-1$
        FORCE("force"), //$NON-NLS-1$
        UPDATE("update"), //$NON-NLS-1$
        INSERT("insert"), //$NON-NLS-1$
        OUTPUT_NO_MATCH("output-no-match"), //$NON-NLS-1$
        ;

        List<String> names;

        private WriteFailMode(String... names) {
            this.names = Arrays.asList(names);
        }

        public List<String> altNames() {
            return names;
        }
    }

    /**
     * Enum describing the possible types of writes
     */
    public enum WriteType {INSERT, UPDATE}

    /**
     * How the rows a query reads or writes are chosen: all rows, by the primary or a secondary index's
     * field values, or by a where expression.
     */
    public enum WhereMode {ALL_ROWS, PRIMARY_INDEX, SECONDARY_INDEX, EXPRESSION}

    /**
     * Operations performed by query.
     */
    public enum QueryOperation {
        READ,
        WRITE,
        DELETE,
        TRUNCATE
    }

    /**
     * Operator returns matching row or index (tuple of keys).
     */
    public static final String OPERATION_READ = "read"; //$NON-NLS-1$

    /**
     * Operator writes value (fields) to a persistent table.
     */
    public static final String OPERATION_WRITE = "write"; //$NON-NLS-1$

    /**
     * Specific write mode where values are inserted only if no duplicate
     * generated.
     */
    public static final String WRITE_INSERT = "insert"; //$NON-NLS-1$

    /**
     * Specific write mode where existing row/index matching passed value
     * is updated.
     */
    public static final String WRITE_UPDATE = "update"; //$NON-NLS-1$

    /**
     * Operator deletes values (fields) from a persistent table if primary key
     * matches.
     */
    public static final String OPERATION_DELETE = "delete"; //$NON-NLS-1$

    /**
     * Delete all content from the table.
     */
    public static final String OPERATION_TRUNCATE = "truncate"; //$NON-NLS-1$

    /**
     * Substitutor which prefixes referenced terms with a stream name to generate
     * unambiguous SQL.  If tuple contains {@code (x, y, z)} and target expression is
     * {@code x + 1} will become {@code input.x + 1}.  If {@code x} field does not
     * exist in the tuple, it may either be a parameter name or a qualified field
     * name, such as {@code stream.x} or {@code table.x}, and is therefore left unchanged.
     */
    public static class FieldQualifier implements SQLRep.StringProcessor {
        private final Schema schema;
        private final String name;

        /**
         * Create a new field qualifier which will check to see if a token found in
         * a process string represents a field name in the given {@code op.getInput(0)}
         * schema.
         */
        public FieldQualifier(Operator op) {
            final Stream stream = op.getInput(0).getStream();
            this.schema = stream.getSchema();
            this.name = stream.getName();
        }

        public FieldQualifier(Schema schema, String qualifierName) {
            this.schema = schema;
            this.name = qualifierName;
        }


        public String process(final String input) {
            return Subst.subst(input, PATTERN, new Subst.Substitution() {
                public String substitute(Matcher matcher) {
                    final String value = matcher.group(1);
                    // Search backwards in the input string for either beginning of
                    // string or a period character
                    int index = matcher.start(1) - 1;
                    // Whitespace is skipped backwards first, so a token written as "stream . x" is
                    // still seen as following a period, the same as "stream.x".
                    while (index >= 0 && Character.isWhitespace(input.charAt(index))) {
                    	index--;
                    }

                    if (index >= 0 && input.charAt(index) == '.') {
	                    // matches a previous period so the raw value *is* the qualifier
                        // this is to avoid rewriting a value like "stream.script.version" as
                        // "mangled-stream-name.script.version".
                        return value;
                    } else if (schema.getFieldIndex(value) >= 0) {
                        // A known input field gets qualified. With schema (x, y, z), "x + 1"
                        // becomes SQLRep.mangleStreamName(name) + ".x + 1"; "y" and "z" are
                        // handled the same way wherever they appear.
                        return SQLRep.mangleStreamName(name) + "." + value;
                    } else {
                        // Tokens that are not fields of the input schema, such as parameter names,
                        // numbers or the first part of a qualified name, are returned unchanged.
                        return matcher.group(1);
                    }
                }
            });
        }

        /**
         * Matches every maximal run of word characters, so digit-only tokens like "1" also reach
         * the substitution and fall through unchanged unless the schema has a field of that name.
         */
        private static final Pattern PATTERN = Pattern.compile("\\b(\\w+)\\b");
    }

    protected final AppQueryTable qt;
    private CExpr limit;
    private CounterGen rowNumber;
    private TargetList targetList;

    /**
     * A null binding collection is allowed and leaves nothing to rewrite.
     */
    protected static void rewriteNamedCExprs(NamedSimpleExprBindings in, TupleHandle from,
    	TupleHandle to, Map<String, String> fieldNameMap)
    {
    	if (in == null) {
    		return;
    	}
    	for (NamedSimpleExprBinding b : in) {
    		rewriteNamedCExprs(b, from, to, fieldNameMap);
    	}
    }

    protected static void rewriteNamedCExprs(NamedSimpleExprBinding in, TupleHandle from,
    	TupleHandle to, Map<String, String> fieldNameMap)
    {
    	if (in == null) {
    		return;
    	}
    	TargetedSimpleExpr[] exprs = in.getExprs();

    	for (int i = 0; i < exprs.length; ++i) {
	    	// Null slots are skipped and stay null; other slots are replaced in place with their
	    	// rewritten expression.
	    	if (exprs[i] != null) {
		    	TypedExpr tmp = exprs[i].rewrite(from, to, fieldNameMap);
		    	assert tmp != null && tmp.getClass().isAssignableFrom(TargetedSimpleExpr.class);
		    	exprs[i] = (TargetedSimpleExpr) tmp;
	    	}
    	}
    }

    protected QueryTypecheckInfo(Schema[] outputSchemas, AppQueryTable qt) {
        super(outputSchemas);
        this.qt = qt;
    }

	public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap)
	    throws ExprException
	{
		// Only the limit is rewritten here, and a null limit stays null.
		if (limit != null)
			limit = (CExpr)limit.rewrite(from, to, fieldNameMap);
	}

    /**
     * @return scope of query.
     */
    public final QueryScope getQueryScope() {
        return queryScope;
    }

    /**
     * @param scope scope of query.
     */
    public final void setQueryScope(QueryScope scope) {
        this.queryScope = scope;
    }

    /**
     * Queries run on the local node until setQueryScope says otherwise.
     */
    private QueryScope queryScope = QueryScope.LOCAL_NODE;

    /**
     * @return referenced table.
     */
    public final AppQueryTable getQueryTable() {
        return qt;
    }

    /**
     * Sets the limit on the number of rows to return for a read, or number of
     * rows to affect for a write.
     *
     * @param limit CExpr specifying limit on the number of rows to process.
     */
    public void setLimit(CExpr limit) {
        this.limit = limit;
    }

    /**
     * Return an explanation of what may happen if the typechecked query is
     * executed, i.e. what action may occur on a table. The explanation
     * consists of zero or more lines, each terminated by a newline character.
     *
     * @return explanation of what query will do.
     */
    public abstract String getExplanation();

    /**
     * Returns true if the operator will write to a backing table.
     */
    public boolean modifiesTable() {
        // Base default: every query operator counts as writing, unless a subclass overrides this.
        return true;
    }

    /**
     * Get the row lookup plan given this operator.
     *
     * @return the query plan
     */
    public abstract QueryPlan getPlan();

    /**
     * Gets the specified limit (possibly <code>null</code>) on the number of
     * rows to return for a read or number of rows to affect for a write.
     *
     * @return CExpr specifying limit.
     */
    public final CExpr getLimit() {
        return limit;
    }

    /**
     * Sets the parse tree for the "returning ..." clause.
     *
     * @param targetList the AST for the "returning ..." clause or null if none exists
     */
    public void setTargetList(TargetList targetList){
    	this.targetList=targetList;
    }

    /**
     * Returns the parse tree for the "returning ..." clause, as passed to the
     * setter method.
     *
     * @return the AST for the "returning ..." clause or null if none exists
     */
    public TargetList getTargetList() {
        return this.targetList;
    }

    /**
	 * Returns the output exprs of this operator, corresponding 1-1 with the
	 * output schema.
     */
    public abstract CExprList getOutputExprs();

    protected void warnIfVerbotenQualifiers(SQLRep rep, List<String> verbotenQualifiers) {
        // Precondition: a target list must have been set, because a null from getTargetList() is
        // dereferenced here.
        List<LocatedString> qualifiers = getTargetList().getTopLevelQualifiers();
        for (LocatedString qualifierName : qualifiers) {
            if (verbotenQualifiers.contains(qualifierName.toString())) {
                    rep.addLineWarning(MessageFormat.format("qualifier \"{0}\" not supported by StreamSQL", qualifierName));
            }
        }
    }


    protected final void printReturning(SQLRep rep, Operator op)
    	throws NoSQLRepException
    {
        printReturning(rep, op, null);
    }


    protected final void printReturning(SQLRep rep, Operator op, List<TargetedExpr> aggList)
        throws NoSQLRepException
    {
        // Operators without outputs print no RETURNING clause at all.
        if (op.getOutputCount() > 0) {
            rep.print("RETURNING ");
            // Pairs are (word, replacement): "old", "new" and "current" all become the table name,
            // and "input" becomes the mangled name of input stream 0.
            SQLRep.WordSubstitutor wordSub = new SQLRep.WordSubstitutor(
                new String[] { "old", SQLRep.getTableName(qt),
                               "new", SQLRep.getTableName(qt),
                               "current", SQLRep.getTableName(qt),
                               "input", SQLRep.mangleStreamName(op.getInput(0).getStream()) });
            // With an aggregate list, no output schema is passed; otherwise the output exprs are
            // printed against the schema of output stream 0.
            if (aggList != null) {
                rep.print(aggList, op, null,
                          null, wordSub);
                rep.println();
            } else {
            	rep.print(getOutputExprs(), op, op.getOutput(0).getStream().getSchema(),
            		     null, wordSub).println();
            }
            // The INTO clause always follows the RETURNING list.
            rep.printInto(op);
        }
    }


    public enum OrderByDirection {
        NONE,
        ASCENDING,
        DESCENDING
    }

    public enum PreloadedMode {
        EMPTY,
        FILE,
        TEXT
    }

    public enum PreloadFormat {
        CSV,
        TSV,
        JSON
    }

    public enum PreloadHeaderHandling {
        IGNORE, KEEP
    }

    /**
     * Controls how a query operator is run on a cluster.
     */
    public enum QueryScope implements AltNamedEnum {
        LOCAL_NODE ("local-node"),
        CLUSTER_WIDE("cluster-wide");

        private List<String> m_names;
        @Override public List<String> altNames() {
            return m_names;
        }

        QueryScope(String ...names){
            m_names = Arrays.asList(names);
        }
    }

    /**
     * Null/empty value.
     * @return null, no values
     */
    public NamedSimpleExprBindings getFallbackValues() {
        // The base class has no fallback values, so warnIfNoMatch does nothing unless a subclass
        // overrides this.
        return null;
    }

    /**
     * By default the IR parameters are ignored and the fallback values are reused.
     */
    public NamedSimpleExprBindings getOperationExceptionValues(QueryOperatorParamsIr irParams) {
        return getFallbackValues();
    }

    /**
     * Report output-no-match for the read query operators.
     * @param rep to warn on
     * @param op to check
     */
    protected void warnIfNoMatch(SQLRep rep, Operator op) {
        // check fallback values is not null
        if (getFallbackValues() != null) {
            // check each binding
            for (NamedSimpleExprBinding b : getFallbackValues().getBindings()) {
                // check only the table
                if (b.getTupleItem().getTupleHandle() == qt.getTupleHandle()) {
                    // iterate through the values
                    for (TargetedSimpleExpr expr : b.getExprs()) {
                        try {
                            final Object v = expr.getStaticValue();
                            // A static null is what the no-match case supports, so it raises no
                            // warning.
                            if (v == null) continue;
                            // Report if we still have a non-null value
                            rep.warn(MessageFormat.format(
                                "{0}: output for on-no-match is not supported on table {1}.  Field {2} is not null.",
                                op.getUserVisibleItem().getName(),
                                qt.getName(), expr.getName()));
                            // At most one warning is reported per call; the first non-null field
                            // ends the scan.
                            return;
                        } catch (StreamBaseException e) {
                            // A value that cannot be evaluated statically is treated as non-null
                            // and warned about in the same way.
                            rep.warn(MessageFormat.format(
                                 "{0}: output for on-no-match is not supported on table {1}.  Field {2} is not null.",
                                  op.getUserVisibleItem().getName(),
                                  qt.getName(), expr.getName()));
                            return;
                        }
                    }
                }
             }
        }
    }

    /**
     * Set to first (usually only) value counter.
     * @param rowNumber
     */
    public void setRowNumber(CounterGen rowNumber) {
        this.rowNumber = rowNumber;
    }

    /**
     * Only the name "rowNumber" is recognised. Any other name, or a call made before setRowNumber,
     * yields null.
     */
    public CounterGen getCounter(String counterName) {
    	if ("rowNumber".equals(counterName))
    		return this.rowNumber;
    	else
    		return null;
    }

    @Override
    public abstract OpGenerator createGenerator();

    /**
     * Create a NamedExprBinding with the qt, as target and a null value for all
     * items in the table schema.
     *
     * @return binding of null values for all table fields
     */
    public static NamedSimpleExprBinding createNoMatchNulls(AppQueryTable qt)  {
        // Builds one typed null per table field, in schema order, each named after its field.
        Schema schema = qt.getSchema();
        List<TargetedSimpleExpr> nullExprs = new ArrayList<TargetedSimpleExpr>();
        for (Schema.Field f : schema.getFields()) {
            CValue nullValue = CUtil.toCType(f).createNullValue();
            nullExprs.add(nullValue.createNamedSimpleExpr(f.getName()));
        }
        final NamedSimpleExprBinding noMatch = new NamedSimpleExprBinding(qt, nullExprs);
        return noMatch;
    }

    @Override
    public String toString() {
        return "QueryTypecheckInfo [qt=" + qt + ", limit=" + limit
                + ", rowNumber=" + rowNumber + ", queryScope=" + queryScope
                + ", targetList=" + targetList + "]->" + super.toString();
    }

}
