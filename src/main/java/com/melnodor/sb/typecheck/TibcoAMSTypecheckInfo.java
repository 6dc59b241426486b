/*
 * Builds the typecheck info for a composite operator that is never generated directly but is
 * expanded into a reference to a module application loaded at typecheck time. Callers chain the
 * setters, each of which stores one "NAME=value" module parameter, then supply an expression
 * context and a progress monitor, and then call finish(), which declares two output schemas.
 * expand() then maps the operator's input port 0 and output ports 0 and 1 onto the module's
 * control, artifact and status streams. It passes the input schema and the collected parameters
 * into the module's parse context and returns the items of a single module reference. Calling
 * expand() without a successful finish() throws.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.eventflow.TypecheckingContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ClassLoaderModuleResolver;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Port;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class TibcoAMSTypecheckInfo extends TypecheckInfo {

	/**
	 * Field names shared by the two output schemas built in finish(); command and tag appear in
	 * both the artifact and the status schema.
	 */
	private static final String PROJECT_NAME_FIELD_NAME = "projectName";
	private static final String ARTIFACT_PATH_FIELD_NAME = "artifactPath";
	private static final String ARTIFACT_VERSION_FIELD_NAME = "artifactVersion";
	private static final String ARTIFACT_CONTENTS_FIELD_NAME = "artifactContents";
	private static final String ARTIFACT_METADATA_FIELD_NAME = "artifactMetadata";
	private static final String COMMAND_FIELD_NAME = "command";
	private static final String TAG_FIELD_NAME = "tag";
	private static final String STATUS_FIELD_NAME = "status";
	private static final String MESSAGE_FIELD_NAME = "message";

	private static final String DT_MODULE_PREFIX = "";
	private static final String DT_MODULE_SUFFIX = "";	

	/**
	 * Stream names inside the loaded module; preparePortDispatch binds the operator's own streams
	 * to these, so they must match the module's stream names exactly.
	 */
	private static final LocatedString TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME = LocatedString.wrap("ControlStatus", Location.NOWHERE);
	private static final LocatedString TIBCO_AMS_MODULE_STATUS_OUT_STREAM_NAME = LocatedString.wrap("Status", Location.NOWHERE);
	private static final LocatedString TIBCO_AMS_MODULE_ARTIFACT_OUT_STREAM_NAME = LocatedString.wrap("Artifacts", Location.NOWHERE);


	/**
	 * Both output constants are port indexes on the operator's output side, so artifacts use
	 * output 0 and status uses output 1.
	 */
	private static final int CONTROL_IN_PORT_NUMBER = 0;
	private static final int ARTIFACTS_OUT_PORT_NUMBER = 0;
	private static final int STATUS_OUT_PORT_NUMBER = 1;


	private static final String LOAD_AT_STARTUP_PARAM_NAME = "LOAD_AT_STARTUP";
	/**
	 * Package-visible names can be used by other classes in this package; the private ones are
	 * used only here.
	 */
	static final String AMS_SERVER_HOST_NAME_PARAM_NAME = "AMS_SERVER_HOST_NAME";
	static final String AMS_SERVER_PORT_NUMBER_PARAM_NAME = "AMS_SERVER_PORT_NUMBER";
	static final String AMS_SERVER_SECURE_CHANNEL_PARAM_NAME = "AMS_SERVER_SECURE_CHANNEL";
	static final String AMS_SERVER_USERNAME_PARAM_NAME = "AMS_SERVER_USERNAME";
	static final String AMS_SERVER_PASSWORD_PARAM_NAME = "AMS_SERVER_PASSWORD";
	static final String AMS_PROJECT_NAME_PARAM_NAME = "AMS_PROJECT_NAME";
	private static final String AMS_ARTIFACT_PATH_PARAM_NAME = "AMS_ARTIFACT_PATH";
	private static final String AMS_ARTIFACT_VERSION_PARAM_NAME =  "AMS_ARTIFACT_VERSION";
	private static final String REPORT_DOWNSTREAM_STATUS_PARAM_NAME = "REPORT_DOWNSTREAM_STATUS";
	static final String LOG_LEVEL_PARAM_NAME = "LOG_LEVEL";	


	/**
	 * Finish() reports construction problems through this error sink instead of throwing.
	 */
	private final TypecheckErrors errors;
	private final TypecheckingContext ctx;

	private ExprContext exprContext;
	private IProgressMonitor monitor;
	private LocatedString logLevel;
	/**
	 * Set only by finish(), and true only when both exprContext and monitor are non-null; expand()
	 * refuses to run while it is false.
	 */
	private boolean validated = false;

	// Properties
	private LocatedString loadAtStartup;
	/**
	 * Each property holds a full "NAME=value" string, not a bare value, and a null field means the
	 * parameter is left out of the module parameters.
	 */
	private LocatedString amsServerHostName;
	private LocatedString amsServerPortNumber;
	private LocatedString amsServerSecureChannel;
	private LocatedString amsServerUsername;
	private LocatedString amsServerPassword;
	private LocatedString amsProjectName;
	private LocatedString amsArtifactPath;
	private LocatedString amsArtifactVersion;
	private LocatedString reportDownstreamStatus;

	/**
	 * These schemas are built in finish() and registered as outputs 0 and 1 in that order,
	 * matching ARTIFACTS_OUT_PORT_NUMBER and STATUS_OUT_PORT_NUMBER.
	 */
	private Schema artifactsOutputSchema;
	private Schema statusOutputSchema;
	/**
	 * Ports are captured in expand() before the dispatch and schema-override helpers read them, so
	 * those helpers must not run earlier.
	 */
	private Port controlIn;
	private Port artifactsOut;
	private Port statusOut;
	private App app;

	/**
	 * Always throws, so code paths that ask this info for a generator must expand it as a module
	 * instead.
	 */
	@Override
	public OpGenerator createGenerator() {
		// TibcoAMS is composite operator, it cannot be generated directly.
		throw new RuntimeException("TibcoAMS is composite operator, it cannot be generated directly.");
	}

	protected TibcoAMSTypecheckInfo(TypecheckingContext ctx, TypecheckErrors errors) {
		this.errors = errors;
		this.ctx = ctx;
	}

	public static TibcoAMSTypecheckInfo createTibcoAMSTypecheckInfo(TypecheckingContext ctx, TypecheckErrors errors) {
		return new TibcoAMSTypecheckInfo(ctx, errors);
	}

	/**
	 * Booleans are formatted directly, so setLoadAtStartup(true) stores "LOAD_AT_STARTUP=true",
	 * located at getLocation(), which the base class returns as Location.NOWHERE.
	 */
	public TibcoAMSTypecheckInfo setLoadAtStartup(boolean loadAtStartup) {
		this.loadAtStartup = LocatedString.wrap(Msg.format("{0}={1}", LOAD_AT_STARTUP_PARAM_NAME, loadAtStartup), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerHostName(String amsServerHostName) {
		// A null argument still sets the property, so the parameter is sent with an empty value
		// rather than being omitted.
		this.amsServerHostName = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_HOST_NAME_PARAM_NAME, amsServerHostName == null ? "" : amsServerHostName), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerPortNumber(String amsServerPortNumber) {
		this.amsServerPortNumber = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_PORT_NUMBER_PARAM_NAME, amsServerPortNumber == null ? "" : amsServerPortNumber), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerSecure(boolean amsServerSecureChannel) {
		this.amsServerSecureChannel = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_SECURE_CHANNEL_PARAM_NAME, amsServerSecureChannel), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerUsername(String amsServerUsername) {
		this.amsServerUsername = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_USERNAME_PARAM_NAME, amsServerUsername == null ? "" : amsServerUsername), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerPassword(String amsServerPassword) {
		this.amsServerPassword = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_PASSWORD_PARAM_NAME, amsServerPassword == null ? "" : amsServerPassword), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSProjectName(String amsProjectName) {
		this.amsProjectName = LocatedString.wrap(Msg.format("{0}={1}", AMS_PROJECT_NAME_PARAM_NAME, amsProjectName == null ? "" : amsProjectName), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSArtifactPath(String amsArtifactPath) {
		this.amsArtifactPath = LocatedString.wrap(Msg.format("{0}={1}", AMS_ARTIFACT_PATH_PARAM_NAME, amsArtifactPath == null ? "" : amsArtifactPath), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSArtifactVersion(String amsArtifactVersion) {
		this.amsArtifactVersion = LocatedString.wrap(Msg.format("{0}={1}", AMS_ARTIFACT_VERSION_PARAM_NAME, amsArtifactVersion == null ? "" : amsArtifactVersion), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setReportDownstreamStatus(boolean reportDownstreamStatus) {
		this.reportDownstreamStatus = LocatedString.wrap(Msg.format("{0}={1}", REPORT_DOWNSTREAM_STATUS_PARAM_NAME, reportDownstreamStatus), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setLogLevel(Operator.LogLevel logLevel) {
		// Unlike the string setters, a null level leaves the field unset, so no LOG_LEVEL
		// parameter is passed.
		if(logLevel != null) {
			this.logLevel = LocatedString.wrap(Msg.format("{0}={1}", LOG_LEVEL_PARAM_NAME, logLevel.toString()), getLocation());
		}
		return this;
	}

	public TibcoAMSTypecheckInfo setExprContext(ExprContext ctxt) {
		this.exprContext = ctxt;
		return this;
	}

	public TibcoAMSTypecheckInfo setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
		return this;
	}

	public TibcoAMSTypecheckInfo finish() {
		// Only these two fields are checked; the property setters are optional and may also be
		// called after finish(), because expand() reads them later.
		this.validated = exprContext != null && monitor != null;

		if(!validated) {
			// On failure no output schemas are set and the same object is returned, so the caller
			// must check the errors to notice the problem.
			errors.error(getLocation(), "Cannot finish contructing the object. Please check all necessary fields are set");
		} else {
			// Artifact rows carry an int version and a blob for the contents; all the other fields
			// are strings.
			artifactsOutputSchema = new Schema(null, new Schema.Field[] {
					new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(TAG_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(PROJECT_NAME_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(ARTIFACT_PATH_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(ARTIFACT_VERSION_FIELD_NAME, CompleteDataType.forInt()),
					new Schema.Field(ARTIFACT_CONTENTS_FIELD_NAME, CompleteDataType.forBlob()),
					new Schema.Field(ARTIFACT_METADATA_FIELD_NAME, CompleteDataType.forString())});
			statusOutputSchema = new Schema(null, new Schema.Field[] {
					new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(TAG_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(STATUS_FIELD_NAME, CompleteDataType.forBoolean()),
					new Schema.Field(MESSAGE_FIELD_NAME, CompleteDataType.forString())});				
			// Array order defines port order: artifacts become output 0 and status becomes output
			// 1.
			setOutputSchemas(new Schema[] {artifactsOutputSchema, statusOutputSchema});
		}

		return this;
	}

	@Override
	public List<Item> expand(com.melnodor.sb.runtime.Operator op, App app) throws TypecheckException {
		if(!validated){
			throw new TypecheckException(getLocation(), TibcoAMSTypecheckInfo.class.getSimpleName()
					+ " is not contructed correctly. Please finish the contructiong by calling finish()");
		}		

		try {
			final AppBuilder builder = new AppBuilder(app);
			// The ports must be read before preparePortDispatch and prepareSchemaOverrides run,
			// since both dereference these fields.
			controlIn = op.getInput(CONTROL_IN_PORT_NUMBER);
			artifactsOut = op.getOutput(ARTIFACTS_OUT_PORT_NUMBER);
			statusOut = op.getOutput(STATUS_OUT_PORT_NUMBER);

			this.app = app;
			final ModuleDispatchDescriptor parallel = preparePortDispatch();
			// The module's control input is given the schema of whatever stream feeds this
			// operator's input 0, so the module typechecks against the caller's schema.
			final ModuleParseContext moduleContext = prepareModuleParseContext(this.app, prepareSchemaOverrides(), prepareModuleParameters(), parallel);
			final CompilerProperties.TibcoAMS props = CompilerProperties.getInstance().TIBCO_AMS;
			// Module name and locations come from the compiler properties section for this
			// operator, so changing where the module lives needs no code change.
			final RunnableText dtModSbapp = resolveModule(props.TIBCO_AMS_APP, props.TIBCO_AMS_APP_FILE_LOCATION, props.TIBCO_AMS_APP_JAR_LOCATION);
			final App dtApp = App.create(dtModSbapp, app.getAppParseContext(), moduleContext, monitor); /* This loads the actual module */ 
			// The same dispatch descriptor used for the parse context is reused here, so the
			// module reference wires the streams exactly as the module was parsed.
			final ModuleReference module = builder.addModuleReference(dtApp, createDTModuleName(op.getName()), "tibco-ams", parallel);

			// The module is expected to expose one input and two outputs, matching the port
			// constants above; these checks run only when assertions are enabled.
			assert module.getInputCount() == 1 :"expecting input of 1 but got " + module.getInputCount();
			assert module.getOutputCount() == 2 :"expecting output of 2 but got " + module.getOutputCount();

			return builder.getItems();
		} catch (TypecheckException e) {
			// A TypecheckException is rethrown unchanged; any other StreamBaseException from
			// loading or parsing the module is wrapped in a TypecheckException.
			throw e;
		} catch (StreamBaseException e) {
			throw new TypecheckException(e);
		}
	}

	/**
	 * If no file location is configured, the module is looked up through this class's class loader
	 * under the jar location. Otherwise it is read from the file system directory. modulePath is
	 * only used in the log line, for example "<location>/<app>". The decision table's expansion
	 * finds its module the same way, from its own CompilerProperties section.
	 */
	static RunnableText resolveModule(String moduleFile, String fileLocation, String jarLocation) throws StreamBaseException {
		StringBuilder modulePath = new StringBuilder();

		String source = null;
		ModuleResolver modResolver;
		// An empty or unset file location selects the class-loader lookup, so the directory path
		// takes precedence only when it is given.
		if(Util.isEmpty(fileLocation)) {
			source = "jar";
			modResolver = new ClassLoaderModuleResolver(TibcoAMSTypecheckInfo.class.getClassLoader(), jarLocation);
			modulePath.append(jarLocation);
		} else {
			source = "file system";
			modResolver = new FileModuleLocator(new File(fileLocation) );
			modulePath.append(fileLocation);
		}

		// The module is looked up before the log line is built, so if findModule throws, nothing
		// is logged.
		RunnableText dtModSbapp = modResolver.findModule(moduleFile);            
		modulePath.append("/").append(moduleFile);

		Msg.info("Loading {0} from {1}", modulePath, source);
		return dtModSbapp;
	}

	/**
	 * Parameters are added in a fixed order, and only those whose setter was called appear;
	 * logLevel is also absent when it was set with null.
	 */
	private Params prepareModuleParameters() throws StreamBaseException {
		Params params = new Params();

		if (loadAtStartup != null) {
			params.addParam(loadAtStartup);
		}
		if (amsServerHostName != null) {
			params.addParam(amsServerHostName);
		}
		if (amsServerPortNumber != null) {
			params.addParam(amsServerPortNumber);
		}
		if (amsServerSecureChannel != null) {
			params.addParam(amsServerSecureChannel);
		}
		if (amsServerUsername != null) {
			params.addParam(amsServerUsername);
		}
		if (amsServerPassword != null) {
			params.addParam(amsServerPassword);
		}
		if (amsProjectName != null) {
			params.addParam(amsProjectName);
		}
		if (amsArtifactPath != null) {
			params.addParam(amsArtifactPath);
		}
		if (amsArtifactVersion != null) {
			params.addParam(amsArtifactVersion);
		}  
		if (reportDownstreamStatus != null) {
			params.addParam(reportDownstreamStatus);
		}
		if (logLevel != null) {
			params.addParam(logLevel);
		}
		return params;
	}	

	/**
	 * Only the control input stream is overridden; the module's output schemas are left to the
	 * module itself.
	 */
	private Map<LocatedString, Schema> prepareSchemaOverrides() {
		final Map<LocatedString, Schema> overrideStreamSchemas = new HashMap<LocatedString, Schema>();
		overrideStreamSchemas.put(TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME, controlIn.getStream().getSchema());
		return overrideStreamSchemas;
	}

	private ModuleDispatchDescriptor preparePortDispatch() throws TypecheckException {
		final ModuleDispatchDescriptor parallel = new ModuleDispatchDescriptor(getLocation());
		// The null last argument means no parallel specification is given for the input dispatch.
		parallel.addInputStreamDispatch(controlIn.getStream().getLocatedName(),
				TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME, exprContext, null);// no parallel spec           
		// Both output bindings map the operator's stream names onto the module's stream names, the
		// reverse direction of the input binding.
		parallel.addOutputStreamDispatch(artifactsOut.getStream().getLocatedName(), TIBCO_AMS_MODULE_ARTIFACT_OUT_STREAM_NAME);
		parallel.addOutputStreamDispatch(statusOut.getStream().getLocatedName(), TIBCO_AMS_MODULE_STATUS_OUT_STREAM_NAME);

		return parallel;
	}

	static ModuleParseContext prepareModuleParseContext(App app, final Map<LocatedString, Schema> inputStreamSchemas,
			final Params moduleParameterValues, final ModuleDispatchDescriptor parallel) {
		// The parse context starts from empty Params as its first parameter set, and the caller's
		// values go in the second; the numeric argument is 2 when the descriptor reports parallel
		// dispatch and 0 otherwise.
		final ModuleParseContext moduleContext = new ModuleParseContext(app, new Params(), moduleParameterValues,
				inputStreamSchemas,
				Collections.emptyMap(),
				Collections.emptyMap(),
				ModuleParseContext.InterfaceMode.NORMAL,
				parallel.isParallel() ? 2 : 0,
				null);

		return moduleContext;
	}

	/**
	 * The module instance name is the operator name between the prefix and suffix constants.
	 */
	private String createDTModuleName(String name) {
		return DT_MODULE_PREFIX + name + DT_MODULE_SUFFIX;
	}

	/**
	 * Always heap storage, whatever the parameters set on this info.
	 */
	@Override
	public StorageMethod getDataStorageMethod() {
		return StorageMethod.HEAP;
	}

}
