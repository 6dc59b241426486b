/*
 * Shared base of the statements that change a table once per tuple of a stream. On its own,
 * modifyApp adds one query operator with no output. makeExpression wraps the same statement in an
 * expression whose schema is validated from the targets and whose modifyApp adds the operator that
 * writes them. Either way the work goes through addQueryOperator, which a subclass must override
 * because the base version always throws.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A statement that changes a table for each tuple of a stream (INSERT, REPLACE, UPDATE, DELETE,
 * TRUNCATE). Alone it is a statement; followed by a target list ({@code ... RETURNING}) it is an
 * expression whose output holds the targets.
 */
public abstract class SSQLTableModifyStatement extends SSQLStatement {

    protected final SSQLTable table;
    protected final SSQLStream stream;
    /**
     * The context in which the table's and the stream's fields are known; the statement's
     * expressions are bound through it.
     */
    protected final ExprContext ctxt;

    protected SSQLTableModifyStatement(SSQLTable table, SSQLStream stream, ExprContext ctxt) {
        this.table = table;
        this.stream = stream;
        this.ctxt = ctxt;
    }

    /**
     * @return the context the expressions of the statement are bound in: the fields of the table
     *         and of the stream are known in it
     */
    public ExprContext getExprContext() {
        return ctxt;
    }

    /**
     * Checks that the names the entries give are distinct, as they become the fields of one
     * output.
     *
     * @return the entries
     * @throws SSQLException whose cause is a {@link SchemaValidationException} naming the field
     *         given twice
     */
    public <T extends TargetedExpr> List<T> preserveInputs(List<T> entries) throws SSQLException {
        // Example: entries named a, b, a fail at the second a. Entries with a null name are never
        // compared.
        Set<String> names = new HashSet<String>();
        for (T e : entries) {
            String name = e.getNameString();
            if (name != null && !names.add(name)) {
                // The wrapped SchemaValidationException carries the same message and also names
                // the field; the error is located at the second entry.
                throw new SSQLException(Msg.format("Field {0} is given twice", name),
                        new SchemaValidationException(e, Msg.format("Field {0} is given twice", name), name), e);
            }
        }
        return entries;
    }

    /**
     * @return this statement as an expression that outputs the targets for each tuple acted on
     */
    public SSQLExpression makeExpression(List<TargetedExpr> targets) throws SSQLException {
        final Schema schema;
        try {
            // The schema is checked when the expression is made, so bad targets fail while the
            // statement is walked rather than when the application is modified.
            schema = com.melnodor.sb.typecheck.TypecheckInfo.createValidatedSchema(this,
                    new ArrayList<TargetedExpr>(targets), false);
        } catch (SSQLException e) {
            // SSQLExceptions pass through; other failures are wrapped and located at this
            // statement.
            throw e;
        } catch (StreamBaseException e) {
            throw new SSQLException(e, this);
        }
        // Captured for the anonymous expression, which builds the operator only when it is asked
        // to modify the application.
        final List<TargetedExpr> outputs = targets;
        SSQLExpression ret = new SSQLExpression() {
            @Override
            public Schema getOutputSchema() {
                return schema;
            }

            @Override
            public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
                // The input stream is looked up only now, so a subquery input is built when the
                // application is modified.
                addQueryOperator(app, stream.getStream(app), output, outputs);
            }
        };
        // The expression takes the statement's location, so its errors point there.
        ret.setLocation(getLocation());
        return ret;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // Null output and outputs mean a statement with no RETURNING.
        addQueryOperator(app, stream.getStream(app), null, null);
    }

    /**
     * Adds the query operator acting on the table for each tuple of the input.
     *
     * @param output the stream the operator writes the outputs to, or null
     * @param outputs the output expressions, or null
     */
    protected void addQueryOperator(SSQLApplication app, Stream input, Stream output, List<TargetedExpr> outputs)
            throws StreamBaseException {
        // Reached only when a subclass does not override this method: the statement fails, located
        // at itself, naming describe() and the table.
        throw new SSQLException(Msg.format("{0} of table {1} can not be built: there is no query operator typecheck",
                describe(), table.getName()), this);
    }

    /**
     * @return what the statement does, such as "DELETE"
     */
    protected abstract String describe();
}
