/*
 * Checks a heartbeat operator in one of two shapes, chosen by its input count: with no input it
 * checks a metronome, otherwise it needs exactly one input and one output. In the input case it
 * finds the timestamp field in the input schema, parses the period and slack as timestamp
 * intervals, and checks their signs before building the heartbeat info. All interval parsing goes
 * through one helper that records any failure and returns null, so callers test for null instead
 * of catching exceptions.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.HeartbeatParamsIr;
import com.melnodor.sb.typecheck.HeartbeatTypecheckInfo;
import com.melnodor.sb.typecheck.MetronomeTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks heartbeat operators. With an input, its tuples pass unchanged, and when no tuple
 * comes within the period (plus the slack) after the time in its timestamp field, tuples with only
 * that field set are added; the period must be positive, the slack not negative. With no input it
 * is a metronome: it sends a tuple holding the time in its timestamp field at each interval.
 */
@TypeChecker(HeartbeatParamsIr.TYPE)
public class HeartbeatTypechecker extends OpTypechecker {
    /**
     * A zero timestamp interval, used both as the default slack and as the bound that the period,
     * slack and metronome interval are compared with.
     */
    private static final Interval ZERO = Interval.zero(CType.TIMESTAMP);

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        HeartbeatParamsIr params = (HeartbeatParamsIr) ctxt.getOperatorIr().getOpParams();
        // No input selects the metronome checks, which skip the input count check.
        if (ctxt.getInputCount() == 0) {
            return metronome(ctxt, params);
        }
        if (!requireInputs(1) | !requireOutputs(1)) {
            return null;
        }
        Schema input = ctxt.getInputSchema(INPUT(0));
        LocatedString field = params.timestampField().getLocated();
        // -1 stands for an empty field name as well as for a name that is not in the schema.
        int index = Util.isEmpty(field) ? -1 : input.getFieldIndex(field.getString());
        // With no field name given, the error is placed on the operator itself. The || stops at
        // the first failed check, so getField is never reached with index -1.
        if (!errorIfTrue(index < 0, Util.isEmpty(field) ? this : field, "Field \"{0}\" is not in the input", field)
                || !errorIfTrue(input.getField(index).getDataType() != DataType.TIMESTAMP, field,
                        "Field \"{0}\" is not of type timestamp.", field)) {
            return null;
        }
        ExprContext intervalCtxt = ctxt.newExprContext();
        IntervalExpr period = interval(intervalCtxt, params.interval().getLocated());
        LocatedString slackText = params.slack().getLocated();
        // An empty slack means no slack, that is, zero.
        IntervalExpr slack = Util.isEmpty(slackText) ? new IntervalExpr(ZERO) : interval(intervalCtxt, slackText);
        // A period of zero fails just like a negative one, while a slack of zero passes. A null
        // period or slack already had its error recorded by interval, so nothing more is reported
        // for it.
        if (period == null || slack == null
                || !errorIfTrue(period.getIntervalEvaluatedForTypecheck().compareTo(ZERO) <= 0, params.interval(),
                        "Heartbeat period must be greater than zero.")
                || !errorIfTrue(slack.getIntervalEvaluatedForTypecheck().compareTo(ZERO) < 0, params.slack(),
                        "Heartbeat slack must be greater than or equal to zero.")) {
            return null;
        }
        return new HeartbeatTypecheckInfo(HeartbeatTypecheckInfo.createOutputSchema(input, index), field, period, slack,
                params.getAttrStorageMethod().get());
    }

    private TypecheckInfo metronome(TypecheckingContext ctxt, HeartbeatParamsIr params) {
        LocatedString field = params.timestampField().getLocated();
        // The || means the field is checked only when the output count is right.
        if (!requireOutputs(1) || !errorIfTrue(Util.isEmpty(field), this, "A metronome needs a timestamp field")) {
            return null;
        }
        IntervalExpr interval = interval(ctxt.newExprContext(), params.interval().getLocated());
        // This comparison rejects only an interval below zero.
        if (interval == null || !errorIfTrue(interval.getIntervalEvaluatedForTypecheck().compareTo(ZERO) < 0,
                params.interval(), "Invalid metronome interval {0}. Interval must be a positive integer",
                params.interval().get())) {
            return null;
        }
        Integer maxTuples = params.maxTuples().get();
        // A maxTuples that is unset, zero or negative is passed as -1: 0 gives -1, and 5 gives 5.
        return new MetronomeTypecheckInfo(MetronomeTypecheckInfo.makeSchema(field), interval,
                ctxt.getTypecheckEnv().getNowImpl(), params.dropDelayedEvents().getLocated(),
                maxTuples == null || maxTuples <= 0 ? -1 : maxTuples, params.getAttrStorageMethod().get());
    }

    /**
     * Parses the text as an interval of timestamp type. An ExprException is recorded as it stands;
     * any other exception is recorded at the text's location with its message. Both cases return
     * null, so no exception escapes to the caller.
     */
    private IntervalExpr interval(ExprContext ctxt, LocatedString text) {
        try {
            return new IntervalExpr(ctxt, text, Optional.empty(), CType.TIMESTAMP);
        } catch (ExprException e) {
            getErrors().error(e);
        } catch (Exception e) {
            getErrors().error(text, e.getMessage(), e);
        }
        return null;
    }
}
