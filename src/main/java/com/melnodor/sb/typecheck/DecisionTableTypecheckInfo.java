/*
 * Gathers a decision table operator's settings through chained setters and replaces the operator
 * with a module reference. A caller creates the instance with the factory, sets the predicate and
 * action schemas and the other settings, then calls finish, which fixes the output schema from
 * whichever schemas are set at that moment. expand later uses the predicate and action schemas,
 * exprContext, monitor and every setting, which are passed to the module as text parameters.
 * createGenerator always throws, because expansion takes the generator's place.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.eventflow.TypecheckingContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.ir.parameters.DecisionTableParamsIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What the typecheck of a decision table operator found: the schemas of its predicate (the input)
 * and of its actions, and where the table comes from. Built with the setters, then
 * {@link #finish()}; the output carries the input fields followed by the action fields the input
 * lacks. Like {@link TibcoAMSTypecheckInfo}, the operator is not generated: {@link #expand} replaces
 * it with a reference to the decision table module.
 */
public class DecisionTableTypecheckInfo extends TypecheckInfo {
    /** The module's input stream, its output stream, and the stream that carries the action schema. */
    private static final LocatedString DT_MODULE_IN_STREAM_NAME = LocatedString.wrap("Input", Location.NOWHERE);
    /**
     * These names have no source location; the same constants serve as keys of the schema map and
     * as dispatch targets in expand.
     */
    private static final LocatedString DT_MODULE_OUT_STREAM_NAME = LocatedString.wrap("Output", Location.NOWHERE);
    private static final LocatedString DT_MODULE_ACTIONS_STREAM_NAME = LocatedString.wrap("Actions", Location.NOWHERE);

    /**
     * Either schema may be null; finish treats a null schema as empty.
     */
    private Schema actionSchema;
    private Schema predicateSchema;
    /**
     * The settings below are stored as given and are not checked here; prepareModuleParameters
     * forwards each one as a module parameter.
     */
    private boolean loadFromAMS;
    private boolean useADS;
    private String adsRequiredOnStartup;
    private String decisionTableFile;
    private String domainModelFile;
    private String amsServerHostName;
    /**
     * The port is kept and forwarded as text, not parsed.
     */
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
    /**
     * The context in which the operator's input stream is dispatched to the module's Input stream.
     */
    private ExprContext exprContext;
    /**
     * Passed to App.create when the module is built.
     */
    private IProgressMonitor monitor;

    /**
     * Instances come only from the factory.
     */
    private DecisionTableTypecheckInfo() {
    }

    /**
     * Returns an instance with every setting at its default: false, or null for object fields.
     */
    public static DecisionTableTypecheckInfo createDecisionTableTypecheckInfo(TypecheckingContext ctxt,
            TypecheckErrors errors) {
        return new DecisionTableTypecheckInfo();
    }

    /**
     * Sets the output schema from the predicate and action schemas.
     * @return this
     */
    public DecisionTableTypecheckInfo finish() {
        // For predicate (id, price) and action (price, discount), the output is (id, price,
        // discount): the predicate's price is kept and the action's is dropped. If both schemas
        // are null, the output schema is empty. A setter called after finish does not change the
        // output schema.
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

    /**
     * Each setter returns this, so calls can be chained before finish.
     */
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
        // Storage is always heap.
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        // Always throws, so callers must go through expand.
        throw new UnsupportedOperationException("Decision table operators are run by their engine, not generated");
    }

    /**
     * Replaces the operator with a reference to the module that CompilerProperties.DECISION_TABLE
     * locates, found as TibcoAMSTypecheckInfo finds its own: the settings go to it as
     * "NAME=value" module parameters, its Input stream takes the predicate schema and its Actions
     * stream the action schema, and the operator's input and output streams are dispatched to its
     * Input and Output streams.
     */
    @Override
    public List<Item> expand(com.melnodor.sb.runtime.Operator op, App app) throws TypecheckException {
        try {
            // One descriptor, at this operator's location, carries the stream dispatch and also
            // locates the module reference.
            final ModuleDispatchDescriptor parallel = new ModuleDispatchDescriptor(getLocation());
            // Only input 0 and output 0 of the operator are dispatched.
            parallel.addInputStreamDispatch(op.getInput(0).getStream().getLocatedName(), DT_MODULE_IN_STREAM_NAME,
                    exprContext, null);
            parallel.addOutputStreamDispatch(op.getOutput(0).getStream().getLocatedName(), DT_MODULE_OUT_STREAM_NAME);
            // The Actions stream gets a schema here but no dispatch.
            final Map<LocatedString, Schema> inputStreamSchemas = new HashMap<LocatedString, Schema>();
            inputStreamSchemas.put(DT_MODULE_IN_STREAM_NAME, predicateSchema);
            inputStreamSchemas.put(DT_MODULE_ACTIONS_STREAM_NAME, actionSchema);
            final CompilerProperties.DecisionTable props = CompilerProperties.getInstance().DECISION_TABLE;
            // The module is located from the DECISION_TABLE properties: its name, a file location
            // and a jar location.
            final RunnableText dtModSbapp = TibcoAMSTypecheckInfo.resolveModule(props.DECISION_TABLE_APP,
                    props.DECISION_TABLE_APP_FILE_LOCATION, props.DECISION_TABLE_APP_JAR_LOCATION);
            // The module is built with the enclosing application's parse context and a module
            // context made from the stream schemas, the parameters and the dispatch; the monitor
            // is passed through.
            final App dtApp = App.create(dtModSbapp, app.getAppParseContext(), TibcoAMSTypecheckInfo
                    .prepareModuleParseContext(app, inputStreamSchemas, prepareModuleParameters(), parallel), monitor);
            final AppBuilder builder = new AppBuilder(app);
            // The reference takes the operator's name, so it replaces the operator in the
            // application.
            builder.addModuleReference(dtApp, op.getName(), DecisionTableParamsIr.TYPE, parallel);
            return builder.getItems();
        } catch (TypecheckException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
    }

    /**
     * @return the settings, each as the parameter named like its EventFlow parameter in upper case
     *     with '_' for '-' (as TibcoAMSTypecheckInfo names the AMS ones); a null value is empty
     */
    private Params prepareModuleParameters() {
        // Booleans become "true" or "false", and the log level becomes its toString text.
        Params params = new Params();
        addParam(params, "LOAD_FROM_AMS", loadFromAMS);
        addParam(params, "USE_ADS", useADS);
        addParam(params, "ADS_REQUIRED_ON_STARTUP", adsRequiredOnStartup);
        addParam(params, "DEFAULT_RULE_FILE", decisionTableFile);
        addParam(params, "DOMAIN_MODEL_FILE", domainModelFile);
        addParam(params, TibcoAMSTypecheckInfo.AMS_SERVER_HOST_NAME_PARAM_NAME, amsServerHostName);
        addParam(params, TibcoAMSTypecheckInfo.AMS_SERVER_PORT_NUMBER_PARAM_NAME, amsServerPortNumber);
        addParam(params, TibcoAMSTypecheckInfo.AMS_SERVER_SECURE_CHANNEL_PARAM_NAME, amsServerSecure);
        addParam(params, TibcoAMSTypecheckInfo.AMS_SERVER_USERNAME_PARAM_NAME, amsServerUsername);
        addParam(params, TibcoAMSTypecheckInfo.AMS_SERVER_PASSWORD_PARAM_NAME, amsServerPassword);
        addParam(params, TibcoAMSTypecheckInfo.AMS_PROJECT_NAME_PARAM_NAME, amsProjectName);
        addParam(params, "AMS_DECISION_TABLE_ARTIFACT_PATH", amsDecisionTablePath);
        addParam(params, "AMS_DECISION_TABLE_VERSION", amsDecisionTableVersion);
        addParam(params, "EMIT_NON_MATCHING_TUPLES", emitNonMatchingTuples);
        addParam(params, "EXCLUDE_RULE_FROM_OUTPUT_TUPLE", excludeRuleFromOutputTuple);
        addParam(params, TibcoAMSTypecheckInfo.LOG_LEVEL_PARAM_NAME, logLevel);
        return params;
    }

    /**
     * A null value becomes an empty string: an unset decisionTableFile gives DEFAULT_RULE_FILE as
     * "", while an unset loadFromAMS gives "false". Every parameter carries this operator's
     * location.
     */
    private void addParam(Params params, String name, Object value) {
        params.addParam(name, value == null ? "" : value.toString(), getLocation());
    }
}
