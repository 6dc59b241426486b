package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.JavaOperatorTypes;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CallJavaUtil;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.PropertyAssignmentException;
import com.melnodor.sb.operator.internal.SBIntrospector;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyType;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operators.JavaGenerator;
import com.melnodor.sb.qt.runtime.TypecheckTableAccessor;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.OperatorCaretakerImpl;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All fields are final and set once by the private constructor, which in the shown code is called
 * only from createTypecheckInfo; the maps and lists passed in are stored as given.
 */
public class JavaTypecheckInfo extends TypecheckInfo implements OperatorWithQueue, OperatorWithData {

	/**
	 * Caretaker used while typechecking a Java operator. Calls that are only meaningful at run time
	 * (sending output, the runtime environment, capture bindings) are rejected.
	 */
	public static class TypecheckCaretaker extends OperatorCaretakerImpl {

		/**
		 * Source of named schemas and operator resources; getTableAccessor also hands it to each
		 * TypecheckTableAccessor.
		 */
		private final TypecheckEnv env;
		/**
		 * Root application, used for module-level storage, isolation level, dynamic variables
		 * schema and the starting point of table path lookups.
		 */
		private final App app;
		private final StorageMethod dataStorageMethod;
		private final StorageMethod queueStorageMethod;

		/**
		 * @throws StreamBaseException if transactional memory storage is requested for an operator
		 *         that does not support it
		 */
		TypecheckCaretaker(Path path, Class<? extends Operator> clazz, boolean startWithApp,
						   ClusterAwareIr.ClusterAwareType clusterAwareType, boolean clusterAwareQuorumLost,
						   String clusterAwareActiveAvailabilityZone, long clusterAwareActiveNodes, String[] clusterAwareActivePartitions,
						   ByteOrder order, TypecheckEnv env, App app, StorageMethod dataStorageMethod,
						   StorageMethod queueStorageMethod, Location errorLoc) throws StreamBaseException {
			// The byte order comes from the caller; createTypecheckInfo passes null for it.
			super(null, path, null, clazz, startWithApp, clusterAwareType, clusterAwareQuorumLost, clusterAwareActiveAvailabilityZone, clusterAwareActiveNodes, clusterAwareActivePartitions, order);
			this.env = env;
			this.app = app;
			this.queueStorageMethod = queueStorageMethod;
			// The support check runs before the NONE fallback below, so an explicit
			// transactional-memory request on an operator without support fails here, while NONE
			// on such an operator quietly becomes HEAP.
			boolean supported = getOperator().supportsTransactionalMemory();
			if (!supported) {
				if (dataStorageMethod.isTransactionalMemory()) {
					String message = "Operator " + getOperatorClassName()
							+ " data storage set to transactional memory but operator does not support transactional memory";
					// Thrown with the caller's location, so createTypecheckInfo can report the
					// problem against the operator declaration.
					throw new StreamBaseException(errorLoc, message);
				}
			}
			// No data storage method falls back to the module's, or to heap storage for operators
			// without transactional memory support.
			if (StorageMethod.NONE.equals(dataStorageMethod)) {
				if (supported) {
					dataStorageMethod = app.getModuleStorageMethod();
				} else {
					dataStorageMethod = StorageMethod.HEAP;
				}
			}
			// Assigned after the fallback, so both storage getters return the resolved method; it
			// is NONE only if the module's own method is NONE.
			this.dataStorageMethod = dataStorageMethod;
		}

		/**
		 * Isolation is not stored per operator; it always comes from the module of the
		 * application.
		 */
		@Override
		public TransactionIsolationLevel getTransactionIsolationLevel() {
			return this.app.getModuleTransactionIsolationLevel();
		}

		/**
		 * Returns the same resolved value as getDataStorageMethod, which is final and cannot be
		 * changed by subclasses.
		 */
		public StorageMethod getStorageMethod() {
			return dataStorageMethod;
		}

		@Override
		public final StorageMethod getDataStorageMethod() {
			return dataStorageMethod;
		}

		public StorageMethod getQueueStorageMethod() {
			return this.queueStorageMethod;
		}

		@Override
		public Schema getNamedSchema(String name) {
			return env.getNamedSchema(name);
		}

		@Override
		public Schema getDynvarsSchema() {
			return this.app.getModuleDynamicVariablesSchema();
		}

		/**
		 * Sending tuples has no meaning at typecheck time, so every attempt fails with an
		 * IllegalStateException naming the operator class.
		 */
		@Override
		public void sendOutputTupleImpl(boolean async, int portNum, Tuple t) throws StreamBaseException {
			throw createIllegalState("sendOutput");
		}

		@Override
		public InputStream getResourceContents(String name) throws StreamBaseException {
			return env.getOperatorResourceResolver().getResourceContents(name);
		}

		@Override
		public File getResourceFile(String name) throws ResourceNotFoundException {
			return env.getOperatorResourceResolver().getResourceFile(name);
		}

		/**
		 * Errors reported by the operator are only logged; nothing is thrown and typecheck carries
		 * on.
		 */
		@Override
		public void emitError(boolean fatal, String message) {
			Msg.error("emitError called by typecheckCaretaker; fatal:" + fatal + "; message:" + message);
		}

		/**
		 * Tuple and throwable are each logged only when non-null; the port is always part of the
		 * first line.
		 */
		@Override
		public void emitError(boolean fatal, Throwable throwable, int port, Tuple tuple) {
			Msg.error("emitError called by typecheckCaretaker; fatal:" + fatal + "; port:" + port +  "throwable and tuple follow:");
			if (tuple != null) {
				Msg.error(tuple.toString());
			}
			if (throwable != null) {
				Msg.error(throwable);
			}
		}

		@Override
		public void emitError(boolean fatal, AdapterException ae) {
			Msg.error("emitError called by typecheckCaretaker; fatal:" + fatal + "; message:" + ae);
		}

		/**
		 * The runtime environment does not exist yet, so asking for it is always an
		 * IllegalStateException.
		 */
		@Override
		public Operator.RuntimeEnvironment getRuntimeEnvironment() {
			throw createIllegalState("getRuntimeEnvironment");
		}

		/**
		 * Goes through the application's parse context rather than the env field, so the two may
		 * differ if the caretaker was built with another env.
		 */
		@Override
		public Operator.ConfigurationAccessor getOperatorConfigurationAccessor() {
			return app.getAppParseContext().getTypecheckEnv().getOperatorConfigurationAccessor();
		}

		/**
		 * No parameter schemas are known at this stage, so an empty immutable list is returned.
		 */
		@Override
		protected List<Schema> getParamSchemas() {
			return Collections.emptyList();
		}

		/**
		 * No generated output schema exists during typecheck; callers must handle null.
		 */
		@Override
		protected Schema getGeneratedOutputSchema(int port) {
			return null;
		}

		/**
		 * Always returns null. The IllegalStateException is built only to show a stack trace in
		 * debug logging and is never thrown, so callers must not use the returned tuple.
		 */
		@Override
		public Tuple createOutputTuple(int outputPort) {
			if (Msg.debug()) {
				Msg.debug(createIllegalState("createOutputTuple"));
			}
			Msg.warn("createOutputTuple should be called at init() time or later to create fully optimized tuples.");
			return null;
		}

		/**
		 * Resolves a table name through nested module references. Each component except the last
		 * names a module reference, looked up in the current app and replaced by its sub-app; the
		 * last component names the table in the final app. For a name with modules m1 then m2 and
		 * table t, lookup goes app, m1's sub-app, m2's sub-app, then table t.
		 */
		@Override
		public TableAccessor getTableAccessor(String name) throws StreamBaseException {
			Path p = new Path(name);
			// mPath grows one component per step so that a failed lookup reports how far the walk
			// got.
			Path mPath = Path.EMPTY_PATH;
			App appForTable = app;
			for (String s : p.getAllButLastComponent().getComponents()) {
				mPath = mPath.child(s);
				ModuleReference m = appForTable.getModuleReference(s);
				if (m == null) {
					throw new StreamBaseException(Msg.format("No such module reference {0} when finding table {1}", mPath, name));
				}
				appForTable = m.getSubApp();
			}
			AppQueryTable table = appForTable.getTable(p.getLastComponent());
			if (table == null) {
				throw new StreamBaseException(Msg.format("No such table {0}", name));
			} else if (!table.isOriginalItem()) {
				throw new StreamBaseException(Msg.format("Java operators cannot access materialized windows"));
			}
			return new TypecheckTableAccessor(env, table);
		}

		/**
		 * The four init hooks do nothing, so no modules, metadata, streams or operators are set up
		 * during typecheck.
		 */
		@Override
		public void initImplModules() throws Exception {}

		@Override
		public void initImplMetaData() throws Exception {}

		@Override
		public void initImplStreams() throws Exception {}

		@Override
		public void initImplOperators() throws Exception {}

		@Override
		public Schema getSchemaForCapture(String captureName, int depth) {
			// Capture field bindings are not known at typecheck time, so the call is rejected
			// instead of returning a guessed schema.
			throw new IllegalStateException("Java operators should not depend on their capture field bindings at typecheck time");
		}

		/**
		 * Only builds the exception; each caller decides to throw it, or, in createOutputTuple,
		 * just to log it.
		 */
		private IllegalStateException createIllegalState(String method) {
			return new IllegalStateException(
					MessageFormat.format("{0} called during typecheck of the Java Operator {1}", method,
							getOperatorClassName()));
		}

		/**
		 * Counting output is treated the same as sending output, so it is rejected with the same
		 * "sendOutput" message.
		 */
		@Override
		protected void incrementOutputStats(int portNum) {
			throw createIllegalState("sendOutput");
		}

		/**
		 * Final and delegated to the operator instance, the same check the constructor uses for
		 * the storage method.
		 */
		@Override
		public final boolean supportsTransactionalMemory() {
			return getOperator().supportsTransactionalMemory();
		}
	}

	/**
	 * Describes one expression property: the input port whose fields the expression may use, the
	 * Java type of the property, the parsed expression and the setter. buildParamExpr may create
	 * it after recording errors, so writeMethod can be null and expr may be the uncoerced parse.
	 */
	public static class ParamExpressionInfo {
		public final int port;
		public final Class<?> type;
		public final CExpr expr;
		public final Method writeMethod;

		public ParamExpressionInfo(int port, Class<?> type, CExpr expr, Method writeMethod) {
			this.port = port;
			this.type = type;
			this.expr = expr;
			this.writeMethod = writeMethod;
		}
	}

	/**
	 * Stores a property value, which is either a string value or a CExpr value.
	 */
	public static class PropertyValue {
		private boolean isString;
		private Object value;

		/**
		 * The value must be a non-null String or CExpr; the kind is fixed here and never changes
		 * afterwards.
		 */
		private PropertyValue(Object value) {
			if (value instanceof String) {
				this.isString = true;
			} else if (value instanceof CExpr) {
				this.isString = false;
			} else {
				throw new IllegalArgumentException("Invalid property value type: " + value.getClass().getName());
			}
			this.value = value;
		}

		public boolean isString() {
			return this.isString;
		}

		/**
		 * Callers must check isString first; asking for the wrong kind throws a RuntimeException.
		 */
		public String getStringValue() {
			if (!this.isString)
				throw new RuntimeException("PropertyValue does not contain string value");
			return (String) this.value;
		}

		public CExpr getCExprValue() {
			if (this.isString)
				throw new RuntimeException("PropertyValue does not contain a composite expression value");
			return (CExpr) this.value;
		}

		@Override
		public String toString() {
			// For an expression this is the CExpr's own text form, which the function-object error
			// message relies on.
			return this.value.toString();
		}
	}

	private final LocatedString name;
	private final Class<? extends Operator> clazz;
	private final StorageMethod storageMethod;
	private final StorageMethod queueStorageMethod;
	private final TypecheckCaretaker caretaker;
	private final Loc<Boolean> startWithApp;
	private final ClusterAwareIr.ClusterAwareType clusterAwareType;
	private final boolean clusterAwareQuorumLost;
	private final String clusterAwareActiveAvailabilityZone;
	private final long clusterAwareActiveNodes;
	private final String [] clusterAwareActivePartitions;
	/**
	 * Property name to value, holding both plain strings and expressions; for expression-port
	 * properties it holds the raw string as written.
	 */
	private final Map<String, PropertyValue> params;
	/**
	 * A TreeMap, so parameter expressions are kept in property-name order.
	 */
	private final Map<String, ParamExpressionInfo> paramExpressions;
	private final JavaOperatorTypes javaOperatorType;
	/**
	 * Every non-null schema the operator looked up while its parameters were set, in lookup order;
	 * the same schema can appear more than once.
	 */
	private final List<Schema> schemaParameters;
	/**
	 * Computed once in the constructor by doCheck, since it depends only on the operator kind and
	 * params.
	 */
	private final boolean checkForCaptureFieldConflict;

	private JavaTypecheckInfo(LocatedString name, Class<? extends Operator> clazz, TypecheckCaretaker caretaker, Schema[] outputSchemas,
							  Loc<Boolean> startWithApp, ClusterAwareIr.ClusterAwareType clusterAwareType, boolean clusterAwareQuorumLost,
							  String clusterAwareActiveAvailabilityZone, long clusterAwareActiveNodes, String [] clusterAwareActivePartitions,
							  StorageMethod storageMethod, StorageMethod queueStorageMethod,
							  Map<String, PropertyValue> params, Map<String, ParamExpressionInfo> paramExpressions,
							  List<Schema> schemaParameters) {
		super(outputSchemas);
		// The assertion compares a LocatedString with an empty String, so it relies on how
		// LocatedString.equals treats plain strings.
		assert !"".equals(name);
		this.name = name;
		this.clazz = clazz;
		this.caretaker = caretaker;
		this.startWithApp = startWithApp;
		this.params = params;
		this.paramExpressions = paramExpressions;
		this.schemaParameters = schemaParameters;
		this.storageMethod = storageMethod;
		this.queueStorageMethod = queueStorageMethod;
		this.clusterAwareType = clusterAwareType;
		this.clusterAwareQuorumLost = clusterAwareQuorumLost;
		this.clusterAwareActiveAvailabilityZone = clusterAwareActiveAvailabilityZone;
		this.clusterAwareActiveNodes = clusterAwareActiveNodes;
		this.clusterAwareActivePartitions = clusterAwareActivePartitions;
		// A missing class, as when loading failed, is treated as a plain Java operator; otherwise
		// the adapter interface it implements decides the kind, with input adapter tested first.
		if (clazz == null) {
			javaOperatorType = JavaOperatorTypes.JAVA;
		} else if (InputAdapter.class.isAssignableFrom(getClazz())) {
			javaOperatorType = JavaOperatorTypes.INPUT_ADAPTER;
		} else if (OutputAdapter.class.isAssignableFrom(getClazz())) {
			javaOperatorType = JavaOperatorTypes.OUTPUT_ADAPTER;
		} else {
			javaOperatorType = JavaOperatorTypes.JAVA;
		}
		// Must come after javaOperatorType is set, because doCheck falls back on the kind when no
		// CaptureStrategy is given.
		checkForCaptureFieldConflict = doCheck(javaOperatorType, params);
	}

	public String getName() {
		return Loc.unwrap(name);
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public Loc<Boolean> getStartWithApp() {
		return startWithApp;
	}

	public ClusterAwareIr.ClusterAwareType getClusterAwareType() {
		return clusterAwareType;
	}

	public boolean getClusterAwareQuorumLost() {
		return clusterAwareQuorumLost;
	}

	public String getClusterAwareActiveAvailabilityZone() {
		return clusterAwareActiveAvailabilityZone;
	}

	public long getClusterAwareActiveNodes() {
		return clusterAwareActiveNodes;
	}

	public String[] getClusterAwareActivePartitions() {
		return clusterAwareActivePartitions;
	}

	public TypecheckCaretaker getCaretaker() {
		return caretaker;
	}

	public Map<String, PropertyValue> getParams() {
		return params;
	}

	public Map<String, ParamExpressionInfo> getParamExpressions() {
		return paramExpressions;
	}

	public List<Schema> getSchemaParameters() {
		return schemaParameters;
	}

	@Override
	public boolean isConcurrentByDefault() {
		// With no caretaker, as when the class could not be loaded, the operator is treated as not
		// concurrent by default.
		return getCaretaker() == null ? false : getCaretaker().isConcurrentByDefault();
	}

	/**
	 * Writes an APPLY statement. For a parallel operator of class x.Y named op1 the output begins
	 * APPLY PARALLEL JAVA, then the class name as a string literal, then AS op1, followed by the
	 * params and the FROM/INTO clauses. It needs a non-null clazz.
	 */
	@Override
	protected void printStreamSQLImpl(SQLRep rep, com.melnodor.sb.runtime.Operator operator) throws NoSQLRepException {
		rep.print("APPLY ");
		if (operator.isParallel()) {
			rep.print("PARALLEL ");
		}
		rep.print("JAVA ").printStringLiteral(clazz.getName());
		rep.print(" AS ").print(name);
		rep.printPropertyValueParams(params);
		rep.printFromInto(operator);
	}

	/**
	 * Create a TypecheckInfo object for JavaOperator as a part of typeChecking.
	 * The TypeCheckInfo object contains all the information that needs to be
	 * cached and passed on to runtime
	 * 
	 * @param operatorName the name of the operator
	 * @param ctxt a {@link ExprContext} representing the typecheck phase of the StreamBase Runtime engine.
	 * @param app the application
	 * @param inputs list of TupleItems used by expressions
	 * @param javaClass Class name of the operator to instantiate
	 * @param startWithApp When true, the operator is started/stopped with the application
	 * @param clusterAwareType Optional ClusterAware constraint
	 * @param clusterAwareQuorumLost Allow failover operation even when quorum is lost
	 * @param clusterAwareActiveAvailabilityZone Optional ClusterAware availability zone to activate in
	 * @param clusterAwareActiveNodes Optional ClusterAware number of activations
	 * @param clusterAwareActivePartitions Optional ClusterAware manual failover partitions
	 * @param params property value params
	 * @param errors used to accumulate errors found
	 * @return a newly constructed JavaTypecheckInfo; problems are reported through errors
	 */
	public static JavaTypecheckInfo createTypecheckInfo(LocatedString operatorName, ExprContext ctxt, App app, TupleItem[] inputs,
														LocatedString javaClass, Loc<Boolean> startWithApp, ClusterAwareIr.ClusterAwareType clusterAwareType,
														boolean clusterAwareQuorumLost, String clusterAwareActiveAvailabilityZone,
														long clusterAwareActiveNodes, String [] clusterAwareActivePartitions, StorageMethod storageMethod,
														StorageMethod queueStorageMethod, Map<LocatedString, LocatedString> params, LocatedItem errorLoc,
														TypecheckErrors errors) {

		Location loc;
		// Without an explicit error location, the span covering the class name, startWithApp and
		// all param values is used as the fallback.
		if (errorLoc == null) {
			loc = Location.superSet(new LocatedItem[] {javaClass, startWithApp, params != null ? Location.superSet(params.values()) : null});
		} else {
			loc = errorLoc.getLocation();
		}

		// Make sure operator class can be found and get it
		Class<? extends Operator> clazz = null;
		try {
			// A null class name leaves clazz null without an error; the later steps all check
			// clazz or the caretaker for null.
			if (javaClass != null) {
				clazz = ctxt.getTypecheckEnv().loadJavaOperatorClass(javaClass.getString());
			}
		} catch (ClassNotFoundException e) {
			// On a missing class the error is recorded and work continues, so property values are
			// still checked and the errors collected.
			errors.error(javaClass, Msg.format(
					com.melnodor.sb.operators.Messages
							.getString("JavaGenerator.UnableToFindOperatorClassException"), javaClass)); //$NON-NLS-1$
		}

		// Create an instance of the JavaTypecheckCaretaker which will copy
		// the operator's schemas and params
		// and form the output schemas
		TypecheckCaretaker typecheckCaretaker = null;
		try {
			if (clazz != null) {
				// Every operator gets the two-part path "default" plus its name, and null is
				// passed as the byte order.
				typecheckCaretaker = new TypecheckCaretaker(new Path(new String[] {"default", operatorName.getString()}),
															clazz, Loc.unwrap(startWithApp),
															clusterAwareType, clusterAwareQuorumLost,
															clusterAwareActiveAvailabilityZone, clusterAwareActiveNodes, clusterAwareActivePartitions, null, ctxt.getTypecheckEnv(), app,
															storageMethod, queueStorageMethod, loc);

				// Add our input schemas. We assume earlier in the compilation chain
				// this was assured
				for (int i = 0; i < inputs.length; i++) {
					typecheckCaretaker.addInputSchema(inputs[i].getSchema());
				}
			}
		} catch (StreamBaseException e) {
			errors.error(Msg.format(com.melnodor.sb.operators.Messages.getString("JavaGenerator.UnableToInstantiateOperatorClassException"), //$NON-NLS-1$
									new Object[] {javaClass.getString()}), e);
		}

		// Now process all the property value params, filling the expression, string value
		// and parameter expression maps.
		Schema[] outputSchemas = null;
		// exprMap keeps each property as a string or an expression, strMap keeps only string
		// values for setParameters, and paramExprMap keeps the per-port expressions.
		Map<String, PropertyValue> exprMap = new HashMap<String, PropertyValue>();
		Map<String, String> strMap = new HashMap<String, String>();
		TreeMap<String, ParamExpressionInfo> paramExprMap = new TreeMap<String, ParamExpressionInfo>();

		// Runs even when the class is null, so property errors are reported alongside a missing
		// class.
		processPropertyValues(operatorName, ctxt, clazz, params, inputs, errorLoc, errors, exprMap, strMap, paramExprMap);
		
		// Now set the parameters on the operator, recording every schema it looks up.
		final List<Schema> schemaParameters = new ArrayList<Schema>();
		try {
			// Wraps the application's schema lookups so that every schema found by name or hash is
			// recorded in schemaParameters; a null result is returned but not recorded.
			SchemaUtil.SchemaProvider provider = new SchemaUtil.SchemaProvider() {
				@Override
				public Schema getNamedSchema(String name) {
					Schema s = app.getNamedSchema(name);
					if (s != null) {
						addSchema(s);
					}
					return s;
				}

				@Override
				public Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
					Schema s = app.getSchemaByHash(hash);
					if (s != null) {
						addSchema(s);
					}
					return s;
				}

				private void addSchema(Schema s) {
					schemaParameters.add(s);
				}
			};
			if (typecheckCaretaker != null) {
				// Only the plain string values reach the operator; composite expressions were
				// already evaluated into strMap by processPropertyValues.
				typecheckCaretaker.setParameters(loc, strMap, provider);

				// Get the output schema from the class
				int outputPortCount = typecheckCaretaker.getOutputPortCount();
				outputSchemas = new Schema[outputPortCount];
				for (int i = 0; i < outputPortCount; i++) {
					Schema outputSchema = typecheckCaretaker.getOutputSchema(i);
					// Each output schema is copied into a new Schema with the same name and field
					// list, so the result holds its own Schema objects.
					outputSchemas[i] = new Schema(outputSchema.getName(), Arrays.asList(outputSchema.getFields()));
				}
			}
		} catch (PropertyAssignmentException e) {
			// The message is rewrapped with the operator name and given the error location before
			// being recorded.
			Msg.debug("PropertyAssignmentException error in Java operator {0}:", new Object[] { operatorName });
			PropertyAssignmentException propException = new PropertyAssignmentException(Msg.format("Operator {0}: {1}",
																								   operatorName, e.getMessage()), e);
			propException.setLocation(errorLoc);
			errors.error(propException);
		} catch (TypecheckException e) {
			Msg.debug("Typecheck error in Java operator {0}: {1}", new Object[] { operatorName, ErrorFormatter.format(e) });
			Msg.debug(e);
			errors.error(e);
		} catch (Exception e) {
			Msg.debug("Exception in Java operator {0} during typecheck: {1}",
					new Object[] { operatorName, ErrorFormatter.format(e) });
			Msg.debug(e);
			// Unexpected exceptions are recorded with the class name, the phase "typecheck" and
			// the top stack frame of the exception.
			errors.error(loc, Msg.format(com.melnodor.sb.operators.Messages
									.getString("JavaGenerator.ExceptionInPluginOperatorException"), //$NON-NLS-1$
										  new Object[] { javaClass, "typecheck", e.getStackTrace()[0].toString() }));
		} finally {
			// Must always have an output schema
			if (outputSchemas == null) {
				outputSchemas = new Schema[0];
			}
		}

		// Built even when errors were recorded; the caretaker may be null, and the output schema
		// array may be empty.
		return new JavaTypecheckInfo(operatorName, clazz, typecheckCaretaker, outputSchemas, startWithApp,
									 clusterAwareType, clusterAwareQuorumLost, clusterAwareActiveAvailabilityZone,
									 clusterAwareActiveNodes, clusterAwareActivePartitions,
									 storageMethod, queueStorageMethod, exprMap, paramExprMap, schemaParameters);
	}

	/**
	 * Fills the three output maps from params. With a known class and properties, it first reports
	 * required expression properties that are missing, then handles each given param either as a
	 * per-port expression or as a plain or evaluated value. Each failing property is reported and
	 * skipped, and the rest are still processed.
	 */
	private static void processPropertyValues(LocatedString operatorName, ExprContext ctxt, Class<?> clazz,
											  Map<LocatedString, LocatedString> params, TupleItem[] inputs,
											  LocatedItem errorLoc, TypecheckErrors errors, Map<String, PropertyValue> exprMap,
											  Map<String, String> strValues, TreeMap<String, ParamExpressionInfo> paramExprs) {
		// In case the JavaOperator class is invalid, we only need to evaluate all
		// the property value exprs in the ExprContext.
		if (clazz == null) {
			evaluatePropExprs(params, ctxt, operatorName, errorLoc, errors, exprMap, strValues);
			return;
		}

		try {
			// An IntrospectionException from here aborts processing of all params and is recorded
			// once at the end.
			SBBeanInfo beanInfo = SBIntrospector.getBeanInfo(clazz);
			PropertyDescriptor[] props = beanInfo.getPropertyDescriptorsChecked();

			// In case the JavaOperator class has no properties, we only need
			// to evaluate all the property value exprs in the ExprContext.
			if (props == null) {
				evaluatePropExprs(params, ctxt, operatorName, errorLoc, errors, exprMap, strValues);
				return;
			}

			// Create a map of key names and prop descriptors
			Map<String, PropertyDescriptor> propsMap = new HashMap<String, PropertyDescriptor>();
			// Builds the name-to-descriptor map while checking required expression properties.
			// Example: a required property bound to port 0 that is absent from params, or whose
			// value is empty, gets a "missing value" error.
			for (int i = 0; i < props.length; i++) {
				propsMap.put(props[i].getName(), props[i]);
				// If this is an expression parameter, check if it has a missing value
				if (props[i] instanceof SBPropertyDescriptor) {
					SBPropertyDescriptor sbPD = (SBPropertyDescriptor) props[i];
					String propValue = null;
					LocatedString lpropValue = params.get(LocatedString.wrap(props[i].getName()));
					if (lpropValue != null) {
						propValue = lpropValue.getString();
					}
					if (Util.isEmpty(propValue) && sbPD.getExpressionInputPort() != -1 && sbPD.isRequired()) {
						errors.error(errorLoc, Msg.format("Operator {0}: missing value for property: {1}",
								operatorName, sbPD.getName()));
					}
				}
			}

			// Expression-port properties are stored in both maps as their raw text and also get a
			// ParamExpressionInfo. The continue keeps them from being parsed as plain property
			// values.
			for (LocatedString lkey : params.keySet()) {
				String propName = lkey.getString();
				String propValue = params.get(lkey).getString();

				PropertyDescriptor pd = propsMap.get(propName);
				if (pd != null && pd instanceof SBPropertyDescriptor) {
					SBPropertyDescriptor sbPD = (SBPropertyDescriptor) pd;
					if (sbPD.getExpressionInputPort() != -1) { // prop which has an expression associated with it

						exprMap.put(propName, new PropertyValue(propValue));
						strValues.put(propName, propValue);
						ParamExpressionInfo paramExpr = buildParamExpr(propValue, sbPD, operatorName, ctxt, inputs, errorLoc, errors);
						// A null result means the value was empty or did not parse; the latter was
						// reported, so the property has no parameter expression.
						if (paramExpr != null) {
							paramExprs.put(propName, paramExpr);
						}
						continue;
					}
				}
				try {
					// A simple value from getPropertyValue() is used as is. For a
					// composite expression, the string value is obtained by
					// evaluating the CExpr.
					PropertyValue maybeExpr = getPropertyValue(propValue, propName, ctxt);
					exprMap.put(propName, maybeExpr);

					if (!maybeExpr.isString) {
						// catch the case where user supplies a function
						// instead of a function invocation (in the
						// property-value)
						if (maybeExpr.getCExprValue().getType() instanceof CBuiltinType) {
							errors.error(errorLoc, Msg.format("Function object " +
									"{0} is not allowed for this property. " +
									"If you meant to invoke the function, please " +
									"supply its parameter-list "  +
									"(Eg., {0}(...))", maybeExpr));
						} else {
							// Evaluated with a typecheck-time runtime env; a null result is stored
							// as a null string value.
							Object value = maybeExpr.getCExprValue().getCurrentValue(
								RuntimeEnv.createForUseDuringTypecheck(ctxt, false));
							strValues.put(propName, value == null ? null : value.toString());
						}
					} else {
						strValues.put(propName, maybeExpr.getStringValue());
					}
				} catch (ExprException e) {
					errors.error(createErrorForExprError(e, propValue, propName, operatorName, errorLoc));
				} catch (EvalException e) {
					errors.error(createErrorForExprError(e, propValue, propName, operatorName, errorLoc));
				} catch (StreamBaseException e) {
					errors.error(createErrorForExprError(e, propValue, propName, operatorName, errorLoc));
				}
			}
		} catch (IntrospectionException e) {
			errors.error(e);
		}
	}

	/**
	 * Used when there is no class or no property descriptors; each param is parsed and evaluated
	 * without type checks. Null or empty params produce nothing.
	 */
	private static void evaluatePropExprs(Map<LocatedString, LocatedString> params, ExprContext exprCtxt,
										  LocatedString operatorName, LocatedItem errorLoc, TypecheckErrors errors,
										  Map<String, PropertyValue> exprMap, Map<String, String> strValues) {

		if (params == null || params.size() == 0) {
			return;
		}
		for (LocatedString lkey : params.keySet()) {
			String stringValue = params.get(lkey).getString();
			try {
				PropertyValue maybeExpr = getPropertyValue(stringValue, lkey.getValue(), exprCtxt);
				exprMap.put(lkey.getValue(), maybeExpr);

				if (!maybeExpr.isString) {
					strValues.put(lkey.getValue(),
							maybeExpr.getCExprValue().getCurrentValue(RuntimeEnv.DEFAULT_STATIC).toString());
				} else {
					strValues.put(lkey.getValue(), maybeExpr.getStringValue());
				}
			} catch (ExprException e) {
				errors.error(createErrorForExprError(e, stringValue, lkey.getString(), operatorName, errorLoc));
			} catch (EvalException e) {
				errors.error(createErrorForExprError(e, stringValue, lkey.getString(), operatorName, errorLoc));
			}
		}
	}

	/**
	 * Example: with message bad, text =x+, property p and operator op1, the result reads "[bad].
	 * Error evaluating expression '=x+' for property p in Java operator op1". It is logged at
	 * debug level and returned, not thrown.
	 */
	private static Exception createErrorForExprError(Exception e, String exprStr, String propName,
			LocatedString operatorName, LocatedItem errorLoc) {
		String msg = String.format("[%s]. Error evaluating expression '%s' for property %s in Java operator %s",
				e.getMessage(),
				exprStr,
				propName,
				operatorName);
		Msg.debug(msg);
		PropertyAssignmentException propException = new PropertyAssignmentException(msg, e, propName);
		propException.setLocation(errorLoc);
		return propException;
	}

	// returns a propValue instance that wraps either a composite expression or a string value.
	private static PropertyValue getPropertyValue(String propValue, String propName, ExprContext ctxt)
			throws ExprException, EvalException {
		// A leading "=" marks an expression: for "=5" the text after it is parsed, and since it is
		// a literal it collapses to the string form of its static value. Text without "=", such as
		// "abc", is kept unchanged as a string.
		if (propValue != null && propValue.startsWith("=")) {
			CExpr expr = ctxt.parse(propValue.substring(1));
			if (expr.isLiteral()) {
				return new PropertyValue(expr.getStaticValue().toString());
			}
			return new PropertyValue(expr);
		}
		return new PropertyValue(propValue);
	}

	private static ParamExpressionInfo buildParamExpr(String propValue, SBPropertyDescriptor sbPD,
													  LocatedString operatorName, ExprContext parentCtxt,
													  TupleItem[] inputs, LocatedItem errorLoc,
													  TypecheckErrors errors) {
		// An empty value yields no expression; a missing required value was already reported by
		// processPropertyValues.
		if (Util.isEmpty(propValue)) {
			return null;
		}
		try {
			// A child context with copies of the parent's dynamic variables and constants, so
			// adding field references does not change the parent context.
			ExprContext exprContext = new ExprContext(parentCtxt);
			exprContext.copyDynamicVariables(parentCtxt);
			exprContext.copyConstants(parentCtxt);
			// The body indexes inputs with the port, so it must be in 0 to inputs.length minus
			// one; for example, port 2 with two inputs is reported as invalid.
			if (errors.errorIfTrue(sbPD.getExpressionInputPort() <= -1 || sbPD.getExpressionInputPort() >= inputs.length,
									errorLoc,
									Msg.format("Operator {0}: property {1}: Invalid expression port: {2}," +
																" valid values are between 0 and {3}",
												operatorName, sbPD.getName(),
												sbPD.getExpressionInputPort(),
												inputs.length))) {
				// The input port's fields are made visible under both "input" and "input1".
				exprContext.addFieldReferences("input", "input1", inputs[sbPD.getExpressionInputPort()]);
			}

			CExpr expr = exprContext.parse(propValue, sbPD.getName());

			// Try and coerce the type from the expression into whatever type is specified
			// in the property descriptor. Excessive try/catches for every line on this function
			// but lets try and get all the error's
			CType type = null;
			// Type lookup failures are recorded but do not stop the method, so the write-method
			// checks below still run and report their own errors.
			try {
				type = getCType(sbPD);
				errors.errorIfTrue(type == null, errorLoc,
							Msg.format("Operator {0}: property {1}: " +
									"Unable to map property type: {1} into StreamBase type",
									operatorName, sbPD.getName(), sbPD.getPropertyType().getName()));
			} catch (TypecheckException e) {
				errors.error(e);
			}

			Method writeMethod = sbPD.getWriteMethod();
			// The parameter-count check runs only inside this block, because it dereferences
			// writeMethod.
			if (errors.errorIfTrue(writeMethod == null, errorLoc,
							Msg.format("Operator {0}: There is no write method defined for property: {1}",
									operatorName, sbPD.getName()))) {
				errors.errorIfTrue(writeMethod.getParameterTypes().length != 1, errorLoc,
						Msg.format("Operator {0}: property {1}: " +
									"expected write method {2} to have just one parameter, " +
									"it has {3}.", operatorName, sbPD.getName(), writeMethod.getName(),
									writeMethod.getParameterTypes().length));
			}

			try {
				// The parsed expression is coerced to the property's StreamBase type; if coercion
				// fails, the error is recorded and the uncoerced expression is kept.
				expr = Coercer.coerce(expr, type);
			} catch (IllegalArgumentException e) {
				errors.error(errorLoc, Msg.format("Operator {0}: " +
									"property {1}: Unable to coerce value: \"{2}\" into appropriate StreamBase type: {3}",
										operatorName, sbPD.getName(), propValue, type.getDataType().toString()));
			}
			// Returned even after errors were recorded, so callers get a value whenever the parse
			// succeeded.
			return new ParamExpressionInfo(sbPD.getExpressionInputPort(), sbPD.getPropertyType(), expr, writeMethod);
		} catch (ExprException e) {
			errors.error(e);
			return null;
		}
	}

	/**
	 * The annotation's fully qualified class name, used only in error messages.
	 */
	private static final String ANNOTATION_NAME = SBExpressionPropertyType.class.getName();

	/**
	 * An unwrapper whose unwrapped type is simple wins. Otherwise the read method must carry the
	 * type annotation, whose string is parsed as a StreamBase type; each failure is thrown as a
	 * TypecheckException naming the method.
	 */
	private static CType getCType(PropertyDescriptor prop) throws TypecheckException {
		// Check for an unwrapper attached to the provided Java property type.
		// If its unwrapped type is simple, use it directly.
		Class<?> propertyType = prop.getPropertyType();
		CallJavaUtil.UnwrapperInfo unwrapper = CallJavaUtil.getUnwrapper(propertyType);
		if (unwrapper != null) {
			CType type = unwrapper.getUnwrappedType();
			if (CompleteDataType.isSimpleType(type.getDataType())) {
				return type;
			}
		}

		// In either case (no unboxing or a non-simple unboxed type), we need to get a type from the method
		// which should be annotated with the StreamBase data type.
		Method method = prop.getReadMethod(); // should be readable
		// Assumes a read method exists, as the comment above says; the annotation is required for
		// non-simple property types.
		SBExpressionPropertyType typeAnnotation = method.getAnnotation(SBExpressionPropertyType.class);
		if (typeAnnotation == null) {
			throw new TypecheckException(Msg.format("Expression property method {0} returns a non-simple type " +
					"and is missing a required a {1} annotation", method.getName(), ANNOTATION_NAME));
		}
		// Annotation is present; retrieve the StreamBase data type string
		String typeString = typeAnnotation.value();
		if (typeString == null) {
			throw new TypecheckException(Msg.format("The {0} annotation on method {1} " +
					"must specify a StreamBase type", ANNOTATION_NAME, method.getName()));
		}
		// Parse the type
		try {
			// Parsed with no source location, since the type text comes from an annotation and not
			// from the application.
			CompleteDataType completeType = ExprUtil.parseCompleteType(Location.NOWHERE, typeString, null);
			return CUtil.toCType(completeType);
		} catch (StreamBaseException e) {
			throw new TypecheckException(Msg.format("Invalid type specified on method {0}: {1}",
					method.getName(), typeAnnotation.toString()));
		}
	}

	public JavaOperatorTypes getJavaOperatorType() {
		return javaOperatorType;
	}

	@Override
    public StorageMethod getDataStorageMethod() {
		return this.storageMethod;
	}

	@Override
    public StorageMethod getQueueStorageMethod() {
		return this.queueStorageMethod;
	}

	@Override
	public boolean checkForCaptureFieldConflict() {
		return this.checkForCaptureFieldConflict;
	}

	@Override
	public OpGenerator createGenerator() {
		return new JavaGenerator();
	}

	/**
	 * Example: CaptureStrategy "FLATTEN" gives true for any operator kind, and any other string
	 * gives false, even for an output adapter. Without the property, only OUTPUT_ADAPTER gives
	 * true. The CaptureStrategy entry must be a string value, because getStringValue throws on an
	 * expression.
	 */
	private static boolean doCheck(JavaOperatorTypes type, Map<String, PropertyValue> params) {
		// An explicit CaptureStrategy decides; otherwise only output adapters are checked.
		PropertyValue captureStrat = params.get("CaptureStrategy");
		boolean doCheck;
		if (captureStrat != null) {
			doCheck = "FLATTEN".equals(captureStrat.getStringValue());
		} else {
			switch(type) {
				case OUTPUT_ADAPTER:
					doCheck = true;
					break;
				default:
					doCheck = false;
					break;
			}
		}
		return doCheck;
	}

}
