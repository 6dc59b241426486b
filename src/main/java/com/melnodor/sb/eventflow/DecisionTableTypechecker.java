/*
 * Typechecks a decision-table operator. It checks the port counts, validates the required
 * parameters and reads each parameter's value. It takes the predicate schema from the input port
 * and resolves the action schema. All of these go into a DecisionTableTypecheckInfo, built by
 * chained setters and closed with finish(). Problems are recorded in getErrors() rather than
 * thrown, so typechecking always reaches the builder.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.parameters.DecisionTableParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.DecisionTableTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;

import org.eclipse.core.runtime.IProgressMonitor;

public class DecisionTableTypechecker extends OpTypechecker {
    public static final String TYPE_NAME = "decision-table";

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt,
            IProgressMonitor monitor) {

        // Declares one input and one output port; the predicate schema below is read from index 0
        // of the input schemas.
        requireInputs(1);
        requireOutputs(1);

        DecisionTableParamsIr params = (DecisionTableParamsIr) ctxt.getOperatorIr().getOpParams();
        // Records any missing required parameters in getErrors() before their values are read
        // below.
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        Schema[] inputSchemas = getInputSchemas();
        
        // Each parameter is unwrapped through getLocated().getValue(), so only the plain value,
        // not its source location, reaches the typecheck info.
        boolean loadFromAMS = params.isLoadFromAMS().getLocated().getValue();        
        boolean useADS = params.isUseADS().getLocated().getValue();        
        String adsRequiredOnStartup = params.getAdsRequiredOnStartup().getLocated().getValue();
        String decisionTableFile = params.getDecisionTableFile().getLocated().getValue();
        String domainModelFile = params.getDomainModelFile().getLocated().getValue();
        String amsServerHostName = params.getAMSServerHostName().getLocated().getValue();        
        String amsServerPortNumber = params.getAMSServerPortNumber().getLocated().getValue();
        boolean amsServerSecure = params.isAMSServerSecure().getLocated().getValue();
        String amsServerUsername = params.getAMSServerUsername().getLocated().getValue();
        String amsServerPassword = params.getAMSServerPassword().getLocated().getValue();
        String amsProjectName = params.getAMSProjectName().getLocated().getValue();
        String amsDecisionTablePath = params.getAMSDecisionTablePath().getLocated().getValue();
        String amsDecisionTableVersion = params.getAMSDecisionTableVersion().getLocated().getValue();        
        boolean emitNonMatchingTuples = params.isEmitNonMatchingTuples().getLocated().getValue();
        boolean excludeRuleFromOutputTuple = params.isExcludeRuleFromOutputTuple().getLocated().getValue();        
        Operator.LogLevel logLevel = params.logLevel().getLocated().getValue();
            
        // The tuples arriving on the single input port define the predicate schema.
        Schema predicateSchema = inputSchemas[0];
        
        // Resolution failures are added to getErrors(); the null and empty checks on the next line
        // both yield the same message.
        Schema actionSchema = params.actionSchema().resolveSchema(ctxt.getSchemaProvider(), getErrors());
        // The error is only recorded, so an action schema that is null or has zero fields is still
        // passed to setActionSchema below.
        errorIfTrue(actionSchema==null || actionSchema.fields().isEmpty(), getLocation(), Msg.format("Action Schema cannot be empty."), params);

        // finish() must stay last in the chain; it turns the accumulated settings into the
        // returned TypecheckInfo.
        return DecisionTableTypecheckInfo.createDecisionTableTypecheckInfo(ctxt, getErrors())
                .setActionSchema(actionSchema)
                .setPredicateSchema(predicateSchema)
                .setLoadFromAMS(loadFromAMS)
                .setUseADS(useADS)
                .setAdsRequiredOnStartup(adsRequiredOnStartup)
                .setDecisionTableFile(decisionTableFile)
                .setDomainModelFile(domainModelFile)
                .setAMSServerHostName(amsServerHostName)
                .setAMSServerPortNumber(amsServerPortNumber)
                .setAMSServerSecure(amsServerSecure)
                .setAMSServerUsername(amsServerUsername)
                .setAMSServerPassword(amsServerPassword)
                .setAMSProjectName(amsProjectName)
                .setAMSDecisionTablePath(amsDecisionTablePath)
                .setAMSDecisionTableVersion(amsDecisionTableVersion)
                .setEmitNonMatchingTuples(emitNonMatchingTuples)
                .setExcludeRuleFromOutputTuple(excludeRuleFromOutputTuple)
                .setLogLevel(logLevel)
                .setExprContext(ctxt.newExprContext())
                .setMonitor(monitor)
                .finish();
    }

    /**
     * The App argument is not used; the work is delegated to the context-based overload with ctxt.
     */
    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return doTypecheck(ctxt, monitor);
    }
}
