/*
 * Holds the configuration of a decision-table operator as one metadata attribute object per
 * setting, each built from a shared static descriptor that supplies its key name and, for most
 * settings, a default. The constructor creates every attribute against the same owner location.
 * The getters hand back the attribute objects themselves, so callers read and change values
 * through them. getOperatorParams exposes the attributes as the child list, and visit passes the
 * object to the visitor's decision-table hook. The createEmpty factory, unlike the bare
 * constructor, also attaches a fresh schema to the action-schema reference.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Defines the parameters used for the creation of a decision table operator.
 * 
 */
public class DecisionTableParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "decision-table";
    
    private static final String ACTION_SCHEMA_FIELD_NAME = "action-schema";
    
    /**
     * Gives the same result as createEmpty: a new object whose action-schema reference already
     * holds a fresh SchemaIr.
     */
    public static DecisionTableParamsIr createNew(LocatedItem location) {
        return createEmpty(location);
    }
    
    public static DecisionTableParamsIr createEmpty(LocatedItem loc) {
        DecisionTableParamsIr ret = new DecisionTableParamsIr(loc);
        // Gives the action-schema reference a new SchemaIr whose location is the reference itself.
        // Objects built directly with the public constructor skip this step.
        ret.actionSchema.setPrivate(new SchemaIr(ret.actionSchema));
        return ret;
    }
    
    /**
     * These descriptors are static, so every instance shares them. Each pairs the key name of a
     * setting with its default; for example, load-from-ams defaults to FALSE, and the file, server
     * and project strings default to the empty string.
     */
    private static final Desc<Boolean> LOAD_FROM_AMS = new Desc<Boolean>("load-from-ams", Boolean.FALSE);
    private static final Desc<Boolean> USE_ADS = new Desc<Boolean>("use-ads", Boolean.FALSE);
    /**
     * The default here is the string "false", and the attribute built from it is a string
     * attribute, so callers read its value as text rather than as a Boolean.
     */
    private final static Desc<String> ADS_REQUIRED_ON_STARTUP = new Desc<String>("ads-required-on-startup", "false");
    private static final Desc<String> DECISION_TABLE_FILE = new Desc<String>("default-rule-file", "");
    private static final Desc<String> DOMAIN_MODEL_FILE = new Desc<String>("domain-model-file", "");
    private static final Desc<String> AMS_SERVER_HOST_NAME = new Desc<String>("ams-server-host-name", "");
    private static final Desc<String> AMS_SERVER_PORT_NUMBER = new Desc<String>("ams-server-port-number", "");
    private static final Desc<Boolean> AMS_SERVER_SECURE = new Desc<Boolean>("ams-server-secure-channel", Boolean.FALSE);
    private static final Desc<String> AMS_SERVER_USERNAME = new Desc<String>("ams-server-username", "");
    private static final Desc<String> AMS_SERVER_PASSWORD = new Desc<String>("ams-server-password", "");
    private static final Desc<String> AMS_PROJECT_NAME = new Desc<String>("ams-project-name", "");
    private static final Desc<String> AMS_DECISION_TABLE_PATH = new Desc<String>("ams-decision-table-artifact-path", "");
    private static final Desc<String> AMS_DECISION_TABLE_VERSION = new Desc<String>("ams-decision-table-version", "");
    private static final Desc<Boolean> EMIT_NON_MATCHING_TUPLES = new Desc<Boolean>("emit-non-matching-tuples", Boolean.FALSE);
    private static final Desc<Boolean> EXCLUDE_RULE_FROM_OUTPUT_TUPLE = new Desc<Boolean>("exclude-rule-from-output-tuple", Boolean.FALSE);
    /**
     * Unlike the other descriptors, action-schema is given no default value, and like log-level it
     * is flagged as an XML attribute.
     */
    private static final Desc<String> ACTION_SCHEMA = new Desc<String>("action-schema").xmlAttr();
    /**
     * The log level defaults to INFO and is flagged as an XML attribute. The EnumDesc carries the
     * enum type that AttrEnum later uses to parse strings.
     */
    private static final EnumDesc<Operator.LogLevel> LOG_LEVEL = EnumDesc.create("log-level", Operator.LogLevel.INFO).noSerializeDefault().xmlAttr();
    
    //loading from ads
    private final AttrBool loadFromAMS;
    /**
     * Each field is final and created once in the constructor, so callers change the value inside
     * an attribute, never the field itself.
     */
    private final AttrBool useADS;
    private final AttrString adsRequiredOnStartup;
    private final AttrString decisionTableFile;
    private final AttrString domainModelFile;
    
    //loading from ams
    private final AttrString amsServerHostName;
    private final AttrString amsServerPortNumber;
    private final AttrBool amsServerSecureChannel;
    private final AttrString amsServerUsername;
    private final AttrString amsServerPassword;
    private final AttrString amsProjectName;
    private final AttrString amsDecisionTablePath;
    private final AttrString amsDecisionTableVersion;
    
    //output configuration
    private final AttrBool emitNonMatchingTuples;
    private final AttrBool excludeRuleFromOutputTuple;
    /**
     * Holds the action-schema reference; createEmpty fills it with a fresh SchemaIr.
     */
    private final SchemaReferenceIr actionSchema;
    private final AttrEnum<Operator.LogLevel> logLevel;
    
    /**
     * Constructs a DecisionTableParamsIr with the specified located item.
     * @param owner the location of this object
     */
    public DecisionTableParamsIr(LocatedItem owner) {
        // The superclass is set up with the owner before any attribute is made. Every attribute
        // then reuses that same owner as its location, so all of them report the position of this
        // parameter block.
        super(owner);
        this.loadFromAMS = new AttrBool(LOAD_FROM_AMS, owner);
        this.useADS = new AttrBool(USE_ADS, owner);
        
        this.adsRequiredOnStartup = new AttrString(ADS_REQUIRED_ON_STARTUP, owner);
        this.decisionTableFile = new AttrString(DECISION_TABLE_FILE, owner);
        this.domainModelFile = new AttrString(DOMAIN_MODEL_FILE, owner);
        
        this.amsServerHostName = new AttrString(AMS_SERVER_HOST_NAME, owner);
        this.amsServerPortNumber = new AttrString(AMS_SERVER_PORT_NUMBER, owner);
        this.amsServerSecureChannel = new AttrBool(AMS_SERVER_SECURE, owner);
        this.amsServerUsername = new AttrString(AMS_SERVER_USERNAME, owner);
        this.amsServerPassword = new AttrString(AMS_SERVER_PASSWORD, owner);
        this.amsProjectName = new AttrString(AMS_PROJECT_NAME, owner);
        this.amsDecisionTablePath = new AttrString(AMS_DECISION_TABLE_PATH, owner);
        this.amsDecisionTableVersion = new AttrString(AMS_DECISION_TABLE_VERSION, owner);
        
        this.emitNonMatchingTuples = new AttrBool(EMIT_NON_MATCHING_TUPLES, owner);
        this.excludeRuleFromOutputTuple = new AttrBool(EXCLUDE_RULE_FROM_OUTPUT_TUPLE, owner);
        
        this.actionSchema = new SchemaReferenceIr(ACTION_SCHEMA, owner);
        // The two-argument AttrEnum constructor wraps the INFO default only when the descriptor
        // reports itself required; otherwise the log level starts as null until it is set.
        this.logLevel = new AttrEnum<Operator.LogLevel>(LOG_LEVEL, owner);
    }

    /**
     * Get the load-from-ams attribute.
     * @return the load-from-ams attribute.
     */
    public AttrBool isLoadFromAMS() {
        // Returns the live attribute rather than its value, so setting a value on the result
        // changes this object.
        return loadFromAMS;
    }

    /**
     * Get the use-ads attribute.
     * @return the use-ads attribute.
     */
    public AttrBool isUseADS() {
        return useADS;
    }

    /**
     * Get the ads-required-on-startup attribute.
     * @return the ads-required-on-startup attribute.
     */
    public AttrString getAdsRequiredOnStartup() {
        return adsRequiredOnStartup;
    }

    /**
     * Get the default-rule-file attribute.
     * @return the default-rule-file attribute.
     */
    public AttrString getDecisionTableFile() {
        return decisionTableFile;
    }

    /**
     * Get the domain-model-file attribute.
     * @return the domain-model-file attribute.
     */
    public AttrString getDomainModelFile() {
        return domainModelFile;
    }
    
    /**
     * Get the ams-server-host-name attribute
     * @return the ams-server-host-name attribute
     */
    public AttrString getAMSServerHostName() {
        return amsServerHostName;
    }
    
    /**
     * Get the ams-server-port-number attribute
     * @return the ams-server-port-number attribute
     */
    public AttrString getAMSServerPortNumber() {
        return amsServerPortNumber;
    }
    
    /**
     * Get the ams-server-secure-channel attribute
     * @return the ams-server-secure-channel attribute
     */
    public AttrBool isAMSServerSecure() {
        return amsServerSecureChannel;
    }

    /**
     * Get the ams-server-username attribute
     * @return the ams-server-username attribute
     */
    public AttrString getAMSServerUsername() {
        return amsServerUsername;
    }

    /**
     * Get the ams-server-password attribute
     * @return the ams-server-password attribute
     */
    public AttrString getAMSServerPassword() {
        // Returns the attribute that holds the password text exactly as it was set; nothing in
        // this class transforms it.
        return amsServerPassword;
    }
    
    /**
     * Get the ams-project-name attribute
     * @return the ams-project-name attribute
     */
    public AttrString getAMSProjectName() {
        return amsProjectName;
    }
    
    /**
     * Get the ams-decision-table-artifact-path attribute
     * @return the ams-decision-table-artifact-path attribute
     */
    public AttrString getAMSDecisionTablePath() {
        return amsDecisionTablePath;
    }
    
    /**
     * Get the ams-decision-table-version attribute
     * @return the ams-decision-table-version attribute
     */
    public AttrString getAMSDecisionTableVersion() {
        return amsDecisionTableVersion;
    }
    
    /**
     * Get the emit-non-matching-tuples attribute.
     * @return the emit-non-matching-tuples attribute.
     */
    public AttrBool isEmitNonMatchingTuples() {
        return emitNonMatchingTuples;
    }

    /**
     * Get the exclude-rule-from-output-tuple attribute.
     * @return the exclude-rule-from-output-tuple attribute.
     */
    public AttrBool isExcludeRuleFromOutputTuple() {
        return excludeRuleFromOutputTuple;
    }

    /**
     * Get the action-schema attribute.
     * @return the action-schema attribute.
     */
    public SchemaReferenceIr actionSchema() {
        // Named without a get prefix, as logLevel below is too; both still return the attribute
        // object itself.
        return actionSchema;
    }
    
    /**
     * Get the log-level attribute.
     * @return the log-level attribute.
     */
    public AttrEnum<Operator.LogLevel> logLevel() {
        return logLevel;
    }
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Double dispatch: the visitor's decision-table method receives this object, and any
        // exception type the visitor declares passes straight through to the caller.
        visitor.acceptDecisionTableParams(this);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        // Lists every attribute field as the children seen through BaseOpParamsIr, in this order,
        // with the file fields after the server fields and the action schema last. An attribute
        // added to the class but not added here is missing from that list.
        return children(loadFromAMS, useADS, adsRequiredOnStartup, amsServerHostName, amsServerPortNumber,
                amsServerSecureChannel, amsServerUsername, amsServerPassword, amsProjectName, amsDecisionTablePath,
                amsDecisionTableVersion, decisionTableFile, domainModelFile, emitNonMatchingTuples,
                excludeRuleFromOutputTuple, logLevel, actionSchema);
    }
}
