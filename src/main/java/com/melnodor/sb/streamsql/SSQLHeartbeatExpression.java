/*
 * Places a heartbeat operator after an input expression, keyed on one timestamp field of that
 * input. The constructor checks that the field exists and is a timestamp, then derives the output
 * schema. It also parses the period and slack intervals, rejecting a period of zero or less and a
 * negative slack. modifyApp then builds the chain: the input expression writes into an anonymous
 * intermediate stream, and the heartbeat operator reads that stream and writes to the given
 * output.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.HeartbeatTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Optional;

public class SSQLHeartbeatExpression extends SSQLExpression {

    private final SSQLExpression expr;

    private final Schema outputSchema;

    private final String field;

    private final IntervalExpr period;
    private IntervalExpr slack;

    /**
     * Zero timestamp interval. It is the bound for both the period and slack checks, and, wrapped
     * in ZERO_EXPR, it becomes the slack when none is given.
     */
    private static final Interval ZERO = Interval.zero(CType.TIMESTAMP);
    private static final IntervalExpr ZERO_EXPR = new IntervalExpr(ZERO);

    public SSQLHeartbeatExpression(SSQLApplication app,
            SSQLExpression input,
            AST heartbeatField,
            SBExpr periodAST,
            SBExpr slackAST) throws SSQLException {
        this.expr = input;
        this.field = heartbeatField.getText();
        // Make sure the "on field" exists and is a timestamp
        int index = expr.getOutputSchema().getFieldIndex(field);
        // getFieldIndex returns a negative index when the named field is missing from the input
        // schema.
        if (index < 0) {
            throw new SSQLException(
                    Msg.format(
                            "Field {0} does not appear in the source expression",
                            field), heartbeatField);
        }
        if (this.expr.getOutputSchema().getField(index).getDataType() != DataType.TIMESTAMP) {
            throw new SSQLException(
                    Msg.format("Field \"{0}\" is not of type timestamp.",
                            this.field), heartbeatField);
        }

        outputSchema = HeartbeatTypecheckInfo.createOutputSchema(expr.getOutputSchema(), index);

        // Period and slack are parsed in a context with no dynamic variables, then evaluated at
        // once for the range checks below.
        ExprContext intervalExprCtxt = app.newExprContextWithNoDynamicVariables();
        try {
            period = new IntervalExpr(intervalExprCtxt, LocatedString.wrap(periodAST.getStringRep(), periodAST), Optional.empty(), CType.TIMESTAMP);
        } catch (ExprException e) {
            throw new SSQLException(e, periodAST);
        } catch (EvalException e) {
            throw new SSQLException(e, periodAST);
        }
        // The period must be strictly positive. A period that evaluates to zero seconds compares
        // equal to ZERO and is rejected.
        if (period.getIntervalEvaluatedForTypecheck().compareTo(ZERO) <= 0) {
            throw new SSQLException(Msg.format("Heartbeat period must be greater than zero."), periodAST);
        }
        try {
            if (slackAST != null) {
                slack = new IntervalExpr(intervalExprCtxt, LocatedString.wrap(slackAST.getStringRep(), slackAST), Optional.empty(), CType.TIMESTAMP);
            } else {
                // No slack clause means zero slack, which passes the check below.
                slack = ZERO_EXPR;
            }
        } catch (ExprException e) {
            throw new SSQLException(e, slackAST);
        } catch (EvalException e) {
            throw new SSQLException(e, slackAST);
        }
        // Unlike the period, a slack of zero is allowed; only a negative slack fails.
        if (slack.getIntervalEvaluatedForTypecheck().compareTo(ZERO) < 0) {
            throw new SSQLException(Msg.format("Heartbeat slack must be greater than or equal to zero."), slackAST);
        }
    }

    @Override
    public Schema getOutputSchema() {
        return this.outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output)
            throws StreamBaseException {
        // This stream sits between the input expression, which writes to it, and the heartbeat
        // operator, which reads from it.
        Stream inter = app.createAnonymousStream("heartbeat", this);
        expr.modifyApp(app, inter);

        // The operator is given the output schema, the timestamp field name, both intervals and
        // heap storage.
        HeartbeatTypecheckInfo ti = new HeartbeatTypecheckInfo(outputSchema, LocatedString.wrap(field), period, slack, StorageMethod.HEAP);

        createOperator(app, "heartbeat", ti, inter, output);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The wrapped input expression is given the same error stream as this one.
        expr.setErrorStream(s, l);
    }

}
