/*
 * Typechecks a JDBC operator by validating its parameters, resolving the data source name from the
 * referenced JDBC table, building an evaluator for the SQL against that data source and deriving
 * the result set schema from it. Problems are recorded in getErrors() instead of thrown, so later
 * steps still run, possibly with a null evaluator or schema. A legacy target list is upgraded
 * against the result set schema before the goal schema is computed and the target list parsed.
 * Everything is then bundled into a JDBCTypecheckInfo.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.PreRugglesLegacyJDBCTargetListBuilder;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.jdbc.EvaluatorFactory;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppJDBCTable;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Typechecker for Elements with a JdbcParamsIr
 */
@TypeChecker("jdbc")
public class JDBCTypechecker extends OpTypechecker {

    @Override
    public JDBCTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {

        JdbcParamsIr params = (JdbcParamsIr) ctxt.getOperatorIr().getOpParams();
        // Missing required parameters are only recorded here; typechecking carries on so further
        // errors can be reported in the same pass.
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        // The data source name comes from the JDBC table this operator refers to
        String dataSourceName = null;
        // If the "jdbctable" data is missing, an error is recorded and the data source name stays
        // null. That null is still stored on params and later used for the data source lookup.
        try {
            AppJDBCTable tab = (AppJDBCTable)ctxt.getRequiredData("jdbctable");
            dataSourceName = tab.getJDBCConnectionName();
        } catch ( TypecheckException e) {
            getErrors().error (getLocation(), "Could not find either jdbc data-source");
        }
        params.setDataSourceName(dataSourceName);

        LocatedString queryTimeoutMs = params.getQueryTimeoutMs();
        // An empty timeout skips validation entirely. "-5" parses and fails the negative check,
        // while "abc" throws NumberFormatException and gets the invalid-timeout error.
        if (!Util.isEmpty(queryTimeoutMs)) {
            try {
                int queryTimeout = Integer.parseInt(queryTimeoutMs.getString());
                errorIfTrue(queryTimeout < 0, queryTimeoutMs,
                        "Negative query timeout specified: {0}", queryTimeoutMs);
            } catch (NumberFormatException nfex) {
                getErrors().error(queryTimeoutMs,
                       "Invalid query timeout specified: " + queryTimeoutMs);
                queryTimeoutMs = LocatedString.wrap("0", queryTimeoutMs.getLocation());
            }
        }

        Msg.debug("jdbc operator: read parameters sql {0}, data-source {1}, resultSet {2}", params.getSql(),
                dataSourceName, params.getResultSetSpecification());
        Msg.debug("schema: {0}", params.getResultSetSchemaRef());

        // The monitor is given 100 units of work, but only the subtask label, operator name plus
        // data source, is set here.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        progress.subTask(Msg.format("{0} (JDBC:{1})", ctxt.getName().getString(), dataSourceName));
        // Expressions are typechecked against input port 0, exposed under the name "input".
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0),"input");

        Evaluator evaluator = null;
        Schema resultSetSchema = null;
        try {
            // The evaluator is built from the data source name stored on params above. If any step
            // in this block throws, the rest is skipped and evaluator and resultSetSchema may
            // remain null.
            evaluator = EvaluatorFactory.makeEvaluator (params, ctxt.getTypecheckEnv().getDataSource(params.getDataSourceName()), ctxt.getSchemaProvider());
            resultSetSchema = getResultSetSchema(params, exprCtxt, evaluator);
            // The upgrade needs the result set schema, so it must run after getResultSetSchema.
            if (params.doesTargetListNeedUpgrade(params.getTargetList())) {
                upgradeTargetList(params, resultSetSchema, getErrors());
            }
        } catch (TypecheckException e) {
            getErrors().error (e);
        }
        
        // A null evaluator skips this check. For a non-select statement the "table" field section
        // is dropped before the goal schema is derived from the target list.
        if (evaluator != null && !evaluator.isSelect ()) {
            params.getTargetList().removeFieldSection("table");
        }
        Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());

        TargetList targetList = TargetList.parse (params.getTargetList(), goalSchema, getErrors());
        // Info is returned even when errors were recorded, so callers must consult the errors
        // rather than assume a usable evaluator.
        return JDBCTypecheckInfo.createTypecheckInfo (evaluator, resultSetSchema,  targetList, exprCtxt, Loc.unwrap(params.getSendNullOutput()), getErrors());
    }

    /**
     * Public entry point that collects errors in a fresh collector, then throws the first one, or
     * an audit-error exception, if any exist.
     */
    public static void upgradeTargetList (JdbcParamsIr params, Schema resultSetSchema) throws TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        upgradeTargetList (params, resultSetSchema, errors);
        errors.throwFirstError ();
    }
    
    /**
     * Reads the legacy delta-mode flag (default false), delta-input-prefix and
     * expression-name/expression pairs from the legacy parameters, then rebuilds the target list
     * through a legacy converter.
     */
    private static void upgradeTargetList(JdbcParamsIr params, Schema resultSetSchema, TypecheckErrors errors) {
        Map<String, LocatedString> legacyParams = params.getLegacyParams();
        XmlVisitorIr.In in = new XmlVisitorIr.In(legacyParams, params);
        AttrBool deltaMode          = new AttrBool(new Desc<Boolean>("delta-mode", false), in.getLocation());
        AttrString deltaInputPrefix = new AttrString(new Desc<String>("delta-input-prefix"), in.getLocation());
        NamedValueMapIr exprs = new NamedValueMapIr("expression-name", "expression-name", "expression", params);
        try {
            deltaMode.visit(in);
            deltaInputPrefix.visit(in);
            exprs.visit(in);
            
            final ParamMap outputFields = exprs.toParamMap();
            
            PreRugglesLegacyJDBCTargetListBuilder<RuntimeException> converter = 
                new PreRugglesLegacyJDBCTargetListBuilder<RuntimeException>(
                        deltaMode.getLocated(),
                        deltaInputPrefix.getLocated(),
                        outputFields,
                        resultSetSchema);
            
            errors.addAll(params.getTargetList().buildTargetList(converter));
        } catch (StreamBaseException e) {
            errors.error(e);
        }
        // This runs after the catch, so legacy entries are discarded whether or not conversion
        // succeeded.
        params.getLegacyParams().clear();
    }

    @Override
    protected JDBCTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // Delegates to the context-based overload using the typechecker's ctxt; the App argument
        // is not used.
        return doTypecheck(ctxt, monitor);
    }

    private Schema getResultSetSchema(JdbcParamsIr params, ExprContext exprCtxt, Evaluator evaluator) {
        JdbcParamsIr.ResultSet spec = Loc.unwrap(params.getResultSetSpecification());
        // EXPLICIT requires a schema reference, but a missing one only records an error and the
        // query is still typechecked. QUERY needs no check, and any other value is an internal
        // failure.
        switch (spec) {
            case EXPLICIT:
                errorIfTrue(params.getResultSetSchemaRef().isEmpty(),
                        params.getResultSetSpecification(),
                        com.melnodor.sb.operators.Messages.getString("JDBCGenerator.ExplicitSchmaNeedsSchema"));
                break;
            case QUERY:
                break;
            default:
                throw new RuntimeException("Unhandled Result Set Specification" + params.getResultSetSpecification());
        }

        try {
            return evaluator.typecheck (exprCtxt);
        } catch (TypecheckException e) {
            getErrors().error (e);
            // An empty field-less schema stands in after a failure so callers receive a non-null
            // schema.
            return new Schema(null, new Schema.Field[0]);
        }
    }
}
