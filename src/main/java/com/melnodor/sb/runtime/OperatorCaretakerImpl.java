package com.melnodor.sb.runtime;

import com.kabira.platform.Transaction;
import com.melnodor.sb.Cancellable;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.ReadWriteTupleWrapper;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.artifact.ArtifactTaskManager;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.operator.AlreadyRegisteredException;
import com.melnodor.sb.operator.OperatorInternal;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.operator.internal.SBIntrospector;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.SBByteOrder;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

/** Runtime caretaker of a Java operator: owns the operator instance, its port schemas,
 * the transformation of tuples entering and leaving the operator, and its error reporting.
 */
public abstract class OperatorCaretakerImpl implements OperatorCaretaker, CallQueueTarget, InitLevels {
    private final com.melnodor.sb.operator.Operator operator;

    // Tuple schemas of the input and output ports.
    private final List<Schema> inputSchemas = new ArrayList<Schema>(2); // grows as addInputSchema is called
    private final List<Schema> outputSchemas = new ArrayList<Schema>(2); // grows as setOutputSchema is called
    /**
     * One list per output port. Entry 0 is the runtime schema added in init; later entries are
     * other Schema instances accepted by checkSchema.
     */
    private final List<ArrayList<Schema>> validatedOutputSchemas = new ArrayList<ArrayList<Schema>>(2); // schemas already accepted per output port
    private final int byteOrder;
    private final String operatorClassName;
    private final SBIntrospector introspector;
    private final Module module;
    private final Path operatorPath;
    private final String[] outputStreamNames;
    private final com.melnodor.sb.operator.Operator.RuntimeEnvironment operatorRuntimeEnvironment = new RuntimeEnvImpl();
	private final ClusterAwareIr.ClusterAwareType clusterAwareType;
	private final boolean clusterAwareQuorumLost;
	private final String clusterAwareActiveAvailabilityZone;
	private final long clusterAwareActiveNodes;
	private final String[] clusterAwareActivePartitions;
    private int numInputs;
    private Schema[] transformedInputSchemas;
    private FieldTransformer[] transformersIn;
    private DataClassTupleFactory[] tupleFactoriesIn;
    private DataClassTupleBase[] reusedTuplesIn;
    private ReadWriteTupleWrapper[] reusedWrappers;
    private Schema[] transformedOutputSchemas;
    private FieldTransformer[] transformersOut;
    private DataClassTupleFactory[] tupleFactoriesOut;
    /**
     * The thread currently inside processTuple, or null.
     */
    private Thread inProcessTuple = null;
    /**
     * Empty until setOutputSchema grows it to one flag per port.
     */
    private AtomicBoolean[] nonGeneratedTupleWarning = new AtomicBoolean[0];
    private boolean typechecked = false;
    private boolean initialized = false;
    private boolean isPassThru = false;
	/**
	 * Set on the first non-StreamBase error in a transaction and reset when that transaction
	 * finishes.
	 */
	private boolean isErrorReported = false;
	private ClusterAware clusterAware;
    // Cached schema of the module's dynamic variables.
    private Schema dynvarsSchema = null;
    // Output stream targets used for asynchronous sends.
    private AsyncStreamTargetHolder streamTargets = null;
    /**
     * Per-thread output targets for sends from threads that are not inside processTuple.
     */
    private ThreadLocal<AsyncStreamTargetHolder> threadStreamTargets = new ThreadLocal<AsyncStreamTargetHolder>() {
        @Override
        protected AsyncStreamTargetHolder initialValue() {
            return new AsyncStreamTargetHolder();
        }
    };
    /**
     * Created in init and sized by the output port count; every thread's holder draws from it.
     */
    private AsyncStreamTargetCache threadStreamTargetCache;
    /**
     * Creates an instance of the Operator implemented by this JavaOperatorCaretaker.
     * A default constructor is used, and the Operator may be given the path
     * of this instance by calling {@link Operator#setPath}.
     * <p>
     * See {@link #typecheck()} for more information.
     * </p>
     * 
     * @throws StreamBaseException if the class cannot be instantiate
     */
    public OperatorCaretakerImpl(final Module startLevel, 
    		                     final Path path, 
    		                     final String[] outputStreamNames, 
    		                     Class<? extends com.melnodor.sb.operator.Operator> operatorClass, 
    		                     boolean startWithApp, 
    		                     ClusterAwareIr.ClusterAwareType clusterAwareType, 
    		                     boolean clusterAwareQuorumLost, 
    		                     String clusterAwareActiveAvailabilityZone, 
    		                     long clusterAwareActiveNodes, 
    		                     String[] clusterAwareActivePartitions,
    		                     ByteOrder byteOrder) throws StreamBaseException {
        module = startLevel;
        // Stored in SBByteOrder's int form; processTuple(byte[]) converts it back to a ByteOrder.
        this.byteOrder = SBByteOrder.getOrder(byteOrder);
        this.operatorClassName = operatorClass.getName();
        this.operatorPath = path;
        this.outputStreamNames = outputStreamNames;
        this.clusterAwareType = clusterAwareType;
        this.clusterAwareQuorumLost = clusterAwareQuorumLost;
        this.clusterAwareActiveAvailabilityZone = clusterAwareActiveAvailabilityZone;
        this.clusterAwareActiveNodes = clusterAwareActiveNodes;
        this.clusterAwareActivePartitions = clusterAwareActivePartitions;
        try {
            operator = operatorClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new StreamBaseException("Could not instantiate class " + operatorClassName, e);
        }

        operator.setPath(path);
        // startWithApp is honored only for START_WITH_MODULE and TRUE; every other cluster-aware
        // type forces false.
        if (clusterAwareType == ClusterAwareIr.ClusterAwareType.START_WITH_MODULE || clusterAwareType == ClusterAwareIr.ClusterAwareType.TRUE) {
        	operator.setStartWithApp(startWithApp);
        }else {
        	operator.setStartWithApp(false);
        }
        // The caretaker is registered on the operator before the introspector is built from it.
        OperatorInternal.setCaretaker(operator, this);
        introspector = new SBIntrospector(operator);
    }

	public static boolean operatorNameInArray(String[] stringArray, String operatorName) {
        // reverse iteration because likely that new values will be at the end of this short list
        for (int i=stringArray.length-1; i>=0;i--) {
            if (operatorName.equals(stringArray[i])) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Looks at the ClusterAwareType and converts it to a readable string
	 * @return String representing the ClusterAwareType
	 */
	public String getClusterAwareAsString() {
		// FALSE and DONT_AUTOSTART read the same, as do TRUE and START_WITH_MODULE; any other type
		// yields an empty string.
		switch (this.clusterAwareType) {
		case ACTIVE_MULTIPLE_NODES:
			return "Active on " + this.clusterAwareActiveNodes + " nodes";
		case ACTIVE_PARTITIONS:
			return "Active on partitions " + Arrays.toString(this.clusterAwareActivePartitions);
		case ACTIVE_SINGLE_NODE:
			return "Active on single node";
		case ACTIVE_ZONE:
			return "Active on zone " + this.clusterAwareActiveAvailabilityZone;
		case DONT_AUTOSTART:
		case FALSE:
			return "Dont autostart";
		case START_WITH_MODULE:
		case TRUE:
			return "Start with module";
		default:
			return "";
		}
	}

    /** Create a transform error message 
     * @param t failure from building the capture transformation of a port schema
     * @param port the port number of the failure
     * @param type the type of port 
     * @return a StreamBaseException containing message advising to call setCaptureStrategy(CaptureTransformStrategy.NEST)
     */
    private StreamBaseException createTransformError(StreamBaseException t, int port, String type) {
        String msg = t.getMessage();
        return new StreamBaseException(MessageFormat.format("In operator {0} at {1} port {2} cannot represent its runtime {3} schema: {4}. Try calling setCaptureStrategy(CaptureTransformStrategy.NEST) in your typecheck method.", getOperatorClassName(), getOperatorPath(), port, type, msg));
    }

    /**
     * Initializes the operator
     * 
     * @throws StreamBaseException if the {@link Operator#init()} was already called for this
     *      JavaOperatorCaretaker, or if {@link Operator#init()} failed for some reason.
     */
    public void init() throws StreamBaseException {
        // initialized is set only inside the final completion task, so a call that failed before
        // that point does not block a later call.
        if (initialized) {
            throw new StreamBaseException(MessageFormat.format("Attempted to initialize operator {0} twice", operatorPath));
        }
        CaptureManager cm = getCaptureManager();
        assert cm != null : this;
        try {
            // The per-port arrays are sized from getInputPortCount(), which setInputPortCount can
            // make differ from the number of added input schemas; only indexes that have a schema
            // get filled.
            transformedInputSchemas = new Schema[getInputPortCount()];
            transformersIn = new FieldTransformer[getInputPortCount()];
            tupleFactoriesIn = new DataClassTupleFactory[getInputPortCount()];
            reusedTuplesIn = new DataClassTupleBase[getInputPortCount()];
            reusedWrappers = new ReadWriteTupleWrapper[getInputPortCount()];
            ArtifactTaskManager artifactTaskManager = MainModule.getArtifactTaskManager();
            threadStreamTargetCache = new AsyncStreamTargetCache(getOutputPortCount());
            {
                int i = 0;
                for (final Schema s : inputSchemas) {
                    // Each completion task captures its own port index in current, because i keeps
                    // advancing and the task may run after the loop has moved on.
                    final int current = i;
                    try {
                        Schema top = cm.getSchemaOfTop(getCaptureStrategy(), null, s);
                        artifactTaskManager.makeDataClassFactoryTask(top, top);
                        artifactTaskManager.makeFullTransformerFromInternalTasks(cm, getCaptureStrategy(), s);
                        // Only the task is registered here; this port's tuple factory, transformed
                        // schema and transformer stay null until the artifact task manager runs
                        // the completion task.
                        artifactTaskManager.addCompletionTask(() -> {
                            final DataClassTupleFactory tupleFactory = DataClassFactories.getTupleFactory(top, getRuntimeEnv(), cm);
                            tupleFactoriesIn[current] = tupleFactory;
                            Schema tupleSchema = tupleFactory.newDataClassTuple().getSchema();
                            assert tupleSchema.sameFieldsAs(top);
                            transformedInputSchemas[current] = tupleSchema;
                            transformersIn[current] = cm.getFullTransformerFromInternal(getCaptureStrategy(), s);
                        });
                        // i is advanced only after the port's tasks are registered, so in the
                        // catch below it still names the port that failed.
                        i += 1;
                    } catch (StreamBaseException t) {
                        throw createTransformError(t, i, "input");
                    }
                }
            }
            transformedOutputSchemas = new Schema[getOutputPortCount()];
            transformersOut = new FieldTransformer[getOutputPortCount()];
            tupleFactoriesOut = new DataClassTupleFactory[getOutputPortCount()];
            {
                int i = 0;
                for (final Schema s : outputSchemas) {
                    final int current = i;
                    try {
                        Schema top = cm.getSchemaOfTop(getCaptureStrategy(), null, s);
                        final Schema actualSchema = newOutputSchema(i, top);
                        // Unlike the input side, the runtime output schema is stored immediately
                        // rather than inside the completion task.
                        transformedOutputSchemas[i] = actualSchema;
                        artifactTaskManager.makeDataClassFactoryTask(actualSchema, actualSchema);
                        artifactTaskManager.makeFullTransformerToInternalTasks(cm, getCaptureStrategy(), s);
                        artifactTaskManager.addCompletionTask(() -> {
                            final DataClassTupleFactory tupleFactory = DataClassFactories.getTupleFactory(actualSchema, getRuntimeEnv(), cm);
                            tupleFactoriesOut[current] = tupleFactory;
                            Schema tupleFactorySchema = tupleFactory.newDataClassTuple().getSchema();
                            assert tupleFactorySchema.sameFieldsAs(actualSchema) : "Actual schema: " + actualSchema.toHumanString() + "tupleFactory schema: " + tupleFactorySchema;
                            // This first entry becomes validated.get(0), the reference schema that
                            // checkSchema compares unfamiliar schemas against.
                            validatedOutputSchemas.get(current).add(actualSchema);
                            transformersOut[current] = cm.getFullTransformerToInternal(getCaptureStrategy(), s);
                        });
                        i += 1;
                    } catch (StreamBaseException t) {
                        throw createTransformError(t, i, "output");
                    }
                }
            }
            // Registered after every per-port task. initialized is set before operator.init(), so
            // inside init getInputSchema and getOutputSchema already return the runtime schemas.
            artifactTaskManager.addCompletionTask(() -> {
                dumpParameters(operator);
                initialized = true;
                operator.init();
            	// Read only after operator.init() has run; sendOutputTupleImpl uses it to skip the
            	// inefficient-tuple warning.
            	isPassThru = operator.isPassthruOperator();
            	// A ClusterAware is created for any type other than these four, such as the
            	// ACTIVE_ kinds, and for every type once quorum has been lost.
            	if ((clusterAwareType != ClusterAwareIr.ClusterAwareType.DONT_AUTOSTART
                        && clusterAwareType != ClusterAwareIr.ClusterAwareType.START_WITH_MODULE
                        && clusterAwareType != ClusterAwareIr.ClusterAwareType.FALSE
                        && clusterAwareType != ClusterAwareIr.ClusterAwareType.TRUE) || clusterAwareQuorumLost) {
                    clusterAware = new ClusterAware(operator.getName(), module, clusterAwareType, clusterAwareActiveNodes, clusterAwareActiveAvailabilityZone, clusterAwareActivePartitions, clusterAwareQuorumLost);
                }
            });
        }catch(Throwable t) {
        	t = DtmUtils.checkForTransactionException(t);
			// use debug because this exception will bubble up to something that does
			// reporting to the user.
			String msg = formatException("Init", t);
			Msg.debug(t);
        	StreamBaseException exception = new StreamBaseException(msg, t);
            // A failure while reporting is attached as suppressed, so the original init failure is
            // the one that propagates.
            try {
            	emitError(true, msg);
            } catch (Throwable t2) {
            	t2 = DtmUtils.checkForTransactionException(t2);
				exception.addSuppressed(t2);
            }
            throw exception;
        	
        }
    }

    /**
     * Convenience method to determine whether the module is being operated on in design
     * time.
     * @return true if there is no module as supplied in the constructor
     */
    public boolean isDesignTime() {
    	return module == null;
    }
    
    /** 
     * Convenience method to determine whether the module is being operated on in during runtime
     * @return true if there is a module as supplied in the constructor
     */
    public boolean isRuntime() { return module != null; }


    /** format an exception of some sort by prostfixing the specified name with the name of this operator
     * @param methodName name of the method that was called when the exception was caught
     * @param t Throwable that was caught
     * @return Format message
     */
    private String formatException(String methodName, Throwable t) {
        return Msg.format("{0} exception for {1} : {2}", new Object[]{methodName, getName(), ErrorFormatter.format(t)});
    }


    public Cancellable scheduleCancellable(Timestamp msecs, final Runnable runner) {
        return module.getParallelRoot().scheduleCancellable(msecs, new ModuleRunnable() {@Override public void run() {runner.run();}});
    }

    
    public final void setManagedState(String key, Serializable value) {
        // These conditions are checked by assertions only; with assertions off, the call goes
        // straight to the module.
        assert getDataStorageMethod().isTransactionalMemory() : this;
        assert Transaction.isActive() : this;
        assert module != null : this;
        module.setManagedState(key, value);
    }

    
    public final Serializable getManagedState(String key) {
        assert getDataStorageMethod().isTransactionalMemory() : this;
        assert Transaction.isActive() : this;
        assert module != null : this;
        return module.getManagedState(key);
    }

    /**
     * Returns whether the wrapped operator is concurrent by default.
     * @return {@code true} if this Operator is concurrent by default
     */
    public final boolean isConcurrentByDefault() {
        return getOperator().isConcurrentByDefault();
    }

    /** evaluate the specified expression under the specified tuple using this caretaker's operator context
     * @param exprstr  an expression to evaluate.
     * @param t the Tuple in which to evaluate the expression
     * @return a String representation of the evaluation.
     * @throws StreamBaseException
     */
    public String eval(String exprstr, Tuple t) throws StreamBaseException {
        if (module == null) {
            throw new UnsupportedOperationException("Cannot evaluate an expression in an environment without a module");
        }
        Object ret = module.evaluateExprInContext(exprstr, t);
        // A null result gives null rather than the string "null".
        if (ret == null) { return null; }
        return ret.toString();
    }

    /** set the value for a dynamic variable at some point in node or upstream in module
     * @param name name of the dynamic-var variable to change
     * @param value new value to assign.
     * @throws StreamBaseException
     */
    public void setDynamicVariable(String name, Object value) throws StreamBaseException {
        if (module == null) {
            throw new UnsupportedOperationException("Cannot set a dynamic variable's value in an environment without a module");
        }
        module.setDynamicVariable(name, value);
    }
    
    /** @return an existing, named module schema. For example, the name could be for a registered, but undeclared schema
     */
    public Schema getNamedSchema(String name) {
        if (module != null) {
            return module.getEnv().getTypecheckEnv().getNamedSchema(name);
        }
        throw new UnsupportedOperationException("Cannot get a named-schema in an environment without a module");
    }

    /**
     * Return a schema representing the dynamic-variables within the module or an empty schema if none.
     * @return a schema representing the dynamic variables or an empty schema if none.
     */
    public Schema getDynvarsSchema() {
        if (module != null) {
        	try {
        	    // Computed once and cached, so later changes to the module's dynamic variables are
        	    // not seen. Missing dynamic variables give the empty schema.
        	    if (dynvarsSchema == null) {
                    Tuple t = module.getDynamicVariables();
        	        dynvarsSchema = t == null ? Schema.EMPTY_SCHEMA : t.getSchema();
        	    }
        	    return dynvarsSchema;
        	} catch (TupleException e) {
        	    throw new StreamBaseRuntimeException("Error retrieving dynvars schema", e);
        	}
        }
        throw new UnsupportedOperationException("Cannot get acess dynamic variables schema in an environment without a module");
    }
    
    /** 
     * @return a Tuple representing the dynamic-variables within the module or an empty tuple if none.
     * @throws TupleException
     */
    public Tuple getDynvars() throws TupleException {
        if (module != null) {
        	Tuple ret = module.getDynamicVariables();
        	return ret == null ? Tuple.EMPTY_TUPLE : ret;
        }
        throw new UnsupportedOperationException(
                "Cannot get acess dynamic variables in an environment without a module, that is, when the server is not running");
    }
    
    public Schema getSchemaForCapture(String captureId, int externalOriginDepth) {
        if (module != null) {
            // Passing the module's own path makes the search start at this operator's module.
            Module m = getHygienicParentWithPath(module.getPath());
            return m.getCaptureManager().getSchemaOfCapture(captureId, externalOriginDepth);
        }
        throw new UnsupportedOperationException("Cannot get schema for capture in an environment without a module");
    }

    public boolean supportsTransactionalMemory() {
        return false;
    }

    public CaptureManager getCaptureManager() {
        if (module != null) {
            return module.getCaptureManager();
        }
        throw new UnsupportedOperationException("Cannot get schema for capture in an environment without a module");
    }
    
    /** @return the first module at or above the module with the given path that has a capture manager. */
    private Module getHygienicParentWithPath(Path p) {
        Module m = module;
        // First climbs to the module whose path equals p, then on to the first one with a capture
        // manager; returns null if neither is found.
        while (m != null && !m.getPath().equals(p)) { m = m.getParent(); }
        while (m != null && m.getCaptureManager() == null) { m = m.getParent(); }
        return m;
    }

    private void checkSchema(int port, Schema current, String method) throws StreamBaseException {
        // Sending is refused until init has finished. validated.get(0) below relies on the
        // per-port init task having added the runtime schema.
        if (!initialized) {
            throw new IllegalStateException(MessageFormat.format("sendOutput called during typecheck of the Java Operator {0}", getOperatorClassName()));
        }
        if (port >= getOutputPortCount()) {
            throw new StreamBaseException(Msg.format("Port number {0} > max port number {1}", port, (getOutputPortCount() - 1)));
        }
        // Fast path: schemas already accepted are matched by reference, so tuples built from the
        // same Schema instance cost no field comparison.
        boolean found = false;
        ArrayList<Schema> validated = validatedOutputSchemas.get(port);
        final int size = validated.size();
        for (int i = 0; i < size; i++) {
            if (validated.get(i) == current) {
                found = true;
                break;
            }
        }
        if (!found) {
            // A new Schema instance is accepted if it equals the runtime schema or has the same
            // field types. It is then remembered by reference, so the list grows by one entry per
            // distinct accepted instance.
            if (validated.get(0).equals(current) || validated.get(0).sameFieldTypes(current)) {
                validated.add(current);
            } else {
                throw new StreamBaseException(Msg.format("Illegal schema for tuple in {0} for port {1}.  Expected {2}, given {3}", new Object[]{method, port, getOutputSchema(port).toHumanString(), current.toHumanString()}));
            }
        }
    }

    /** {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI.OutputStream#sendOutput(int, com.melnodor.sb.Tuple)
     */
    public final void sendOutput(int portNum, Tuple t) throws StreamBaseException {
    	// The JAVA_SEND_ALL_ASYNC property, not the caller, decides whether this plain sendOutput
    	// is queued asynchronously.
    	sendOutput(InternalProperties.System.JAVA_SEND_ALL_ASYNC, portNum, t);    	
    }

    
    /**
     * The parallel-root lock is taken around a send only when all of these hold: the send is
     * synchronous, it comes from an Operator.OperatorThread, a module is present, all-async
     * sending is off, deadlock avoidance is on, and a lock exists.
     */
    private boolean shouldAvoidDeadlock(Thread t, boolean async) {
        return !async && module != null && 
        		(t instanceof com.melnodor.sb.operator.Operator.OperatorThread) && 
        		!InternalProperties.System.JAVA_SEND_ALL_ASYNC && 
        		InternalProperties.System.JAVA_AVOID_DEADLOCK && 
        		module.getParallelRoot().getLock() != null;
    }
    
    private Lock avoidDeadlock(com.melnodor.sb.operator.Operator.OperatorThread ot) throws StreamBaseException {
    	// Get the lock, retrying periodically and giving up if the operator thread has been told to stop.
    	Lock l = module.getParallelRoot().getLock();
    	boolean locked = false;
    	while (!locked) {
    	    try {
    	        // Each attempt waits stateChangeTimeout/5+1 ms. For example, a 1000 ms timeout
    	        // gives 201 ms. The +1 keeps the wait above zero for timeouts under 5.
    	        locked = l.tryLock(operator.getStateChangeTimeout()/5+1, TimeUnit.MILLISECONDS);
    	    } catch (InterruptedException ex) {
    	    }
    	    // Interrupts are ignored. The loop ends only when the lock is held, or by throwing
    	    // once the thread has been told to stop.
    	    if (!locked && !ot.shouldRun()) {
    	        // Bailed out.
    	        throw new StreamBaseException(Msg.format("Operator thread {0} shut down while trying to send output", new Object[]{ot.getName()}));
    	    }
    	}
    	return l;
    }
    
	/** {@inheritDoc}
	 * @see com.melnodor.sb.operator.Operator.SystemAPI.OutputStream#sendOutput(int, java.util.List)
	 */
	public void sendOutput(int portNum, List<Tuple> tuples) throws StreamBaseException{
        sendOutput(InternalProperties.System.JAVA_SEND_ALL_ASYNC, portNum, tuples);
    }

    private void sendOutput(boolean async, int portNum, List<Tuple> tuples) throws StreamBaseException {
        // A null or empty list sends nothing and skips the schema check.
        if (!Util.isEmpty(tuples)) {
            // Only the first tuple's schema is checked; the other tuples in the list go to the
            // same port without a check.
            checkSchema(portNum, tuples.get(0).getSchema(), outputFunctionName(async));
            Thread t = Thread.currentThread();
		    if (shouldAvoidDeadlock(t, async)) {
			    com.melnodor.sb.operator.Operator.OperatorThread ot = (com.melnodor.sb.operator.Operator.OperatorThread)t;
			    Lock l = avoidDeadlock(ot);
			    try {
			        for (Tuple tup : tuples){
			        	sendOutputTupleImpl(async, portNum, tup);
			        }
			    } finally {
			        l.unlock();
			    }
			} else {
			    for (Tuple tup : tuples) {
			    	sendOutputTupleImpl(async, portNum, tup);
			    }
			}    
		} 
    }

    public String outputFunctionName(boolean async) {
    	return async ? "sendOutputAsync" : "sendOutput";
    }
    
    private void sendOutput(boolean async, int portNum, Tuple tuple) throws StreamBaseException {
        checkSchema(portNum, tuple.getSchema(), outputFunctionName(async));
        Thread t = Thread.currentThread();
        if (shouldAvoidDeadlock(t, async)) {
        	com.melnodor.sb.operator.Operator.OperatorThread ot = (com.melnodor.sb.operator.Operator.OperatorThread)t;
        	Lock l = avoidDeadlock(ot);
        	try {
        		sendOutputTupleImpl(async, portNum, tuple);
        	} finally {
        		l.unlock();
        	}
        } else {
        	sendOutputTupleImpl(async, portNum, tuple);
        }
        
    }

    /** Convert the {@code tuple} to its data class form, transform it for the output port and send it out.
     * @param async true if this is being called from sendOutputAsync
     * @param portNum the output port (0 to OperatorCaretaker.getOutputPortCount()
     * @param tuple the Tuple to send
     * @throws StreamBaseException
     */
    protected void sendOutputTupleImpl(boolean async, int portNum, Tuple tuple) throws StreamBaseException {
    	Tuple baseTuple = tuple;
        // Wrappers handed out by processDataClass are unwrapped, so the factory sees the
        // underlying tuple and can recognise its own efficient representation.
        if (tuple instanceof ReadWriteTupleWrapper) {
        	baseTuple = ((ReadWriteTupleWrapper)tuple).getBaseTuple();
        }
        final DataClassTupleFactory factory = tupleFactoriesOut[portNum];
        // Pass-through operators never get the inefficient-tuple warning.
        if(!isPassThru && !factory.isEfficientRepresentation(baseTuple)) {
            warnNonGeneratedTupleUsed(portNum);
        }
        DataClassBase dc = factory.fromTuple(baseTuple);
        FieldTransformer ft = transformersOut[portNum];
        // A null transformer means the data class is sent unchanged.
        dc = ft == null ? dc :ft.transform(dc);
        sendOutputExecution(async, portNum, dc);
    }


    /** @see com.melnodor.sb.operator.Operator.SystemAPI.OutputStream#sendOutputAsync(int, com.melnodor.sb.Tuple)
     */
    public void sendOutputAsync(int portNum, Tuple t) throws StreamBaseException {
    	sendOutput(true, portNum, t);
    }

    /** {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI.OutputStream#sendOutputAsync(int, java.util.List)
     */
    public void sendOutputAsync(int portNum, List<Tuple> t) throws StreamBaseException {
    	sendOutput(true, portNum, t);
    }

    private void sendOutputExecution(final boolean async, final int portNum, final DataClassBase tuple) throws StreamBaseException {
        if (async) {
            // Only asynchronous sends are dropped while the operator is suspended and dropping,
            // shut down or not yet started; synchronous sends still go through.
            if (shouldDropOutputTuple()) {
                return;
            }
            // Enqueue the tuple on the output stream target in its own transaction.
            new AbstractTransaction("sendOutputAsync - " + getName(), getTransactionIsolationLevel()) {
                public void executeTaskImpl() throws StreamBaseException {
                    // Stats are counted inside the same transaction as the enqueue.
                    incrementOutputStats(portNum);
                    getParallelStreamTarget(portNum).enqueue(tuple);
                }
            }.executeTask();
        } else {
            // Check for a pending deadlock only when no transaction was already active.
            final boolean active = AbstractTransaction.isTransactionActive();
            new AbstractTransaction("sendOutput - " + getName(), getTransactionIsolationLevel()) {
                public void executeTaskImpl() throws StreamBaseException {
                    sendOutputImplOther(async, portNum, tuple);
                    if (!active) {
                        getParallelRoot().checkPendingDeadlock();
                    }
                }
            }.executeTask();
        }
    }

    /**
     * Delivers a synchronously sent tuple; does nothing by default.
     * @param isAsync return true if this method was called by sendOutputAsync
     * @param portNum output stream number to send the tuple object to
     * @param t the Tuple to send to the subscription or registerd StreamTarget/Queue
     */
    public void sendOutputImplOther(boolean isAsync, int portNum, DataClassBase t) throws StreamBaseException {
    }

	public TransactionIsolationLevel getTransactionIsolationLevel() {
        if (module != null) {
            return module.getTransactionIsolationLevel();
        }
        Msg.debug("getTransactionIsolationLevel is called in a context without a module");
        return TransactionIsolationLevel.getDefaultValue();
    }

    private StreamTarget getParallelStreamTarget(int portNum) {
        if (inProcessTuple()) {
            // We are in the same thread as the operator, so we can store the stream target locally.
            // This usually happens when sendOutput is called in respone to processTuple.
            if (streamTargets == null) {
                // This holder belongs to the caretaker rather than to a thread. It is used only
                // from the one thread currently inside processTuple.
                streamTargets = new AsyncStreamTargetHolder();
            }
            return streamTargets.getTarget(portNum);
        } else {
            // Other threads use their own per-thread holder, whose empty slots are filled from the
            // shared threadStreamTargetCache.
            return threadStreamTargets.get().getTargetUseCache(portNum);
        }
    }
    
    private StreamTarget createParallelStreamTarget(int portNum) {
        String streamName = outputStreamNames[portNum];
        // The queued target is for this port's named output stream and needs a module, so
        // asynchronous sends work only at runtime.
        return module.newQueuedStreamTarget(RegisteredTargetInfo.targetPath(module, streamName, this, streamName));
    }
    
    protected void incrementOutputStats(int portNum) {
    }

    public Tuple createOutputTuple(int outputPort) {
        // Built on the runtime output schema, so this is valid only after init.
        return tupleFactoriesOut[outputPort].newDataClassTupleSchema(transformedOutputSchemas[outputPort]);
    }

    /**
     * Returns an immutable list of schemas passed to setParameters. These schemas will
     * be used for connecting abstract types which are used in parameters. The list must
     * not include null elements.
     * 
     * @return a list of the parameter schemas passed to the operator
     */
    protected abstract List<Schema> getParamSchemas();

    /**
     * Returns the output schema for the given port. Return null for no such port.
     * @param port
     * @return Schema for schema port or null for no such port.
     */
    protected abstract Schema getGeneratedOutputSchema(int port);

    /**
     * Returns true if the DtmOperator should prevent output tuples from being
     * generated at the current moment.
     * 
     * @return true if the DtmOperator should prevent output tuples from being
     *      generated at the current moment, false if no such condition holds.
     */
    public boolean shouldDropOutputTuple() {
        return (operator.isSuspended() && operator.isDroppingTuples()) || operator.isShutdown() || operator.hasNotYetStarted();
    }

    public void shutdown() {
		operator.shutdownImpl();
    	// Release cluster awareness if the main module is not running.
    	if (!module.getMainModule().isStarted() && clusterAware != null) {
    		clusterAware.cleanup();
    		// Cleared so that a later shutdown does not clean up again.
    		clusterAware = null;
    	}
    }

    /**
     * Input is discarded silently under the same conditions that drop asynchronous output.
     */
    public void processDataClass(int inputPortNum, DataClassBase dc) throws StreamBaseException {
        if ( (operator.isSuspended() && operator.isDroppingTuples()) ||
             operator.isShutdown() || 
             operator.hasNotYetStarted())
        {
            return;
        }
        // execute transformIn and build tuple before allocating read/write tuple for re-use, so if transformIn
        // throws an exception, leaving a valid "last" GTW.
        FieldTransformer ft = transformersIn[inputPortNum];
        if (ft != null) { dc = ft.transform(dc); }
        DataClassTupleFactory toTuple = tupleFactoriesIn[inputPortNum];
		DataClassTupleBase reuse;
		if (reuseTuple()) {
			// Allocate a Read/Write tuple and reuse it if OperatorCaretaker.reuseTuple returns true.
			reuse = reusedTuplesIn[inputPortNum];
			if (reuse == null) {
				reuse = toTuple.newDataClassTuple();
				reusedTuplesIn[inputPortNum] = reuse;
			} else {
				// clear the reused tuple before filling it again
				reuse.reset();
			}
		} else {
			// Allocate a Read/Write tuple, and clone the data on every call.
			reuse = toTuple.newDataClassTuple();
			try {
				// The tuple then works on its own copy, not on the data class the caller passed
				// in.
				dc = dc.clone();
			} catch (CloneNotSupportedException e) {
				throw new StreamBaseException(e);
			}
		}
        Tuple tup = null;
		// With reuse on, the same tuple and wrapper objects are refilled for every input on this
		// port. An operator therefore must not keep references to them beyond processTuple.
		tup = toTuple.toTuple(dc, reuse);
		ReadWriteTupleWrapper wrapper = null;
		if (reuseTuple()) {
		    wrapper = reusedWrappers[inputPortNum];
			if (wrapper == null) {
				wrapper = new ReadWriteTupleWrapper(tup);
				reusedWrappers[inputPortNum] = wrapper;
			} else {
				// The wrapper is repointed at the refilled tuple instead of being reallocated.
				wrapper.setBaseTuple(tup);
			}
		} else {
			wrapper = new ReadWriteTupleWrapper(tup);
		}
        processTupleImpl(inputPortNum, wrapper);
    }
    
    /** {@inheritDoc}
     * @see com.melnodor.sb.runtime.CallQueueTarget#processTuple(int, com.melnodor.sb.Tuple)
     */
    public void processTuple(int inputPortNum, Tuple tuple) throws StreamBaseException {
        if ( (operator.isSuspended() && operator.isDroppingTuples()) ||
        	 operator.isShutdown() || 
             operator.hasNotYetStarted())
        {
        	return;
        }
        processTupleImpl(inputPortNum, tuple);
    }


    protected void processTupleImpl(int inputPortNum, Tuple tuple) {
        try {
            // marks this thread as processing a tuple; see inProcessTuple()
            inProcessTuple = Thread.currentThread();
            operator.processTuple(inputPortNum, tuple);
    	} catch (final StreamBaseException e) {
    		// StreamBaseExceptions are reported every time; other throwables are reported only
    		// once per transaction, as below.
    		emitError(false, e, inputPortNum, tuple);
        } catch (Throwable t) {
            // Report only the first such error until the current transaction finishes.
            t = DtmUtils.checkForTransactionException(t);
            if (!isErrorReported) {
            	isErrorReported = true;
            	// A finalizer clears the flag when the current transaction finishes, so the next
            	// transaction can report again.
            	AbstractTransaction.addTaskFinalizer(() -> isErrorReported = false);
        		emitError(false, new StreamBaseException(t), inputPortNum, tuple);
            }
            
        } finally {
            // Cleared in finally, so inProcessTuple() is false once processing returns, even after
            // an error.
            inProcessTuple = null;
        }
    }

    public void resume(final boolean throwException) {
        try {
        	// Resume runs resumeImpl inside its own transaction, and its failures are reported as
        	// final.
        	new AbstractTransaction("resume", getTransactionIsolationLevel()) {
                public void executeTaskImpl() throws StreamBaseException {
                    try {
                        operator.resumeImpl(throwException);
                    } catch (Exception e) {
                        throw new StreamBaseException(e);
                    }
                }
            }.executeTask();
        }catch (Throwable t) {
            t = DtmUtils.checkForTransactionException(t);
            Msg.debug(t);
            emitError(true, formatException("Resume", t));
        }
    }
    
    public void suspend(boolean throwException) {
        try {
        	operator.suspendImpl(throwException);
        }catch (Throwable t) {
            t = DtmUtils.checkForTransactionException(t);
            Msg.debug(t);
            // Unlike resume, suspend runs without a transaction, and its failures are not final.
            emitError(false, formatException("Suspend", t));
        }
    }

	public void remoteNodeActive(String remoteNodeName) {
		operator.remoteNodeActive(remoteNodeName);
	}

	public void remoteNodeUnavailable(String remoteNodeName) {
		operator.remoteNodeUnavailable(remoteNodeName);
	}

	public void remoteQuorumLost(String availabilityZoneName, String formattedReason) {
		operator.remoteQuorumLost(availabilityZoneName, formattedReason);
		
	}
	
	public void partitionActive(String partition) {
		operator.partitionActive(partition);
	}
	
	public void partitionNotActive(String partition) {
		operator.partitionNotActive(partition);
	}

    public void processTuple(int inputPortNum, byte[] b) throws StreamBaseException {
        Tuple tuple=null;
        try {
            // Set here as well as in processTupleImpl; the inner finally clears it first and the
            // outer one clears it again.
            inProcessTuple = Thread.currentThread();
            if (Msg.debug2()) { Msg.debug2("OperatorCaretaker.processTuple(byte[],int {0} {1}", new Object[]{b, String.valueOf(inputPortNum)}); }
            // A null byte array is ignored.
            if (b != null) {
                // Decoded with the port's input schema, which is the runtime schema once
                // initialized, in the byte order given at construction.
                tuple = getInputSchema(inputPortNum).createReadOnlyTuple(b, 0, SBByteOrder.getOrder(byteOrder));
	            processTuple(inputPortNum,tuple);
            }

        }
    	catch (final StreamBaseException e) {
    		emitError(false, e, inputPortNum, tuple);
        } catch (Throwable t) {
            t = DtmUtils.checkForTransactionException(t);
    		// If decoding fails, tuple is still null and the error is reported with an empty tuple
    		// string.
    		emitError(false, new StreamBaseException(t), inputPortNum, tuple);
        }
        finally {
            inProcessTuple = null;
        }
    }


    public int size() {
        return operator.size();
    }
    
    protected abstract void emitError(boolean isFinal, AdapterException ae);
    
    public void emitError(final boolean isFinal, Throwable t, int portNum, Tuple tuple) {
    	// With JAVA_OPERATOR_STACKTRACE_ON_WARN set, every error is also logged at warn level with
    	// its stack trace before it is reported.
    	if (InternalProperties.System.JAVA_OPERATOR_STACKTRACE_ON_WARN) {
    	    Msg.warn("Operator {0} reports exception: {1}", new Object[]{(operator != null ? operator.getPath() : ""), ErrorFormatter.format(t)});
    	    Msg.warn(t);
    	}
    	// Report the error while holding the parallel module's lock.
    	Lock l = getParallelRoot().getLock();
    	l.lock();
        try {
            AdapterException ae = new AdapterException(t);
            // A null tuple is reported as an empty string rather than as JSON.
            ae.setTupleString(tuple == null ? "" : TupleJSONUtil.toJSONMapString(tuple));
            ae.setInputPort(portNum);
            ae.setOperatorPath(operator.getPath());
            emitError(isFinal, ae);
        } finally {
        	l.unlock();
        }
    }
    
    /**
     * String-only errors carry no input port and no tuple.
     */
    public void emitError(final boolean isFinal, String msg) {
    	Lock l = getParallelRoot().getLock();
    	l.lock();
        try {
            AdapterException ae = new AdapterException(msg);
            ae.setTupleString("");
            ae.setOperatorPath(operator.getPath());
            emitError(isFinal, ae);
        } finally {
        	l.unlock();
        }
    }

    public InputStream getResourceContents(String s) throws ResourceNotFoundException, StreamBaseException {
        throw new ResourceNotFoundException(s);
    }

    public File getResourceFile(String s) throws ResourceNotFoundException, StreamBaseException {
        throw new ResourceNotFoundException(s);
    }

    /**
     * {@inheritDoc}
     * 
     * Calls through to the wrapped Operator's typecheck method.
     * @see com.melnodor.sb.operator.Operator.SystemAPI#typecheck()
     */
    public void typecheck() throws TypecheckException {
        try {
            if (typechecked) {
                throw new TypecheckException(Msg.format("Attempted to typecheck operator {0} more than once", new Object[]{getName()}));
            }
            operator.typecheck();
            // Set only after the operator's typecheck succeeds. A failed typecheck may therefore
            // be retried, but a second call after success is rejected.
            typechecked = true;
        }catch(TypecheckException e) {
        	// TypecheckExceptions pass through unchanged; anything else is wrapped.
        	throw e;
        }catch(Throwable e) {
        	Throwable t = DtmUtils.checkForTransactionException(e);
        	throw new TypecheckException(t);
        }
    }

    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#getInputPortCount()
     */
    public int getInputPortCount() {
        return numInputs;
    }

    /**
     * Sets the count independently of inputSchemas; addInputSchema and clearInputSchemas overwrite
     * it.
     */
    public void setInputPortCount(int numInputs) {
    	this.numInputs = numInputs;
    }

    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#getOutputPortCount()
     */
    public int getOutputPortCount() {
        return outputSchemas.size();
    }

    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#getOperatorClassName()
     */
    public String getOperatorClassName() {
        return operatorClassName;
    }

    
    public void setStateChangeTimeout(int stateChangeTimeout) {
        operator.setStateChangeTimeout(stateChangeTimeout);
    }

    
    public boolean reuseTuple() {
    	return operator.getReuseTuple();
    }
    
    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#clearInputSchemas()
     */
    public void clearInputSchemas() {
        inputSchemas.clear();
        numInputs = 0;
    }
    
    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#addInputSchema(com.melnodor.sb.Schema)
     */
    public void addInputSchema(Schema schema) throws TypecheckException {
        if (Msg.debug2()) {
            Msg.debug2("OperatorCaretaker.addInputSchema: schema {0}", new Object[]{schema.getName()});
            if (Msg.debug2()) {
                Schema.Field[] fields = schema.getFields();
                for (int i = 0; i < fields.length; i++) {
                    Msg.debug2("Field: {0} type {1}", new Object[]{fields[i].getName(), fields[i].getDataType()});
                }
            }
        }
        inputSchemas.add(schema);
        // Keeps the port count equal to the number of added schemas.
        numInputs = inputSchemas.size();
    }

    public CaptureTransformStrategy getCaptureStrategy() {
        return operator.getCaptureStrategy();
    }
    
    /**
     * Before init this is the schema given to addInputSchema; afterwards it is the schema of the
     * generated tuple factory.
     */
    public Schema getInputSchema(int port) {
        if (!initialized) {
            return getTypecheckInputSchema(port);
        }
        return getRuntimeInputSchema(port);
    }
    
    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#getTypecheckInputSchema(int)
     */
    public Schema getTypecheckInputSchema(int port) {
        return inputSchemas.get(port);
    }

    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#getRuntimeInputSchema(int)
     */
    public Schema getRuntimeInputSchema(int port) {
        if (!initialized) {
            throw new IllegalStateException("getRuntimeInputSchema may only be called "
                    + "at runtime, not at typecheck time");
        }
        return transformedInputSchemas[port];
    }
    
    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#getTypecheckOutputSchema(int)
     */
    public Schema getTypecheckOutputSchema(int port) {
        return outputSchemas.get(port);
    }

	/**
	 * {@inheritDoc}
	 * @see com.melnodor.sb.operator.Operator.SystemAPI#getRuntimeOutputSchema(int)
	 */
	public Schema getRuntimeOutputSchema(int port) {
		if (!initialized) {
            throw new IllegalStateException("getRuntimeOutputSchema may only be called "
                    + "at runtime, not at typecheck time");
        }
		return transformedOutputSchemas[port];
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.melnodor.sb.operator.Operator.SystemAPI#getOutputSchema(int)
	 */
	public Schema getOutputSchema(int port) {
		if (!initialized) {
			return getTypecheckOutputSchema(port);
		}
		return getRuntimeOutputSchema(port);
	}
    
    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#setOutputSchema(int, com.melnodor.sb.Schema)
     */
    public Schema setOutputSchema(int port, Schema schema) throws TypecheckException {
        // Output ports are fixed once typecheck has succeeded.
        if (typechecked) {
            throw new TypecheckException(Msg.format("Attempted to set output port {0} after operator {1} was already typechecked", port, getName()));
        }
        // Ports must be set in order 0, 1, 2 and so on; the next port number always equals the
        // number already set.
        if (outputSchemas.size() != port) {
            throw new TypecheckException(operator, "Must set ports sequentially, next port is " + outputSchemas.size() + " not " + port);
        }
        Schema generatedSchema = getGeneratedOutputSchema(port);
        // When a generated output schema exists, the given schema must combine strictly with it; a
        // mismatch fails typecheck and names the port.
        if (generatedSchema != null) {
            try {
                FieldMapUtil.strictUnion(operator, generatedSchema, schema).build(generatedSchema, schema);
            } catch (TypecheckException e) {
                throw new TypecheckException(operator, "on output port " + port, e);
            }
        }
        
        outputSchemas.add(schema);
        // Grows the warning flags to port+1 entries and fills new slots with false flags, so
        // warnNonGeneratedTupleUsed never sees null. For example, after ports 0 and 1 the array
        // has length 2.
        if (port+1 > nonGeneratedTupleWarning.length) {
            nonGeneratedTupleWarning = Arrays.copyOf(nonGeneratedTupleWarning, port+1);
            for (int i=0; i<nonGeneratedTupleWarning.length; i++) {
                if (nonGeneratedTupleWarning[i] == null) {
                    nonGeneratedTupleWarning[i] = new AtomicBoolean(false);
                }
            }
        }
        // Starts empty; init adds the runtime schema as entry 0.
        ArrayList<Schema> valid = new ArrayList<Schema>(2);
        validatedOutputSchemas.add(valid);
        return schema;
    }
    
    /**
     * Create instances of OutputSchema
     * @param port the output port
     * @param schema the base schema
     * @return an OutputSchema for the port
     */
    protected Schema newOutputSchema(int port, Schema schema) {
    	// Subclasses may override this to supply another Schema type. The default creates tuples
    	// through the port's tuple factory.
    	return new OutputSchema(port, schema);
    }
    
    /**
     * Return the byte[] associated with buf.  If the buf already wraps a byte[],
     * return it.  Otherwise, allocate a new byte[] and fill it with the contents
     * of the buf.
     * @param buf the ByteBuffer
     * @return a byte[] array containing the contents of the ByteBuffer
     * @throws StreamBaseException
     */
    public byte[] getBytes(ByteBuffer buf) throws StreamBaseException {
        try {
			// With a backing array, the whole array is returned regardless of the buffer's
			// position, limit or array offset, and the buffer is not advanced.
			if (buf.hasArray()) {
                return buf.array();
			}
			// Without a backing array, the remaining bytes are copied out, which advances the
			// position; zero remaining gives an empty array.
			int size = buf.remaining();
			Msg.debug("OperatorCaretaker.getBytes: size {0}", new Object[]{size});
			if (size > 0) {
                byte[] data = new byte[size];
				buf.get(data);
				return data;
			}
			return new byte[0];
		} catch (Exception e) {
			throw new StreamBaseException(e);
		}
    }
    
    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI.Configuration#getParameter(String)
     */
    public Object getParameter(String propertyName) throws TypecheckException {
        Msg.debug("OperatorCaretaker.getParameter");
        Object retVal = null;
        try {
            retVal = introspector.getParameter(propertyName);
        } catch (TypecheckException te) {
            throw te;
        } catch (Throwable t) {
            t = DtmUtils.checkForTransactionException(t);
            Msg.debug(t);
            // Any other failure is rewrapped with its message and its first stack frame.
            throw new TypecheckException(operator, t.getMessage() + " at " + t.getStackTrace()[0].toString());
        }
        return retVal;
    }

    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI.Configuration#getParameters()
     */
    public String[] getParameters() throws TypecheckException {
        Msg.debug("OperatorCaretaker.getParameters");
        try {
            Map<String,Object> parameters = introspector.getParameters();
            String[] parametersAsStrings = new String[parameters.size()];
            Iterator<Map.Entry<String,Object>> parametersIter = parameters.entrySet().iterator();
            int i=0;
            while (parametersIter.hasNext()) {
                Map.Entry<String,Object> entry = parametersIter.next();
                String name = entry.getKey();
                Object value = entry.getValue();
                String valueAsString = null;
                // Each entry becomes "name : value". A null value shows as empty, and a String[]
                // is written as comma-separated CSV fields.
                if (value == null) {
                    valueAsString = "";
                } else if (value instanceof String[]) {
                    StringBuilder buf = new StringBuilder();
                    for (String v : (String[])value) {
                        if (buf.length() > 0) {
                            buf.append(',');
                        }
                        CSV.writeField(buf, CSV.DEFAULT_FORMAT, false, v, true);
                    }
                    valueAsString = buf.toString();
                } else {
                    valueAsString = value.toString();
                }
                parametersAsStrings[i] = name + " : " + valueAsString;
                i++;
            }
            return parametersAsStrings;
        } catch (TypecheckException te) {
            throw te;
        } catch (Throwable t) {
            t = DtmUtils.checkForTransactionException(t);
            Msg.debug(t);
            throw new TypecheckException(operator, t.getMessage() + " at " + t.getStackTrace()[0].toString());
        }
    }
        
    /**
     * {@inheritDoc}
     * Sets the value of an Opertor Property, as reflected with the @OperatorProperty annotation.
     *
     * <p>
     * <code><pre>
     *    EmbeddedServer.addInputStream("messages", messagesSchema);
     * 	  EmbeddedServer.subscribe("messages", MyOperator.class);
     *    EmbeddedServer.setParameter(MyOperator.class, "foo", "Zaphod");
     * <pre></code>
     * 
     * The value is set before the init() method is called.
     * </p>
     * 
     * <p>
     * <code><pre>
     * public class MyOperator extends Operator {
     * 
     *     public String foo = "Zot";
     * 
     *     &#64;OperatorProperty
     *     public String getFoo() {
     *          return foo;
     *     }
     * <pre></code>
     * 
     * <code>getFoo()</code> will return "Zaphod".
     * </p>
     * 
     *
     * @param parameterName the name of the parameter to set. If the parameter is 
     * abstract, must have the form ParameterName/TypePath.
     * @param parameterValue an string representation of the value.
     * @exception throws
     *        {@link TypecheckException} if the value could not be converted to the
     *        parameter type.
     */
    public void setParameter(String parameterName, String parameterValue) throws TypecheckException {
        Msg.debug2("OperatorCaretaker.setParameter: {0} with {1}", new Object[]{parameterName, parameterValue});
        try {
            introspector.setParameter(parameterName, parameterValue);
        } catch (TypecheckException e) {
            throw e;
        } catch (Throwable t) {
            t = DtmUtils.checkForTransactionException(t);
            Msg.debug(t);
            throw new TypecheckException(operator, t.getMessage() + " at " + t.getStackTrace()[0].toString());
        }
    }

    /**
     * {@inheritDoc}
     * Sets multiple parameter values, just as calling
     * {@link JavaOperatorCaretaker#setParameter(String, String)} for each one.
     * 
     * <p>
     * <code><pre>
     *    EmbeddedServer.addInputStream("messages", messagesSchema);
     *    EmbeddedServer.subscribe("messages", MyOperator.class);
     *    Hashtable&lt;String, String&gt; values = new Hashtable&lt;String, String&gt;()
     *    values.put("foo", "Zaphod");
     *    EmbeddedServer.setParameters(MyOperator.class, values);
     * <pre></code>
     * 
     * The value is set before the init() method is called.
     * </p>
     * 
     * <p>
     * <code><pre>
     * public class MyOperator extends Operator {
     * 
     *    public String foo = "Zot";
     * 
     *    &#64;OperatorProperty
     *    public String getFoo() {
     *       return foo;
     *    }
     * <pre></code>
     * 
     * <code>getFoo()</code> will return "Zaphod". The <code>typecheck()</code> method will
     * be called after the parameters are set.
     * </p>
     * 
     * @param parameters contains the names and values of the
     *      properties to set on the Operator. The map goes from String to
     *      String and may have 0 entries, but not null. If a parameter is
     *      abstract, it must have the form ParameterName/TypePath.
     * @throws TypecheckException if the parameters cannot all
     *      be set together, or converting the values failed.
     */
    public void setParameters(LocatedItem loc, Map<String, String> parameters, final SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
        Msg.debug2("OperatorCaretaker.setParameters: {0}", new Object[]{parameters});
        try {
        	// The wrapping provider resolves schemas from getParamSchemas() first, keyed both by
        	// non-empty name and by hash string, and falls back to the caller's provider.
        	introspector.setParameters(parameters, new SchemaUtil.SchemaProvider() {
        		final Map<Object, Schema> schemas = new HashMap<>();
        		{
        			for (Schema schema : getParamSchemas()) {
        				if (!Util.isEmpty(schema.getName())) {
        					schemas.put(schema.getName(), schema);
        				}
        				schemas.put(schema.getHashString(), schema);
        			}
        		}
        		
        		@Override
        		public Schema getNamedSchema(String name) {
        			Schema s = schemas.get(name);
        			if (s == null) {
        				return schemaProvider.getNamedSchema(name);
        			}
        			return s;
        		}
        		
        		@Override
        		public Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
        			// A hash is looked up by Util.toHexString(hash) in the same map that holds the
        			// getHashString() keys.
        			Schema s = schemas.get(Util.toHexString(hash));
        			if (s == null) {
        				return schemaProvider.getSchemaByHash(hash);
        			}
        			return s;
        		}
        	});
			// The location is set, then typecheck runs. setParameters thus also typechecks, so it
			// can succeed only once.
			operator.setLocation(loc);
        	typecheck();
        } catch (TypecheckException e) {
        	e.maybeSetLocation(loc);
            throw e;
        } catch (Throwable e) {
            e = DtmUtils.checkForTransactionException(e);
            Msg.debug(e);
            throw new TypecheckException(loc, e.getClass().getName()+": "+(e.getMessage() == null ? "(No Message)" : e.getMessage())+" at " + e.getStackTrace()[0].toString(), e);
        }
    }

	/**
	 * {@inheritDoc}
	 * Set multiple parameters from an XML string before the operator is initialized.
	 * 
	 * @param xmlString An XML string that contains the names and values of the
	 *      properties to set on the Operator.
	 * @param resolver provider of the schemas referenced by the parameters
	 * @throws TypecheckException thrown if the parameters cannot be set.
	 */
	public void setParameters(LocatedItem loc, String xmlString, SchemaUtil.SchemaProvider resolver) throws TypecheckException {
		Msg.debug2("setParameters: {0}", new Object[]{xmlString});
		// The XML is parsed into a name-to-value map and delegated, so this form also runs
		// typecheck.
		setParameters(loc, SBIntrospector.parseParameters(xmlString), resolver);
	}

	/**
	 * {@inheritDoc}
	 * @see com.melnodor.sb.operator.Operator.SystemAPI.Configuration#getParameterName(String)
	 */
	public String getParameterName(String displayName)
			throws TypecheckException {
		Msg.debug2("OperatorCaretaker.getParameterName");
		String retVal = null;
		try {
			retVal = introspector.getParameterName(displayName);
		} catch (TypecheckException te) {
			throw te;
		} catch (Throwable t) {
		    t = DtmUtils.checkForTransactionException(t);
			Msg.debug(t);
			throw new TypecheckException(operator, t.getMessage() + " at " + t.getStackTrace()[0].toString());
		}
		return retVal;
	}

    /**
     * {@inheritDoc}
     * @see com.melnodor.sb.operator.Operator.SystemAPI#getName()
     */
    public String getName() {
        return operatorPath.getLastComponent();
    }

    
    public com.melnodor.sb.operator.Operator getOperator() {
        return operator;
    }

    
    public final void reportError(EvalException e) {
        module.reportError(e);
    }
    
    /**
     * Logs all get'able and set'able parameters for the operator being executed. 
     * Uses {@link ClientProperties.Logging#DUMP_OPERATOR_PARAMETERS_LOG_LEVEL} 
     * to decide the log level of the message being written to the application log.
     * 
     */
    private void dumpParameters(com.melnodor.sb.operator.Operator op) {
    	// If logging turned off, then exit
    	if (ClientProperties.Logging.DUMP_OPERATOR_PARAMETERS_LOG_LEVEL == com.melnodor.sb.operator.Operator.LogLevel.OFF.ordinal()) {
    		return;
    	}
    	
		// Get all the parameters
		SBBeanInfo beanInfo = null;
		PropertyDescriptor[] props = null;
		try {
			beanInfo = SBIntrospector.getBeanInfo(op.getClass());
			props = beanInfo.getPropertyDescriptorsChecked();
		} catch (IntrospectionException ex) {
			Msg.debug(ex);
			// we have an error, nothing else we can do
			return;
		}
		
		// process each parameter
		if (props != null) {
			for (int i = 0; i < props.length; ++i) {
				if (props[i] instanceof SBPropertyDescriptor) {
					SBPropertyDescriptor sbPD = (SBPropertyDescriptor)props[i];
					// Read the parameter value
					Method getReadMethod = sbPD.getReadMethod();
					if (getReadMethod == null) {
						Msg.debug(Msg.format("{0}: read method not found for {1} property", op.getName(), sbPD.getName()));
					} else {
						Object val = null;
						
						try {
							val = getReadMethod.invoke(op);
						} catch (Exception ex) {
							Msg.debug(ex);
							// we couldnt read the value, nothing more we can do
							continue;
						}
						
						// make the value writable
						String stringVal = "";
						if (val instanceof Object[]) {
						    // For a string array, {"a", "b"}, create a string: "a, b"
							Object[] o = (Object[]) val;
							stringVal = Util.join(", ", o);
						} else if (val instanceof String && sbPD.getUIHints().maskStringDisplay) {
							// we found a password - dont show it
							stringVal = "********";
						} else {
							// for everything else, default to toString()
							stringVal = val == null ? "" : val.toString();
							
							// Add the resource file path for resource parameters
							if ( val != null && sbPD instanceof ResourceFilePropertyDescriptor) {
							    try {
							        // getResourceFile in this class always throws, so the resolved
							        // path is appended only when a subclass resolves the resource.
							        File file = getResourceFile(stringVal);
							        stringVal = String.format("%s -> %s", stringVal, file.getAbsolutePath());
							    } catch (Exception ex) {
							        // don't show resource path name
							    }
							}
						}
						String msg = String.format("Operator: %s, Parameter: %s, Value: '%s'", op.getName(), sbPD.getName(), stringVal);

						// log the parameter name and value
						switch(ClientProperties.Logging.DUMP_OPERATOR_PARAMETERS_LOG_LEVEL) {
							
							// Level 1 logs at error, 2 at warn and 3 at notice; any other value
							// logs nothing.
							case 1:
								Msg.error(msg);
								break;
							case 2:
								Msg.warn(msg);
								break;
							case 3:
								Msg.notice(msg);
								break;
						}
					}
				}
			}
		}
    }

    /** @return  the operatorState maintained using Operator.OperationState
     */
    public int getOperatorState() {
        return OperatorInternal.getState(operator);
    }

    /** Register a named thread directly with the operator thread manager so that it is automatically cleaned up.
     * @param name Name to associate with the thread.
     */
    public void registerThread(String name) {
        if (module != null) {
            module.getEnv().registerThread(name);
        }
    }
    
    /** Unregister a named thread registered via registerThread from the operator thread manager.
     */
    public void unregisterThread() {
        if (module != null) {
            module.getEnv().unregisterThread();
        }
    }
    
	/** Return true if the current thread is inside a call to processTuple, false otherwise.
	 * @see com.melnodor.sb.operator.Operator.SystemAPI#inProcessTuple()
	 */
	public boolean inProcessTuple() {
		// Compares with the single thread recorded by processTupleImpl, so this is true only on
		// the thread currently processing a tuple.
		return inProcessTuple == Thread.currentThread();
	}
    
	/** @return The Module at the start of this Operator's parallel module tree.
	 * 
	 * @see com.melnodor.sb.operator.Operator.SystemAPI#getParallelRoot()
	 */
	@Override
	public ParallelModule getParallelRoot() {
		return module.getParallelRoot();
	}
	
	private RuntimeEnv getRuntimeEnv() {
	    try {
	        // At design time, with no module, a fresh RuntimeEnv is built on every call.
	        return module == null ? new RuntimeEnv() : module.getEnv();
	    } catch (StreamBaseException e) {
	        throw new RuntimeException(e);
	    }
	}

	
	@Override
	public Path getPath() {
		return operator.getPath();
	}

	public com.melnodor.sb.operator.Operator.RuntimeEnvironment getRuntimeEnvironment() {
	    return operatorRuntimeEnvironment;
	}
	
	public com.melnodor.sb.operator.Operator.ConfigurationAccessor getOperatorConfigurationAccessor() {
		return module.getEnv().getTypecheckEnv().getOperatorConfigurationAccessor();
	}

	public Connection getDataSourceConnection(String name) throws StreamBaseException {
		return module.getEnv().getTypecheckEnv().getDataSource(name).getConnection();
	}

    /** Logs, once per output port, that a tuple was emitted which was not created from the runtime output schema.
     * @param port the output port where the tuple was created
     */
    protected void warnNonGeneratedTupleUsed(int port) {
        // Logged at most once per port, because the port's flag is set after the first message.
        if (CompilerProperties.getInstance().OPERATOR.NOTE_INEFFICIENT_TUPLES && !nonGeneratedTupleWarning[port].get()) {
            String msg = MessageFormat.format("A Tuple at operator {0} (output port {1}) was emitted that may not provide optimal performance. This operator should create output Tuples at runtime (no earlier than init() is called) using the schema retrieved by #getOutputSchema(port) for higher performance.", getOperator().getPath(), port);
            // Operators in com.melnodor packages are logged at debug, all others at info.
            if (getOperator().getClass().getName().startsWith("com.melnodor")) {
                Msg.debug(msg);
            } else {
                Msg.info(msg);
            }
            nonGeneratedTupleWarning[port].set(true);
        }
    }
    
    /**
     * Returns an accessor for the named table, resolving module components relative to this operator's module.
     */
	public TableAccessor getTableAccessor(String name) throws StreamBaseException {
		Path p = new Path(name);
    	Module m = module;
    	Path mPath = Path.EMPTY_PATH;

		// Every component but the last names a child module, walked down from this operator's
		// module; the last component names the table.
		for (String modName : p.getAllButLastComponent().getComponents()) {
			m = m.getChild(modName);
			mPath = mPath.child(modName);
			if (m == null) {
				throw new StreamBaseException(Msg.format("No such module {0} while looking up table {1} in operator {2}", new Object[]{mPath, name, getPath()}));
			}
		}

		RuntimeTable table = m.getTable(p.getLastComponent(), getCaptureStrategy());
		if (table == null)
			throw new StreamBaseException(Msg.format("No such table {0} in operator {1}", module.getPath().child(name), getPath()));
		return new TableAccessorImpl(table, module.getEnv());
	}

	public Path getOperatorPath() {
		return operatorPath;
	}

	protected Map<String, String> getOperatorParams() {
		// The name is forced into a valid identifier before the lookup.
		return module.getOperatorParams(Util.forceValidIdentifier(getName()));
	}
	
	public TupleCaptureTransformer getTupleCaptureTransformer(final Schema internalSchema) throws StreamBaseException {
	    if (module == null) {
	        throw new StreamBaseException("To create a valid TupleCaptureTransformer, this operator must first be installed in a StreamBase module");
	    }
	    final CaptureManager captureManager = module.getCaptureManager();
	    final Schema forServer = module.getSchemaForServer("provided", internalSchema);

	    final FieldTransformer toExternal = module.getTransformerToExternalForServer(null, internalSchema);
	    final FieldTransformer toInternal = module.getTransformerToInternalForServer(null, internalSchema);
	    // The same two data class instances are refilled on every expand and collapse call, so
	    // calls share that state.
	    final DataClassBase sourceDCB = DataClassFactories.getDataClass(internalSchema);
	    final DataClassBase destDCB = DataClassFactories.getDataClass(forServer);
	    return new TupleCaptureTransformer() {
            public Tuple expand(Tuple in) throws TupleException {
                sourceDCB.populateFromTuple(captureManager, in, getRuntimeEnv());
                DataClassBase result = toExternal.transform(sourceDCB, destDCB);
                return result.serializeToTuple(forServer, captureManager);
            }
            public Tuple collapse(Tuple in) throws TupleException {
                destDCB.populateFromTuple(captureManager, in, getRuntimeEnv());
                DataClassBase result = toInternal.transform(destDCB);
                return result.serializeToTuple(internalSchema, captureManager);
            }
            public Schema getCollapsedSchema() { return internalSchema; }
            public Schema getExpandedSchema() { return forServer; }
	    };
	}

	public Lock getLock() {
		return module.getParallelRoot().getLock();
	}
	
    private class RuntimeEnvImpl implements com.melnodor.sb.operator.Operator.RuntimeEnvironment, com.melnodor.sb.operator.Operator.SharedObjectManager{
        public Object xxgetInternalServerInstance() {
            return module.getEnv().getStreamBaseServer();
        }
        public StreamBaseURI getURI() {
            return module.getEnv().getURI();
        }
        public Constants.LeadershipStatus getLeadershipStatus(){
            return module.getEnv().getLeadershipStatus();
        }
        @Override
        public void registerSharedObject(Object key, com.melnodor.sb.operator.Operator.SharedObject value) throws AlreadyRegisteredException, StreamBaseException {
            module.getMainModule().getSharedObjectManager().registerSharedObject(key, value);
        }
        @Override
        public com.melnodor.sb.operator.Operator.SharedObject removeSharedObject(Object key) {
            return module.getMainModule().getSharedObjectManager().removeSharedObject(key);
        }
        @Override
        public com.melnodor.sb.operator.Operator.SharedObject.State getSharedObjectState(Object key) {
            return module.getMainModule().getSharedObjectManager().getSharedObjectState(key);
        }
        @Override
        public com.melnodor.sb.operator.Operator.SharedObject getSharedObject(Object key) {
            return module.getMainModule().getSharedObjectManager().getSharedObject(key);
        }
        public com.melnodor.sb.operator.Operator.SharedObjectManager getSharedObjectManager(){
        	return this;
        }
        public ExecutorService createExecutor(int numThreads) {
            return module.getEnv().createExecutor(operator.getPath()+"-", numThreads);
        }
    	public void registerUnmanagedThread(String name) {
    		// The operator path, the operator name and the thread name are joined into one Path
    		// for registration.
    		module.getEnv().registerThread(new Path(new String[]{OperatorCaretakerImpl.this.getPath().toString(), OperatorCaretakerImpl.this.getName(), name}).toString());
    	}
    	public void unregisterUnmanagedThread() {
    		module.getEnv().unregisterThread();
    	}
    }
    
    private class AsyncStreamTargetHolder {
        final StreamTarget targets[];

        AsyncStreamTargetHolder() {
            // Sized once from the output port count, which cannot change after typecheck.
            targets = new StreamTarget[getOutputPortCount()];
        }

        StreamTarget getTarget(int portNum) {
            StreamTarget ret = targets[portNum];
            if (ret == null) {
                ret = createParallelStreamTarget(portNum);
                targets[portNum] = ret;
            }
            return ret;
        }
        
        StreamTarget getTargetUseCache(final int portNum) {
            StreamTarget ret = targets[portNum];
            if (ret == null) {
                // A missing slot is taken from the shared cache, so a target created by one thread
                // is reused by other threads for the same port. It is then kept locally.
                ret = threadStreamTargetCache.getOrCreate(portNum, () -> createParallelStreamTarget(portNum));
                targets[portNum] = ret;
            }
            return ret;
        }
    }
    
    private class OutputSchema extends Schema {
        private int outputPort;
        private OutputSchema(int outputPort, Schema baseSchema) {
            super(baseSchema);
            this.outputPort = outputPort;
        }
        @Override
        public Tuple createTuple() {
        	// With USE_GENERATED_TUPLES on, tuples come from the port's generated tuple factory;
        	// otherwise the plain Schema creates them.
        	return !CompilerProperties.getInstance().OPERATOR.USE_GENERATED_TUPLES ? super.createTuple() : OperatorCaretakerImpl.this.createOutputTuple(outputPort);
        }
    }

}
