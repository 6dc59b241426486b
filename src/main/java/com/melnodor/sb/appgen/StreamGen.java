package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.eventflowdebug.EventFlowDebugGenerator;
import com.melnodor.sb.appgen.eventflowdebug.IEventFlowDebugGeneratorConstants;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Module.Scope;
import com.melnodor.sb.runtime.RegisteredTargetInfo;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamGen implements IStreamGen {

    /** Private LOGGER */
    private static final Logger _LOGGER = LoggerFactory.getLogger(StreamGen.class);

    private final AppGenerator appGen;
    private final CMethodDecl dynvarSetterMethod;
    private final CMethodDecl methodDecl;
    private final CMethodDecl outputMethodDecl;
    private final Stream stream;
    private MethodDecl errorStreamMethodDecl;
    private InnerClassDecl streamEnqueueClass;
    private final InnerClassDecl streamTargetClass;


	/**
	 * A helper class to consolidate everything related to a queued target either on
	 * a stream output port or a method module.
	 */
	public static class QueueInitGen {
		private final Expr destStream;
		private final Expr callOutputs;
		private final Expr fieldTransformer;
		private final Expr sourceModule;
		private final Expr sourceStream;
		private final StorageMethod queueStorageMethod;

		/**
		 * @param itemCtxt
		 * @param destStream       The expression for the stream name (e.g., a string literal) within the destination module.
		 * @param callOutputs      True if should also call any output streams of the dest module.
		 * @param fieldTransformer Any field transformer to map the fields from the source schema into the destination schema.
		 * @param sourceModule     The full path expression for the source module, as a String.
		 * @param sourceStream     The source stream name (e.g., a string literal).
		 */
		public QueueInitGen(
			ItemGenerationContext itemCtxt,
			Expr destStream,        //  a literal expression containing the dest stream's name
			Expr callOutputs,       //  a literal expression containing the dest stream's call outputs flag
			Expr fieldTransformer,  //  a literal expression containing the fully qualified field transformer class name (or CG.Null)
			Expr sourceModule,      //  a literal expression containing the source module's canonical full path name
			Expr sourceStream,      //  a literal expression containing the source stream's name
			StorageMethod queueStorageMethod
		) {
			this.destStream       = destStream;
			this.callOutputs      = callOutputs;
			this.fieldTransformer = fieldTransformer;
			this.sourceModule     = sourceModule;
			this.sourceStream     = sourceStream;
			this.queueStorageMethod = queueStorageMethod;
		}

		/**
		 * Returns the CG expression to register this stream target at runtime initialization time.
		 * @param destModule The expression that produces the destination path.
		 */
		public Expr generateStreamRegisterExpr(Expr destModule) {
			// Emits a call on the destination module passing the dest stream name, call-outputs
			// flag, transformer class name, source module path and source stream name, in that
			// order.
			return new MethodCall(
					destModule, "registerQueuedStreamTarget",
					destStream, callOutputs, fieldTransformer, sourceModule, sourceStream);
		}

		/**
		 * Returns the CG expression to instantiate the stream target. Used to pass
		 * to the destination stream target constructor.
		 * @param destModule
		 * @param sourceModule
		 * @param queueTargetPath
		 */
		public Expr generateStreamTargetExpr(Expr destModule, Expr sourceModule, Expr queueTargetPath) {
			// The target path is built from the destination module and stream plus the source
			// module and stream. The storage method is passed as a literal.
			return new MethodCall(
				destModule, "newQueuedStreamTarget",
				new StaticMethodCall(RegisteredTargetInfo.class, "targetPath", destModule, destStream, sourceModule, sourceStream),
				CG.literal(queueStorageMethod)
			);
		}

	}

	/**
	 * Ties one queued target field to an enqueue method built from this stream's schema. The field
	 * is created and initialized on the containing class.
	 */
	public class QueueGen {
		private final CMethodDecl enqueueMethod;
		private final FieldDecl queueFieldDecl;

		private QueueGen(
				ClassDecl containingClass,
				Expr destModule, //  Path to the module that contains this stream
				Expr callTargetsExpr, //  a literal expression containing the dest stream's call outputs flag
				Expr sourceModule, // Path to the module that contains the stream being connected to.
				Expr sourceStream, // Name of the source stream that is connected to this stream
				StorageMethod queueStorageMethod
		) {

			// Queues built through QueueGen never transform fields, so CG.Null is passed as the
			// transformer.
			QueueInitGen iGen = new QueueInitGen(
					StreamGen.this.appGen.getItemGenCtxt(),
					CG.literal(StreamGen.this.stream.getName()), //  a literal expression containing the dest stream's name
					callTargetsExpr, //  a literal expression containing the dest stream's call outputs flag
					CG.Null, //  a literal expression containing the fully qualified field transformer class name (or CG.Null)
					sourceModule, //  a literal expression containing the source module's canonical  full path name
					sourceStream, //  a literal expression containing the canonical source stream's name
					queueStorageMethod
			);

			// Add a field to the containing class.
			this.queueFieldDecl = new FieldDecl(StreamTarget.class, null, Modifier.PRIVATE);
			containingClass.add(this.queueFieldDecl);

			// Register the queue target at metadata initialization.
			Expr setup = iGen.generateStreamRegisterExpr(null);
			// Registration goes into the METADATA init method, and the field assignment into the
			// OPERATORS one, so the two are emitted at separate init stages.
			containingClass.getRegisteredMethod(InitLevels.Blocks.METADATA.getInitMethod()).add(setup);

			// Initialize the queue object itself.
			Stmt initialize = this.queueFieldDecl.ref(new This()).assign(
					iGen.generateStreamTargetExpr(destModule, sourceModule, sourceStream)
			);
			containingClass.getRegisteredMethod(InitLevels.Blocks.OPERATORS.getInitMethod()).add(initialize);

			// The enqueue method takes its arguments from this stream's schema. Values passed to
			// it must follow that schema's field order.
			this.enqueueMethod = MethodFactory.newDecl(
				"enqueue",
				Modifier.PUBLIC,
				StreamGen.this.stream.getSchema(),
				StreamGen.this.appGen.getClassDecl()
			);
		}

		/**
		 * Generates an enqueue call that copies the given values into the passed {@link GenerationContext} block.
		 */
		public void enqueueCopyArgs(
			GenerationContext block,
			CValue[] args,
			Expr ... simpleArgs
		) {
			block.add(
				this.enqueueMethod.callCopyArgs(block, this.queueFieldDecl, args, simpleArgs)
			);
		}

		/**
		 * Generates an enqueue call into the passed {@link GenerationContext} block.
		 * @param block
		 * @param inputArgs
		 */
		public void enqueuePassThrough(GenerationContext block, CMethodArguments inputArgs, Expr ... simpleArgs) {
			block.add(
				this.enqueueMethod.callPassThrough(block, this.queueFieldDecl, inputArgs, simpleArgs)
			);
		}
	}

    StreamGen(AppGenerator appGenerator, Stream stream)
    {
        this.appGen = appGenerator;
        this.stream      = stream;
        // Every method declaration built below takes its arguments from this schema.
        assert stream.getSchema() != null : "Stream " + stream.getName() + " lacks schema";

        // generate method for output stream targets
        this.methodDecl = createMethodDecl(
                AppGenUtil.getStreamMethodName(stream), this.appGen.getClassDecl(), true);

        // The output method's name is derived from the stream name plus "_outputMethod".
        this.outputMethodDecl = createMethodDecl(
                AppGenUtil.getStreamMethodName(stream.getName() + "_outputMethod"),
                this.appGen.getClassDecl(), true);

        //  If this stream has dynamic variables, it needs a dynamic variable setter.
        if (this.stream.hasDynamicVariableConsumers()) {
            this.dynvarSetterMethod =
                    createMethodDecl(AppGenUtil.getDynamicVariableSetterMethodName(stream), this.appGen.getClassDecl(), false);
        } else {
            this.dynvarSetterMethod = null;
        }

        // Generate the enqueueable inner class, if this stream is enqueueable
        if (stream.isEnqueueable()) {
            // Otherwise streamEnqueueClass stays null, and addStreamInfoCall registers a null
            // enqueuer class.
            generateEnqueueTuplesClass();
        }

        // errorStreamMethodDecl is set only for error streams, and getErrorStreamMethod returns
        // null for other streams.
        if (stream.isErrorStream()) {
            createErrorStreamMethod(stream);
        }

        // The handler class is generated for every stream, and addStreamInfoCall relies on it
        // being non-null.
        this.streamTargetClass = generateStreamTarget(stream.getName() + "Handler", stream.getSchema());
    }

	public MethodDecl getErrorStreamMethod() {
		return this.errorStreamMethodDecl;
	}

	public CMethodDecl getDynamicVariableSetterMethod() {
        return this.dynvarSetterMethod;
    }

    public Stream getStream() {
        return this.stream;
    }

	public static StreamGen getGen(Stream stream)
    {
		return (StreamGen) AppGenUtil.getGen(stream);
    }

    /**
     * Adds the code to register the stream metadata information at runtime.
     */
    void addStreamInfoCall(final Stream stream) {
        final GenerationContext genCtxt =
                this.appGen.newGenerationContext(this.appGen.getInitMetaDataMethod(), this.appGen.getClassDecl());
        appGen.defineConstants(genCtxt);

        final Expr connectionExpression;
        final Expr connectionWhereExpression;

        // A stream without a connection registers empty strings for both the connection and its
        // where clause. A connection without a where clause registers an empty where string.
        if (stream.getConnection() != null) {
            connectionExpression =
                    stream.getConnection().getExpression().calculate(genCtxt).stringExpr(genCtxt);
            if (stream.getConnection().getWhereExpression() == null) {
                connectionWhereExpression = CG.literal("");
            } else {
                connectionWhereExpression =
                        stream.getConnection().
                            getWhereExpression().
                            calculate(genCtxt).
                            stringExpr(genCtxt);
            }
        } else {
            connectionExpression = CG.literal("");
            connectionWhereExpression = CG.literal("");
        }

        MethodCall addStreamCall =
            this.appGen.getInitMetaDataField().
                call("addStream",
                    CG.literal(Util.forceValidIdentifier(stream.getName())),
                    CG.literal(stream.getSchema().getName()),
                    CG.literal(stream.getSchema()),
                    CG.literal(stream.isInputStream()),
                    CG.literal(stream.isOutputStream()),
                    CG.literal(stream.isDequeueable()),
                    CG.literal(stream.isInternallyGenerated()),
                    CG.literal(stream.hasMultipleTargets()),
                    new EnumRef(getScope()),
                    (streamEnqueueClass == null ? CG.Null : streamEnqueueClass.getType().toClassExpr()),
                    connectionExpression,
                    connectionWhereExpression,
					streamTargetClass.getType().toClassExpr()
                );
        genCtxt.add(addStreamCall);
    }

    private CMethodDecl createMethodDecl(
        String methodName, ClassDecl destClass, boolean allowRefactoring
    ) {
        CMethodDecl method =
                MethodFactory.newDecl(methodName, Modifier.PUBLIC, allowRefactoring, stream.getSchema(), destClass);

        method.addThrows(EvalException.class);
        return method;
    }

	private void createErrorStreamMethod(Stream stream){
		final VarDecl exprExceptionDecl = new VarDecl(EvalException.class);
		errorStreamMethodDecl = new MethodDecl(
			AppGenUtil.mangle("error_stream_" + stream.getName()),
			Modifier.PRIVATE,
			void.class,
			new VarDecl[] { exprExceptionDecl }

		);
		appGen.getClassDecl().add(errorStreamMethodDecl);
		final Try tryStmt = new Try();
		// A catch of the checked EvalException is added below. Java rejects such a catch unless
		// the try block can throw it, so the block is made to appear to throw.
		CGUtil.pretendToThrow(EvalException.class, tryStmt.getBlock());
		errorStreamMethodDecl.add(tryStmt);

		final GenerationContext genCtxt = appGen.newGenerationContext(tryStmt.getBlock(), appGen.getClassDecl());
		CVarDecl descriptionDecl = convertToCVarDecl(genCtxt,
				CType.STRING,
				new StaticMethodCall(
						ErrorFormatter.class,
						"format",
						exprExceptionDecl,
						CG.literal(2)
				)
		);
        final CVarDecl origTupleDecl;
        // Version 1 stores the original tuple as a blob view of its string, and version 2 stores
        // it as a string. Any other version aborts code generation.
        switch (CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION) {
            case 1:
                origTupleDecl = convertToCVarDecl(genCtxt,
                        CType.BLOB,
                        new StaticMethodCall(
                                EvalUtil.class,
                                "stringToByteArrayView",
                                exprExceptionDecl.call("getTupleString")));
                break;
            case 2:
                origTupleDecl = convertToCVarDecl(genCtxt,
                        CType.STRING,
                        exprExceptionDecl.call("getTupleString"));
                break;
            default:
                throw new RuntimeException("Unknown error schema version: "
                        + CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION);
        }
		CVarDecl opNameDecl = convertToCVarDecl(genCtxt, CType.STRING, exprExceptionDecl.call("getOperatorPath"));
		CVarDecl inputPortDecl = convertToCVarDecl(genCtxt, CType.INT, exprExceptionDecl.call("getInputPort"));
		// Node name and time come from the expression language at runtime, not from the exception.
		CVarDecl nodeNameDecl = new CVarDecl(CType.STRING, null, genCtxt, CValue.eval(genCtxt, "getNodeName()"));
		CVarDecl errorTypeDecl = convertToCVarDecl(genCtxt, CType.STRING, exprExceptionDecl.call("getType"));
		CVarDecl actionDecl = convertToCVarDecl(genCtxt, CType.STRING, exprExceptionDecl.call("getActionOrDefault"));
		CVarDecl timeDecl = new CVarDecl(CType.TIMESTAMP, null, genCtxt, CValue.eval(genCtxt, "now()"));
		final CValue[] args = new CValue[] {
			descriptionDecl,
			origTupleDecl,
			opNameDecl,
			inputPortDecl,
			nodeNameDecl,
			errorTypeDecl,
			actionDecl,
			timeDecl
		};
		Schema s = stream.getSchema();
		// The error stream's schema must have exactly these eight fields, in this order:
		// description, original tuple, operator path, input port, node name, error type, action
		// and time. callCopyArgs below is given a null valueSchema, so nothing reorders or renames
		// the values.
		assert s.getFieldCount() == args.length;
		final CValue[] newArgs = args;
		final boolean isInput = stream.isInputStream();
		// Emitting the copy is deferred to a forward runnable rather than done here, because this
		// runs from the constructor. callPassThrough resolves each target's generator through
		// AppGenUtil.getGen, so it is done after construction instead.
		appGen.addForwardRunnable(new Runnable() {
			@Override
			public void run() {
				// An error input stream's own method already hands the tuple to the module's flow
				// from it (as for an enqueued tuple), so only that method is called.
				if (isInput) {
					genCtxt.add(methodDecl.callCopyArgs(genCtxt, new This(appGen.getClassDecl().getType()), newArgs));
					return;
				}
				// A null valueSchema skips reordering. BOOL_TRUE means the stream's own method is
				// always called from the error handler. There is no post-generation block.
				callCopyArgs(genCtxt, newArgs, null, CG.BOOL_TRUE, null);
			}
		});


		// If building or sending the error tuple fails, both exceptions are reported. The original
		// goes first. The new one is then given the original's tuple string, operator path and
		// input port, so it points at the same failing tuple.
		VarDecl caughtException = new VarDecl(EvalException.class);
		IStmtContainer catchBlock = tryStmt.addCatch(caughtException);
		catchBlock.add(new Comment("If we catch an exception 1st report the original exception"));
		catchBlock.add(new MethodCall(null, "reportErrorToParent", exprExceptionDecl));
		catchBlock.add(new Comment("then report the new exception"));
		catchBlock.add(caughtException.call("setTupleString", exprExceptionDecl.call("getTupleString")));
		catchBlock.add(caughtException.call("setOperatorPath", exprExceptionDecl.call("getOperatorPath")));
		catchBlock.add(caughtException.call("setInputPort", exprExceptionDecl.call("getInputPort")));
		catchBlock.add(new MethodCall(null, "reportErrorToParent", caughtException));
	}

	/**
	 * Declares a temporary of the raw method-call type, then a CVarDecl of the target CType
	 * converted from it. The temporary must be added first, because the conversion reads it.
	 */
	private CVarDecl convertToCVarDecl(final GenerationContext genCtxt, CType type, Expr expression) {
		VarDecl tmpDecl = new VarDecl(type.getMethodCallOpType(), null, expression);
		genCtxt.add(tmpDecl);
		CVarDecl decl = new CVarDecl(type);
		decl.add(genCtxt);
		decl.assignFrom(genCtxt, type.fromMethodCallOpType(genCtxt, tmpDecl));
		return decl;
	}

    public AppGenerator getAppGenerator() {
        return appGen;
    }

    /**
     * Retrieve the {@link com.melnodor.sb.runtime.Module.Scope} for this stream. If
     * the stream's scope is set, return it, otherwise the scope is public in the
     * main module and private elsewhere.
     */
    public Scope getScope() {
        Scope scope = stream.getScope();
        if (scope == null) {
            // An explicit scope on the stream wins. Otherwise the main module's streams are public
            // and all others private.
            scope = appGen.isMainModule() ? Scope.PUBLIC : Scope.PRIVATE;
        }
        return scope;
    }

    /**
     * Creates and populates the inner Enqueuer class used to enqueue a data class
     * on this stream.
     */
    private void generateEnqueueTuplesClass() {
        streamEnqueueClass =
            new InnerClassDecl(
                appGen.getClassDecl(),
                AppGenUtil.mangle(stream.getName() + "Enqueuer"),
                Modifier.PUBLIC | Modifier.STATIC,
                Type.forClass(Enqueuer.class)
            );

        appGen.getClassDecl().add(streamEnqueueClass);

        //  This handles the no-args constructor.
        streamEnqueueClass.addSuperConstructorCall();

        //  Add the method that handles enqueuing the data class.
        generateStreamEnqueueDataClassMethod(streamEnqueueClass);
    }

    /**
     * Helper method for generating method in a tuple class that handles enqueuing a data
     * class on this stream.
     * @param streamEnqueueClass
     */
    private void generateStreamEnqueueDataClassMethod(ClassDecl streamEnqueueClass) {
        //  This method needs to do the following:
        //  1.  Transform the incoming DataClassBase object if necessary
        //  2.  Call this.methodDecl.callPassThrough with 2 arguments
        //      a.  The module enqueuing the tuple
        //      b.  The (transformed) incoming data class
        final MethodDecl enqueueMethod =
            MethodDecl.override(
                Enqueuer.class,
                "enqueueImpl",
                DataClassBase.class,
                FieldTransformer.class,
                DataClassBase.class
            );
        enqueueMethod.addThrows(StreamBaseException.class);

        final Expr preTransform = enqueueMethod.getArg(0);
        final Expr transformer = enqueueMethod.getArg(1);
        final Expr templateDC = enqueueMethod.getArg(2);

        streamEnqueueClass.add(enqueueMethod);

        DataClassGen dataClass = DataClassCache.createSharedDataClass(stream.getSchema());

        final GenerationContext genCtxt =
                appGen.newGenerationContext(enqueueMethod, appGen.getClassDecl());

        // Getting the module of the Enqueuer requires it to be the generated module class. The
        // incoming data class is passed as-is when no transformer is given. Otherwise it is passed
        // through transformer.transform with the template.
        genCtxt.add(methodDecl.callPassThrough(
            genCtxt,
            new MethodCall("getModule").cast(appGen.getClassDecl().getType()),
            dataClass.asMethodArgument(
                Op.TERNARY(
                    transformer.isNull(),
                    preTransform,
                    transformer.call("transform", preTransform, templateDC)
                )
            )
        ));
    }

	private InnerClassDecl generateStreamTarget(String name, Schema schema) {
		InnerClassDecl handlerClass =
				new InnerClassDecl(appGen.getClassDecl(),
						"Handler_" + AppGenUtil.mangle(name),
						Modifier.PUBLIC,
						StreamTargetImpl.class
				);
		appGen.getClassDecl().add(handlerClass);
		final FieldDecl callOutputStreamsFieldDecl = new FieldDecl(boolean.class, "callOutputStreams", Modifier.PRIVATE | Modifier.FINAL);
		handlerClass.add(callOutputStreamsFieldDecl);
		VarDecl pathDecl = new VarDecl(Path.class, "path");
		VarDecl callOutputStreamsDecl = new VarDecl(boolean.class, "callOutputStreams");
		// super(path) must be the generated constructor's first statement, so it is added before
		// the field assignment.
		MethodDecl handlerCtorDecl = new CtorMethodDecl(handlerClass, Modifier.PUBLIC, pathDecl, callOutputStreamsDecl);
		handlerCtorDecl.add(new CallConstructor.CallSuper(pathDecl));
		handlerClass.add(handlerCtorDecl);
		handlerCtorDecl.add(callOutputStreamsFieldDecl.assign(new This(), callOutputStreamsDecl));

		// Each call returns a fresh instance of the shared data class for the schema.
		MethodDecl newDataClassDecl = MethodDecl.override(StreamTarget.class, "newDataClass");
		handlerClass.add(newDataClassDecl);
		DataClassGen dataClassGen = DataClassCache.createSharedDataClass(schema);
		newDataClassDecl.add(new Return(dataClassGen.New()));

		final CMethodDecl handlerMethod =
				MethodFactory.newDecl(void.class, "enqueue", Modifier.PUBLIC, Type.NO_TYPES, schema, handlerClass);
		handlerMethod.addThrows(EvalException.class);
		handlerClass.add(handlerMethod);
		// The handler's enqueue body is filled in by a forward runnable, after construction. It
		// passes the handler schema, so no reordering happens. The final callOutputStreams field
		// decides whether the stream's own method runs.
		appGen.addForwardRunnable(new Runnable() {
			@Override
			public void run() {
				callPassThrough(handlerMethod.getBody(), handlerMethod.getInputArgs(), schema, callOutputStreamsFieldDecl, null);
			}
		});

		return handlerClass;
	}

    @Override
	public CMethodDecl getMethodDecl() {
        return this.methodDecl;
    }

    public CMethodDecl getOutputMethodDecl() {
        return this.outputMethodDecl;
    }

    @Override
	public Schema getSchema() {
        return stream.getSchema();
    }

	/**
	 * Generate a helper that will be used to enqueue tuples into the target.
	 *
	 * @param containingClass	The class to attach generated fields etc to
	 * @param destModule	Path to the module that contains this stream
	 * @param callTargetsExpr	The dest stream's call outputs flag
	 * @param sourceModule	Path to the module that contains the stream being connected to.
	 * @param sourceStream	Name of the source stream that is connected to this stream
	 * @param queueStorageMethod	The storage method of the queue
	 *
	 * @return A helper to generate enqueue calls on the queue
	 */
	public QueueGen generateQueue(
		ClassDecl containingClass,
		Expr destModule, //  Path to the module that contains this stream
		Expr callTargetsExpr, //  a literal expression containing the dest stream's call outputs flag
		Expr sourceModule, // Path to the module that contains the stream being connected to.
		Expr sourceStream, // Name of the source stream that is connected to this stream
		StorageMethod queueStorageMethod
	) {
		return new QueueGen(
			containingClass,
			destModule, //  Path to the module that contains this stream
			callTargetsExpr, //  a literal expression containing the dest stream's call outputs flag
			sourceModule, // Path to the module that contains the stream being connected to.
			sourceStream, // Name of the source stream that is connected to this stream
			queueStorageMethod
		);
	}

	/**
     * Reorders the values to match the stream's schema, if needed, and passes them on
     * via {@link #callPassThrough}.
     *
     * @param genCtxt - the context to write the resulting object into
     * @param values - the values to pass to the stream
     * @param valueSchema - if null then it's ignored.
     *        If not null then it's used as the schema for values.
     *        In that case, we need to this.stream.getSchema() to know how to reorder them.
     */
    public void callCopyArgs(
        GenerationContext genCtxt, CValue[] values, Schema valueSchema, Expr callStreamOutputExpr, Block postGenerationBlock
    ) {
    	// Reordering happens before the arguments are built, so callPassThrough always receives
    	// values in the stream's schema order.
    	CMethodArguments args = MethodFactory.toMethodArgs(correctValuesOrder(values, genCtxt, valueSchema));
        callPassThrough(genCtxt, args, stream.getSchema(), callStreamOutputExpr, postGenerationBlock);
    }

    /**
     * This is a version of callCopyArgs that passes the inputArgs directly to the next stream,
     * rather than copying them.
     *
     * @param genCtxt - the context to write the resulting object into
     * @param values - the arguments to pass to the stream
     * @param valueSchema - if not null and its fields differ from the stream's schema,
     *        the values are reordered through callCopyArgs.
     */
    public void callPassThrough(
        GenerationContext genCtxt, CMethodArguments values, Schema valueSchema, Expr callStreamOutputExpr, Block postGenerationBlock
    ) {
        // Every call into the stream's method and targets uses the stream's own schema, so values
        // in another field layout are diverted to the copy path first.
        final Schema schema = stream.getSchema();
        //  If schemas are different, call through the "copy-args" version.
        if (valueSchema != null && !valueSchema.sameFieldsAs(schema)) {
            _LOGGER.trace("On stream: {}, attempt to callPassThrough denegrated to callCopyArgs since the schemas are different", stream.getName());
            callCopyArgs(genCtxt, values.getCValues(), valueSchema, callStreamOutputExpr, postGenerationBlock);
        } else {
	        if (TraceOptions.shouldGenerate()) {
	            generateTupleTrace(genCtxt, values);
	        }

	        // The post-generation block lands after any trace code and before the calls to
	        // targets.
	        if (postGenerationBlock != null) {
	        	genCtxt.add(postGenerationBlock);
	        }

			AppGenerator appGenerator = getAppGenerator();
	        if (appGenerator.isEventFlowDebuggerEnabled()) {
		        TopClassDecl mtcd = appGenerator.getClassDecl().getMainClassDecl();
		        String className = IEventFlowDebugGeneratorConstants.getCanonicalNameForEventFlowInterceptor(appGenerator.getApp().getFullyQualifiedTypeName());

		        EventFlowDebugGenerator efdg = (EventFlowDebugGenerator) mtcd.getProperty(className);

		        // The debug generator is created once per main class and cached as a property
		        // under the interceptor class name. Only the first stream reaching here adds the
		        // interceptor's init call to the STREAMS init block.
		        if (efdg == null) {
			        // Init the DebugInterceptor
			        appGenerator.getItemGenCtxt().getInitBlock(InitLevels.Blocks.STREAMS).add(
				        new StaticMethodCall(
					        Type.forName(className),
					        "init"
				        )
			        );

			        // This is the first stream we have seen in this app, so start up the interceptor.
			        efdg = new EventFlowDebugGenerator(genCtxt, className);

			        // Save the event flow debugger on the main class.
			        mtcd.setProperty(className, efdg);
		        }

		        // Generate the call to the debugger.
		        efdg.callEachTarget(appGen.getClassDecl(), this, genCtxt, values, callStreamOutputExpr);
	        } else {
		        // No debugger needed.
		        callEachTargetPassThrough(genCtxt, values, callStreamOutputExpr);
	        }
        }
    }

	private void callEachTargetPassThrough(GenerationContext genCtxt, CMethodArguments values, Expr callStreamOutputExpr) {

        // callStreamOutputExpr gates only the call to the stream's own method. The dynamic
        // variable setter and every target below are always called. Calls are emitted in this
        // order: the stream method, then the setter, then the targets in getTargets order.
        If ifCallStreamOutput = new If();
        genCtxt.add(ifCallStreamOutput);
        GenerationContext callStreamOutBlock = genCtxt.push(
        		ifCallStreamOutput.addCondition(callStreamOutputExpr)
        );
        callStreamOutBlock.add(getMethodDecl().callPassThrough(
                callStreamOutBlock,
                new This(getAppGenerator().getClassDecl().getType()),
                values
            )
        );

        // Uses the same test as the constructor, which guarantees dynvarSetterMethod is non-null
        // here.
        if (this.stream.hasDynamicVariableConsumers()) {
            genCtxt.add(this.dynvarSetterMethod.callPassThrough(
                genCtxt,
                new This(getAppGenerator().getClassDecl().getType()),
                values
            ));
        }

        Expr module = new This(appGen.getClassDecl().getType());

        // Generate calls to each of our targets.
    	for (InputPort port : stream.getTargets()) {
            Box item = port.getBox();
            // Every box that takes input from a stream must have a generator implementing
            // IStreamConsumer. Otherwise this cast fails at generation time.
            IStreamConsumer sc = (IStreamConsumer)(AppGenUtil.getGen(item));
            sc.consumeStream(port, genCtxt, module, values);
        }
    }

    /**
     * Return values rewritten to match stream.getSchema(), the correct order,
     * length and names of fields for the tuple enclosing the values.
     * If valueSchema is null or equal to the stream's schema, values are returned unchanged.
     *
     * @param values
     */
    public CValue[] correctValuesOrder(
        CValue[] values, GenerationContext genCtxt, Schema valueSchema
    ) {
		CValue[] outputValues;
		// This is a stricter test than the sameFieldsAs check in callPassThrough. A null or equal
		// valueSchema returns the same array unchanged.
		if (valueSchema != null && !stream.getSchema().equals(valueSchema)) {
			try {
				FieldMapStrategy mapper;
				// A strict stream maps value fields onto its own fields with no coercion options.
				// A loose stream maps through the union of both schemas.
				if (stream.isStrictSchema()) {
					// strict schema: map the value fields onto the stream's fields
					mapper = FieldMapUtil.map(Location.NOWHERE, valueSchema, "value", stream.getSchema(), "stream",
							EnumSet.<SchemaUtil.CoercionOptions> noneOf(SchemaUtil.CoercionOptions.class), null);
				} else {
					// loose schema: map through the union of the stream and value schemas
					mapper = FieldMapUtil.looseUnion(Location.NOWHERE, stream.getSchema(), valueSchema).build(valueSchema, "value", 0);
				}
				outputValues = mapper.generateCValuesFromInput(values, genCtxt);
			} catch (TypecheckException ex) {
				// A schema mismatch here aborts code generation rather than producing a runtime
				// error.
				throw new RuntimeException("Trying to shove incompatible schemas together at codegen time", ex);
			}
		} else {
			outputValues = values;
		}
		return outputValues;

    }

    /**
     * @param genCtxt - the context in which to generate the trace
     * @param inputArgs - the arguments of the tuple to trace
     */
    private void generateTupleTrace(
        GenerationContext genCtxt,
        CMethodArguments inputArgs
    ) {
        // The stream's path string is computed once, in the field initializer, not per tuple.
        FieldDecl streamPathDecl =
            new FieldDecl(String.class, null, Modifier.PRIVATE,
                    new MethodCall(null, "getPath").call(
                            "childString", CG.literal(stream.getName())));
        appGen.getClassDecl().add(streamPathDecl);

        CMethodDecl tupleStringMethod =
            TupleStringGen.getTupleStringMethod(getAppGenerator(), stream.getSchema());

        If ifTraceOn = new If();
        genCtxt.add(ifTraceOn);

        // The tuple string is built only inside this runtime check, so there is no formatting cost
        // while tracing is off.
        Block traceOnBlock =
            ifTraceOn.addCondition(
                new MethodCall(null, "getParallelRoot").call(
                        "shouldTrace",
                        streamPathDecl.ref(new This(appGen.getClassDecl().getType()))));

        GenerationContext traceOnCtxt = genCtxt.push(traceOnBlock);

        Expr tupleString =
            tupleStringMethod.callPassThrough(
                    traceOnCtxt,
                    new This(tupleStringMethod.getEnclosingClass().getType()),
                    inputArgs,
                    CG.literal(stream.getSchema()),
                    CG.enumRef(TupleStringGen.Format.CSV));

        MethodCall traceTuple =
            new MethodCall(null, "getParallelRoot").call(
                    "traceTuple",
                    streamPathDecl.ref(new This(appGen.getClassDecl().getType())),
                    tupleString.call("toString"));

        traceOnCtxt.add(traceTuple);
    }
}
