/*
 * Builds a JDBC operator that runs an SQL statement against a named data source for each tuple of
 * an input stream and writes the results to a named output stream. The constructor only stores and
 * checks the clause. modifyApp, run later, finds or creates the output stream, fills in a * target
 * list when none was given, and passes createOperator a callback that typechecks the SQL and
 * targets against the operator's first input.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.UnboundAs;
import com.melnodor.sb.expr.UnboundStar;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * APPLY JDBC source "sql" [result schema] [SELECT targets] FROM stream INTO stream: runs the SQL
 * against the data source for each tuple of the stream: a JDBC operator whose SQL and targets
 * know the input fields by the stream's name and the result set's as "table". Without SELECT the
 * targets are *.
 */
public class SSQLApplyJDBCStatement extends SSQLStatement {

    private final ModuleDispatchDescriptor mdd;
    private final String dataSource;
    private final String sql;
    private final SSQLStream input;
    private final String into;
    private final Schema resultSchema;
    private final TargetList targets;

    public SSQLApplyJDBCStatement(AST apply, ModuleDispatchDescriptor mdd, String dataSource, String sql,
            SSQLStream input, String into, Schema resultSchema, TargetList targets) throws SSQLException {
        this.mdd = mdd;
        this.dataSource = dataSource;
        this.sql = sql;
        this.input = input;
        this.into = into;
        this.resultSchema = resultSchema;
        this.targets = targets;
        setLocation(apply);
        // Fields are assigned first, but an empty SQL text or data source throws here, so
        // modifyApp never sees them.
        if (Util.isEmpty(sql)) {
            throw new SSQLException("APPLY JDBC needs an SQL statement", apply);
        }
        if (Util.isEmpty(dataSource)) {
            throw new SSQLException("APPLY JDBC needs a data source", apply);
        }
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        Stream out = app.getStream(into);
        // A stream may have only one writer, so an existing stream that already has a source is
        // rejected.
        if (out != null && out.getSource() != null) {
            throw new SSQLException(Msg.format("Stream {0} is written already", into), this);
        }
        if (out == null) {
            out = app.addStream(LocatedString.wrap(into, this), null);
        }
        // Without SELECT targets, a single star target is built at the statement's location, so
        // every field is passed through.
        final TargetList tl = targets != null ? targets : new TargetList(this);
        if (targets == null) {
            UnboundAs star = new UnboundAs(new UnboundStar(null, getLocation()), new StarTarget(getLocation()));
            tl.includeField(star.getTarget(), star);
        }
        createOperator(app, "jdbc", op -> {
            ExprContext ctxt = app.newExprContext();
            // The input fields are registered under the input stream's name, which is how the SQL
            // and targets refer to them.
            ctxt.addFieldReferences(input.getName(), op.getInput(0));
            Evaluator evaluator = new Evaluator(LocatedString.wrap(sql, this),
                    app.getTypecheckEnv().getDataSource(dataSource), 0, resultSchema);
            TypecheckErrors errors = new TypecheckErrors();
            JDBCTypecheckInfo info = JDBCTypecheckInfo.createTypecheckInfo(evaluator, evaluator.typecheck(ctxt), tl,
                    ctxt, false, errors);
            errors.throwFirstError();
            return info;
        }, input.getStream(app), out);
    }
}
