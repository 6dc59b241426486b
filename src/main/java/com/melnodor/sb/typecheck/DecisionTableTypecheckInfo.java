package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.eventflow.TypecheckingContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What the typecheck of a decision table operator found: the schemas of its predicate (the input)
 * and of its actions, and where the table comes from. Built with the setters, then
 * {@link #finish()}; the output carries the input fields followed by the action fields the input
 * lacks.
 */
public class DecisionTableTypecheckInfo extends TypecheckInfo {
    private Schema actionSchema;
    private Schema predicateSchema;
    private boolean loadFromAMS;
    private boolean useADS;
    private String adsRequiredOnStartup;
    private String decisionTableFile;
    private String domainModelFile;
    private String amsServerHostName;
    private String amsServerPortNumber;
    private boolean amsServerSecure;
    private String amsServerUsername;
    private String amsServerPassword;
    private String amsProjectName;
    private String amsDecisionTablePath;
    private String amsDecisionTableVersion;
    private boolean emitNonMatchingTuples;
    private boolean excludeRuleFromOutputTuple;
    private Operator.LogLevel logLevel;
    private ExprContext exprContext;
    private IProgressMonitor monitor;

    private DecisionTableTypecheckInfo() {
    }

    public static DecisionTableTypecheckInfo createDecisionTableTypecheckInfo(TypecheckingContext ctxt,
            TypecheckErrors errors) {
        return new DecisionTableTypecheckInfo();
    }

    /**
     * Sets the output schema from the predicate and action schemas.
     * @return this
     */
    public DecisionTableTypecheckInfo finish() {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        if (predicateSchema != null) {
            fields.addAll(predicateSchema.fields());
        }
        if (actionSchema != null) {
            for (Schema.Field f : actionSchema.fields()) {
                if (predicateSchema == null || !predicateSchema.hasField(f.getName())) {
                    fields.add(f);
                }
            }
        }
        setOutputSchema(new Schema(null, fields));
        return this;
    }

    public DecisionTableTypecheckInfo setActionSchema(Schema actionSchema) {
        this.actionSchema = actionSchema;
        return this;
    }

    public DecisionTableTypecheckInfo setPredicateSchema(Schema predicateSchema) {
        this.predicateSchema = predicateSchema;
        return this;
    }

    public DecisionTableTypecheckInfo setLoadFromAMS(boolean loadFromAMS) {
        this.loadFromAMS = loadFromAMS;
        return this;
    }

    public boolean isLoadFromAMS() {
        return loadFromAMS;
    }

    public DecisionTableTypecheckInfo setUseADS(boolean useADS) {
        this.useADS = useADS;
        return this;
    }

    public boolean isUseADS() {
        return useADS;
    }

    public DecisionTableTypecheckInfo setAdsRequiredOnStartup(String adsRequiredOnStartup) {
        this.adsRequiredOnStartup = adsRequiredOnStartup;
        return this;
    }

    public String getAdsRequiredOnStartup() {
        return adsRequiredOnStartup;
    }

    public DecisionTableTypecheckInfo setDecisionTableFile(String decisionTableFile) {
        this.decisionTableFile = decisionTableFile;
        return this;
    }

    public String getDecisionTableFile() {
        return decisionTableFile;
    }

    public DecisionTableTypecheckInfo setDomainModelFile(String domainModelFile) {
        this.domainModelFile = domainModelFile;
        return this;
    }

    public String getDomainModelFile() {
        return domainModelFile;
    }

    public DecisionTableTypecheckInfo setAMSServerHostName(String amsServerHostName) {
        this.amsServerHostName = amsServerHostName;
        return this;
    }

    public String getAMSServerHostName() {
        return amsServerHostName;
    }

    public DecisionTableTypecheckInfo setAMSServerPortNumber(String amsServerPortNumber) {
        this.amsServerPortNumber = amsServerPortNumber;
        return this;
    }

    public String getAMSServerPortNumber() {
        return amsServerPortNumber;
    }

    public DecisionTableTypecheckInfo setAMSServerSecure(boolean amsServerSecure) {
        this.amsServerSecure = amsServerSecure;
        return this;
    }

    public boolean isAMSServerSecure() {
        return amsServerSecure;
    }

    public DecisionTableTypecheckInfo setAMSServerUsername(String amsServerUsername) {
        this.amsServerUsername = amsServerUsername;
        return this;
    }

    public String getAMSServerUsername() {
        return amsServerUsername;
    }

    public DecisionTableTypecheckInfo setAMSServerPassword(String amsServerPassword) {
        this.amsServerPassword = amsServerPassword;
        return this;
    }

    public String getAMSServerPassword() {
        return amsServerPassword;
    }

    public DecisionTableTypecheckInfo setAMSProjectName(String amsProjectName) {
        this.amsProjectName = amsProjectName;
        return this;
    }

    public String getAMSProjectName() {
        return amsProjectName;
    }

    public DecisionTableTypecheckInfo setAMSDecisionTablePath(String amsDecisionTablePath) {
        this.amsDecisionTablePath = amsDecisionTablePath;
        return this;
    }

    public String getAMSDecisionTablePath() {
        return amsDecisionTablePath;
    }

    public DecisionTableTypecheckInfo setAMSDecisionTableVersion(String amsDecisionTableVersion) {
        this.amsDecisionTableVersion = amsDecisionTableVersion;
        return this;
    }

    public String getAMSDecisionTableVersion() {
        return amsDecisionTableVersion;
    }

    public DecisionTableTypecheckInfo setEmitNonMatchingTuples(boolean emitNonMatchingTuples) {
        this.emitNonMatchingTuples = emitNonMatchingTuples;
        return this;
    }

    public boolean isEmitNonMatchingTuples() {
        return emitNonMatchingTuples;
    }

    public DecisionTableTypecheckInfo setExcludeRuleFromOutputTuple(boolean excludeRuleFromOutputTuple) {
        this.excludeRuleFromOutputTuple = excludeRuleFromOutputTuple;
        return this;
    }

    public boolean isExcludeRuleFromOutputTuple() {
        return excludeRuleFromOutputTuple;
    }

    public DecisionTableTypecheckInfo setLogLevel(Operator.LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    public DecisionTableTypecheckInfo setExprContext(ExprContext exprContext) {
        this.exprContext = exprContext;
        return this;
    }

    public ExprContext getExprContext() {
        return exprContext;
    }

    public DecisionTableTypecheckInfo setMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
        return this;
    }

    public IProgressMonitor getMonitor() {
        return monitor;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        throw new UnsupportedOperationException("Decision table operators are run by their engine, not generated");
    }
}
