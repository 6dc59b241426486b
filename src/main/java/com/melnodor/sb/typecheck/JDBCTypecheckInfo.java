/*
 * Builds and holds the typecheck result of a JDBC operator, and createTypecheckInfo is the only
 * way to make one. It registers the result set's fields under the qualifier "table" in the
 * expression context, binds the target list against that context, validates the output schema, and
 * wraps everything with the evaluator. Failures go to the error collector rather than being
 * thrown, so the result may lack an output schema and hold an empty expression list.
 * createGenerator later chooses a Vertica or a generic JDBC generator from the evaluator's data
 * source.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.jdbc.activevoice.JdbcGenerator;
import com.melnodor.sb.jdbc.activevoice.VerticaGenerator;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the typecheck of a JDBC operator found: the evaluator of its statement, the schema of the
 * result set (known to the output expressions as "table"), and the output expressions.
 */
public class JDBCTypecheckInfo extends TypecheckInfo {
    /** The name under which output expressions refer to the fields of the result set. */
    public static final String RESULT_SET_QUALIFIER = "table";

    /** The evaluator of the statement; null if the typecheck failed. */
    public final Evaluator evaluator;
    private final TupleItem resultSetSchemaReference;
    private final List<TargetedSimpleExpr> outputExprs;
    private final boolean sendNullOutput;

    private JDBCTypecheckInfo(Schema outputSchema, Evaluator evaluator, TupleItem resultSetSchemaReference,
            List<TargetedSimpleExpr> outputExprs, boolean sendNullOutput) {
        if (outputSchema != null) {
            setOutputSchema(outputSchema);
        }
        this.evaluator = evaluator;
        this.resultSetSchemaReference = resultSetSchemaReference;
        this.outputExprs = outputExprs;
        this.sendNullOutput = sendNullOutput;
    }

    /**
     * Binds the target list against the input (already in the context) and the result set.
     * Problems go to errors; the info is made in any case.
     *
     * @param evaluator the evaluator of the statement, or null
     * @param resultSetSchema the schema of the result set, or null if there is none
     * @param targetList the target list, or null
     * @param exprCtxt the context of the input fields
     * @param sendNullOutput whether a tuple is sent when the statement returns no rows
     * @param errors collects the problems
     */
    public static JDBCTypecheckInfo createTypecheckInfo(Evaluator evaluator, Schema resultSetSchema,
            TargetList targetList, ExprContext exprCtxt, Boolean sendNullOutput, TypecheckErrors errors) {
        TupleItem resultSet = null;
        // Registration must happen before the binding below, or expressions naming "table" fields
        // would not resolve. With no result set schema nothing is registered and resultSet stays
        // null.
        if (resultSetSchema != null) {
            resultSet = TupleItemFactory.create(resultSetSchema, RESULT_SET_QUALIFIER);
            exprCtxt.addFieldReferences(RESULT_SET_QUALIFIER, resultSet);
        }
        // Starts empty rather than null, so getOutputExprs gives an empty list when there is no
        // target list or binding fails early.
        List<TargetedSimpleExpr> outputs = Collections.emptyList();
        Schema outputSchema = null;
        if (targetList != null) {
            try {
                outputs = targetList.bindSimpleExprs(exprCtxt);
                // The bound expressions are copied into a list of the wider TargetedExpr type that
                // createValidatedSchema takes. If bindSimpleExprs throws, outputs stays empty; if
                // only createValidatedSchema throws, outputs keeps the bound list while
                // outputSchema stays null.
                outputSchema = createValidatedSchema(targetList, new ArrayList<TargetedExpr>(outputs), true);
            } catch (TypecheckException e) {
                errors.error(e);
            }
        }
        // A null sendNullOutput counts as false.
        return new JDBCTypecheckInfo(outputSchema, evaluator, resultSet, outputs,
                sendNullOutput != null && sendNullOutput.booleanValue());
    }

    /**
     * @return the output expressions, in the order of the output fields
     */
    public List<TargetedSimpleExpr> getOutputExprs() {
        return outputExprs;
    }

    /**
     * @return the tuple item of the result set, or null if there is none
     */
    public TupleItem getResultSetSchemaReference() {
        return resultSetSchemaReference;
    }

    public boolean getSendNullOutput() {
        return sendNullOutput;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        // Each step guards against null, so a missing evaluator or missing data source info falls
        // through to the generic JdbcGenerator.
        if (evaluator != null && evaluator.getDataSourceInfo() != null && evaluator.getDataSourceInfo().isVertica()) {
            return new VerticaGenerator(this);
        }
        return new JdbcGenerator(this);
    }
}
