/*
 * Turns a StreamSQL metronome declaration into a stream fed by a "metronome" operator. The
 * constructor reads an optional "dropdelayed" parameter, which defaults to false and is placed at
 * the name's location. modifyApp adds the named stream and evaluates the period as a timestamp
 * interval, rejecting intervals below zero. It then builds a one-field schema named by fieldName,
 * wraps everything in MetronomeTypecheckInfo and registers the operator.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.MetronomeTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Optional;

public class SSQLCreateMetronome extends SSQLStatement
{
    /**
     * Parse tree for the stream name; it also supplies the source location used for the stream and
     * for the default dropDelayed value.
     */
    private final AST name;
    private final String fieldName;
    private final SBExpr period;
    /**
     * Flag paired with the location where it was set, so diagnostics can point at the parameter or
     * at the name.
     */
    private final Loc<Boolean> dropDelayed;

    /**
     * Create a new SSQLCreateMetronome
     * @param name
     * @param fieldName
     * @param period
     */
    @SuppressWarnings("deprecation")
    public SSQLCreateMetronome(AST name,String fieldName,SBExpr period,SSQLParameterList paramList)
    {
        this.name = name;
        this.fieldName = fieldName;
        this.period = period;
        LocatedString param = null;
        // The parameter map is keyed by the name "dropdelayed" wrapped with the list's location; a
        // missing list leaves param null.
        if (paramList != null)
            param = paramList
                    .getParametersAsMap().get(
                            LocUtil.wrap("dropdelayed", paramList.getLocation()));
        // Boolean.parseBoolean yields true only for "true" in any case, so a value such as "yes"
        // becomes false; a missing parameter or a null value also gives false.
        if ((param != null) && param.getValue() != null)
            dropDelayed = Loc.wrap(Boolean.parseBoolean(param.getValue()), param.getLocation());
        else
            dropDelayed = Loc.wrap(false, LocUtil.fromAST(name));
    }


    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException
    {
        super.modifyApp(app);
        // The stream is added with no schema argument; its location is then set from the name's
        // parse tree.
        Stream stream = app.addStream(LocUtil.wrap(name),(String) null);
        stream.setLocation(LocUtil.fromAST(name));

        // The period is evaluated in a context that has no dynamic variables.
        ExprContext intervalCtxt = app.newExprContextWithNoDynamicVariables();
        IntervalExpr interval = new IntervalExpr(intervalCtxt, LocatedString.wrap(
                period.getStringRep(), period),
                Optional.<CType<?>> empty(), (CType<?>) CType.TIMESTAMP);
        // The interval is compared with a timestamp-typed zero: zero passes, and anything below it
        // throws a TypecheckException quoting the period's source text.
        if ((interval.getIntervalEvaluatedForTypecheck()).compareTo(Interval
                .<Object> zero((CType<?>) CType.TIMESTAMP)) < 0)
            throw new TypecheckException(
                    Msg.format(
                            "Invalid metronome interval {0}. Interval must be a positive integer",
                            period.getStringRep()));

        // The output schema holds the single field named by fieldName.
        Schema schema = MetronomeTypecheckInfo.makeSchema(LocatedString.wrap(fieldName));
        // The now implementation comes from the application's typecheck environment, and heap
        // storage is fixed here.
        MetronomeTypecheckInfo ti = new MetronomeTypecheckInfo(schema, interval, app
                .getTypecheckEnv().getNowImpl(), dropDelayed, -1, StorageMethod.HEAP);
        createOperator(app,"metronome",ti,null,stream);
    }
}
