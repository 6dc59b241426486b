/*
 * Compiles function expressions into generated Java subclasses of FunctionBase. The static compile
 * method registers argument, metadata, environment and recursion handles in an expression context,
 * parses the body, and checks it against the return type and the purity options. Unless
 * THROW_ERROR is set, a parse or check failure becomes a ThrowFunc body instead. It then fills an
 * environment data class from the given tuple and builds a FunctionGen, whose constructor rewrites
 * self-calls in tail position and picks a unique class name. The inner Builder emits apply and the
 * accessor methods when the artifact is compiled, either queued through New or at once through
 * newImmediate.
 */
package com.melnodor.sb.functions;

import com.alibaba.fastjson.JSON;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CFunctionExpr;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.CTailCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.WrappedCExpr;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** Generator of classes for {@link FunctionBase} */
public class FunctionGen {
    /**
     * THROW_ERROR makes compile rethrow body errors instead of embedding a body that throws.
     * ALLOW_IMPURE skips the purity and recursion checks on the body.
     */
    public enum CompileOptions {
        THROW_ERROR, ALLOW_IMPURE ;
    }

    /**
     * used for function expressions where a compiled, persistent function has been "enqueued" for use
     * and the function body needs to be validated.
     */
    public static final Set<CompileOptions> OPTIONS_FOR_ENQUEUE = CompilerProperties.getInstance().APPGEN.ALLOW_ALL_FUNCTION_INPUT ?
        EnumSet.of(CompileOptions.ALLOW_IMPURE) : EnumSet.noneOf(CompileOptions.class);

    /**
     * used for function expressions where the user has manually compiled a function for use in their
     * application.
     */
    public static final Set<CompileOptions> OPTIONS_FOR_COMPILE_FUNCTION = CompilerProperties.getInstance().APPGEN.ALLOW_ALL_FUNCTION_INPUT ?
        EnumSet.of(CompileOptions.ALLOW_IMPURE, CompileOptions.THROW_ERROR) : EnumSet.of(CompileOptions.THROW_ERROR);

    /**
     * used as a static-code body with no input.
     */
    public static final Set<CompileOptions> OPTIONS_FOR_COMPILE_UNSAFE =
        EnumSet.of(CompileOptions.ALLOW_IMPURE, CompileOptions.THROW_ERROR);

    /** Key to place the data class for the input */
    public static final String INPUT_DC_KEY = "INPUT_DC_KEY";

    /** Key to place the data class for the output */
    public static final String OUTPUT_DC_KEY = "OUTPUT_DC_KEY";

    /** Key for whether to do a tail call (bodies are wrapped in while loop for this). */
    public static final String DO_TAILCALL_KEY = "DO_TAILCALL_KEY";

    /**
     * Argument schema; it sets the data class that the generated apply casts its first argument
     * to.
     */
    private final Schema in;
    private final CType returnType;
    private final Schema environment;
    /**
     * Holds the body after tail-call marking, not the expression passed in.
     */
    private final CExpr expr;
    private final TupleHandle envHandle;
    private final TupleHandle argHandle;
    private final TupleHandle recursionHandle;
    private final TupleHandle metadataHandle;
    private final String name;
    /**
     * True only when markTailCalls changed the body, that is, at least one self-call in tail
     * position was found. It switches apply into the loop form.
     */
    private final boolean tailcalls;
    private final boolean isCacheable;
    /**
     * Unique generated class name. The Builder uses it as the artifact hash and as the type to
     * load.
     */
    private final Type type;
    private final Builder builder = new Builder();

    /**
     * Create a new function generator.
     * @param in the input schema
     * @param returnType the result type
     * @param environment the environment available
     * @param expr the expression to compile ; should contain correct references to input, environnment, etc.
     * @param envHandle the knob to control the environment
     * @param argHandle the knob to control the input
     * @param recursionHandle the knob to control the access to the expression to support recursion ;
     * @param metadataHandle the knob to control the function's metadata
     * @param name the name of the function ; can be null
     */
    public FunctionGen(Schema in, CType returnType, Schema environment, CExpr expr, TupleHandle envHandle,
            TupleHandle argHandle, TupleHandle recursionHandle, TupleHandle metadataHandle, String name,
            boolean isCacheable) {
        super();
        this.in = in;
        this.returnType = returnType;
        this.environment = environment;
        // Marking must come before tailcalls is set, because that flag compares the marked body
        // with the original.
        this.expr = (CExpr) markTailCalls(expr, recursionHandle);
        this.envHandle = envHandle;
        this.argHandle = argHandle;
        this.recursionHandle = recursionHandle;
        this.metadataHandle = metadataHandle;
        // A null name becomes empty, which gives class names such as _3 and a string rep with no
        // name part.
        this.name = name == null ? "" : name;
        this.tailcalls = !this.expr.exprEquals(expr);
        this.isCacheable = isCacheable;
        // The process-wide counter keeps class names distinct even for equal names. For example,
        // name "fact" with counter 3 gives com.melnodor.cache.function.fact_3, and the next "fact"
        // gets fact_4.
        String typeName = this.name + "_" + _COUNTER.getAndIncrement();
        this.type = Type.forNameNonCached("com.melnodor.cache.function." + typeName);
    }

    private Type getType() {
        return this.type;
    }

    /**
     * Return an expression that creates a new {@link FunctionBase} for the compiled code.
     * @param runtimeEnv is an expression evaluating to the runtime environment
     * @param dcb is an expression evaluating to the environment DataClassBase
     * @param functionName is an expression evaluating the name of this function
     * @return the expression
     */
    public Expr New(Expr runtimeEnv, Expr dcb, String functionName) {
        // Queues the builder for background compilation and returns a constructor call on the type
        // that is still being built. The builder attaches the build's Future to that type through
        // setBuildPromise.
        BinDirManager.getManager().submitArtifactCompilation(this.builder);
        return this.type.New(runtimeEnv, dcb, CG.literal(functionName));
    }

    /**
     * Create a new instance of FunctionBase; this forces the function to be compiled immediately.
     *
     * @param rtEnv the runtime environment
     * @param envDataClassInstance the data class instance to supply at initialization time
     * @param functionName the name of this function
     * @return the instaniated function
     */
    private FunctionBase newImmediate(RuntimeEnv rtEnv, DataClassBase envDataClassInstance, String functionName,
            ClassLoader classLoader) {
        // create the function instance
        try {
            // Compiles now. A non-null result supplies the class loader that holds the new class;
            // otherwise the caller's loader is asked for it.
            CGCompilationResults ccr = BinDirManager.getManager().compileImmediately(classLoader, builder, false);
            if (ccr != null)
                classLoader = ccr.getClassLoader();
            // getConstructor only finds a public constructor taking RuntimeEnv, DataClassBase and
            // String, so the generated class must declare one with that signature.
            return (FunctionBase) classLoader.loadClass(this.getType().getName())
                    .getConstructor(RuntimeEnv.class, DataClassBase.class, String.class)
                    .newInstance(rtEnv, envDataClassInstance, functionName);
        } catch (StreamBaseException | IOException | InstantiationException | IllegalAccessException | ClassNotFoundException
                | SecurityException | InvocationTargetException | NoSuchMethodException e) {
            // Every failure, from compilation through reflection, is rethrown unchecked, so this
            // method declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Rewrites self-calls in tail position. It descends only through wrappers and the two branches
     * of an if. A call whose function unwraps to a field of the recursion handle becomes a
     * CTailCallExpr. Any other node is returned unchanged, so a self-call nested inside, for
     * example, an addition stays a normal call.
     */
    private AggregateExpr markTailCalls(AggregateExpr body, TupleHandle recursionHandle) {
        try {
            if (body instanceof WrappedCExpr)
                return body.copyWithDifferentChildren(Arrays.asList(markTailCalls(body.getOnlyChild(), recursionHandle)));

            else if (body instanceof CLogicalOp.If) {
                CLogicalOp.If ifBody = (CLogicalOp.If) body;
                // Child 0, the condition, is kept as is: a call there is not in tail position
                // because its result is still used to pick a branch.
                return ifBody.copyWithDifferentChildren(Arrays.asList(body.getChild(0),
                        markTailCalls(ifBody.getTrueValue(), recursionHandle), markTailCalls(ifBody.getFalseValue(), recursionHandle)));
            }

            else if (body instanceof CFunctionCallExpr) {
                CFunctionCallExpr funCall = (CFunctionCallExpr) body;
                CExpr function = (CExpr) funCall.getChild(0).getUnwrappedVersion();
                if (function instanceof TupleFieldRef && ((TupleFieldRef) function).getTupleHandle().equals(recursionHandle))
                    return new CTailCallExpr(funCall);

                else
                    return body;
            }

            else
                return body;

        } catch (ExprException ex) {
            // If a copy fails, that subtree keeps its normal calls instead of aborting generation.
            return body;
        }
    }

    /**
     * When finishedFunc is true, bodyText must be a whole function expression. Its argument schema
     * must match argSchema, and its name, if present, replaces name. When finishedFunc is false,
     * bodyText is the bare body.
     */
    public static FunctionBase compile(String name, String bodyText, Schema argSchema, CompleteDataType returnType,
            Tuple environment, ClassLoader classLoader, CaptureManager manager, RuntimeEnv rtEnv, Set<CompileOptions> options,
            boolean finishedFunc) throws StreamBaseException {
        ExprContext ctxt = new ExprContext(rtEnv.getTypecheckEnv());
        ctxt.createFunctionsFromNamedSchema();

        // add the function to the current environment
        TupleHandle argTupleHandle = new TupleHandle("arguments");
        // Each handle is registered under a fixed name and its fields under a prefix. This lets
        // the body refer to arguments, metadata, environment and, for a named function, the
        // function itself.
        ctxt.addHandle("arguments", argTupleHandle);
        ctxt.addFieldReferences(argTupleHandle, argSchema, "__arguments");

        TupleHandle metadataTupleHandle = new TupleHandle("metadata");
        ctxt.addHandle("metadata", metadataTupleHandle);
        ctxt.addFieldReferences(metadataTupleHandle, CFunctionExpr.METADATA, "metadata");

        TupleHandle envTupleHandle = new TupleHandle("environment");
        ctxt.addHandle("environment", envTupleHandle);
        // With a null environment the schema stays empty, so the environment data class and the
        // generated getEnvironmentSchema both use the empty schema.
        Schema envSchema = SchemaUtil.EMPTY_SCHEMA;
        if (environment != null) {
            envSchema = environment.getSchema();
            ctxt.addFieldReferences(envTupleHandle, envSchema, "__environment");
        }

        TupleHandle recursionTupleHandle = new TupleHandle("recursion");
        ctxt.addHandle("recursion", recursionTupleHandle);
        // Only a named function gets a recursion field, typed as a function from argSchema to
        // returnType. An anonymous body therefore cannot call itself.
        if (!Util.isEmpty(name))
            ctxt.addFieldReferences(recursionTupleHandle,
                    new Schema(null, new Schema.Field[] { new Schema.Field(name, CompleteDataType.forFunction(argSchema, returnType)) }),
                    "__recursion");

        CExpr body = null;
        boolean isAnnotatedAsCacheable = false;
        try {
            // parse the function expr
            if (finishedFunc) {
                CExpr expr = (CExpr) ctxt.parse(bodyText).getUnwrappedVersion();
                assert expr instanceof CFunctionExpr : "expression " + bodyText + " is NOT a function expr";
                Schema actual = ((CFunctionType) expr.getType()).getArgumentSchema();
                // A schema mismatch is raised as ExprException, so THROW_ERROR decides what
                // happens to it, as for any other body error.
                if (!argSchema.sameFieldsAs(actual))
                    throw new ExprException(Location.NOWHERE,
                            Msg.format("Expecting function with argument schema \"{0}\" but got \"{1}\".", argSchema.toHumanString(),
                                    actual.toHumanString()));

                CFunctionExpr functionExpr = (CFunctionExpr) expr;
                isAnnotatedAsCacheable = functionExpr.isAnnotatedAsCacheable();
                // Only the body is compiled; the function wrapper supplies the cacheable
                // annotation and possibly the name.
                body = functionExpr.getBody();
                if (expr.getName() != null) {
                    assert name == null || name.equals(expr.getName().getString()) : "defined name and actual name are not the same:"
                            + name + " != " + expr.getName();
                    name = ((CFunctionExpr)expr).getName().getString();
                }
            }

            else
                body = ctxt.parse(bodyText);
            // The body only has to be coercible to the return type, not identical to it. The
            // actual conversion is applied when apply is generated.
            if (!Coercer.canCoerce(body.getType(), CUtil.toCType(returnType)))
                throw new ExprException(Location.NOWHERE,
                        Msg.format("Cannot coerce function body of type {0} to return type {1}", body.getType(), returnType));

            // if not bypassing all enqueue restrictions, check whether there is any "CFunction" that does not qualify as
            // "realtime", and reject the enqueue operation.
            if (!options.contains(CompileOptions.ALLOW_IMPURE)) {
                // in particular, functional inputs must be set
                if (body.getFunctionalInputs() == null)
                    throw new ExprException(Location.NOWHERE,
                            "current security options prevent calling any operation that is not purely functional from enqueued or compiled functions");
                // reject bodies whose functional inputs reference the recursion variable
                if (!CompilerProperties.getInstance().APPGEN.ALLOW_RECURSION_AS_PURE)
                    for (TupleFieldRef field : body.getFunctionalInputs())
                        if (field.getTupleHandle().equals(recursionTupleHandle))
                            throw new ExprException(Location.NOWHERE,
                                    "current security options prevent calling any operation that recurses from enqueued or compiled functions");

            }
        } catch (ExprException ex) {
            // With THROW_ERROR set, the error propagates. Otherwise the function still compiles,
            // but its body throws the message when called, and the generated isError returns true.
            if (options.contains(CompileOptions.THROW_ERROR))
                throw ex;

            else {
                final String msg = Msg.format("Compilation error preparing function \"{0}\" : {1}", bodyText, ex.getMessage());
                body = new ThrowFunc(Location.NOWHERE, new CStringValue(msg));
            }
        }

        // create the class and environment
        DataClassBase envDataClassInstance = DataClassFactories.getDataClass(envSchema);
        if (environment != null) {
            try {
                // Copies the captured environment tuple into the instance later passed to the
                // generated class's constructor. Any TupleException is rethrown unchecked.
                envDataClassInstance.populateFromTuple(manager, environment, rtEnv);
            } catch (TupleException e) {
                throw new RuntimeException(e);
            }
        }

        // generate the function
        FunctionGen gen = new FunctionGen(argSchema, CUtil.toCType(returnType), envSchema, body,
                envTupleHandle, argTupleHandle, recursionTupleHandle, metadataTupleHandle, name, isAnnotatedAsCacheable);
        // Uses name as possibly replaced by the parsed function expression, so the instance
        // carries the declared name.
        return gen.newImmediate(rtEnv, envDataClassInstance, name, classLoader);
    }

    public static FunctionBase compile(String name, String bodyText, Schema argSchema, CompleteDataType returnType,
            Tuple environment, ClassLoader classLoader, CaptureManager manager, RuntimeEnv rtEnv, Set<CompileOptions> options)
                    throws ExprException {
        try {
            // Delegates with finishedFunc false, so bodyText is treated as a bare body. A
            // StreamBaseException is rethrown as ExprException with its location kept.
            return compile(name, bodyText, argSchema, returnType, environment, classLoader, manager, rtEnv, options, false);
        } catch (StreamBaseException e) {
            throw new ExprException(e.getLocation(), e);
        }
    }

    private static Expr readFromJSON(Expr type, Expr jsonExpr) {
        return new StaticMethodCall(TupleJSONUtil.class, "readFunctionFromJSONCatchException", type, jsonExpr);
    }

    /** Expression to read a JSON value from a string expression */
    public static Expr readFromString(Expr type, Expr jsonString) {
        // Builds code that parses the string with fastjson at run time and then converts the
        // parsed value into a function of the given type.
        return readFromJSON(type, new StaticMethodCall(JSON.class, "parse", jsonString));
    }

    private static final AtomicInteger _COUNTER = new AtomicInteger();
    private static final String _FUNCTION_PACKAGE = "" + "function";

    /**
     * Provides the class declaration for one FunctionGen when the artifact manager builds it.
     * Because the hash is the unique class name, each generator is a separate artifact.
     */
    private class Builder implements ArtifactBuilder<FunctionGen> {

        @Override
        public TopClassDecl buildArtifact() {
            // The generated class is public and extends FunctionBase, which the reflective load in
            // newImmediate relies on.
            TopClassDecl clazz = new TopClassDecl(Type.forNameNonCached(getType().getName()), Modifier.PUBLIC,
                    Type.forClass(FunctionBase.class), null);
            clazz.addComment("Function:        " + name);

            // The super-constructor call must come before the methods, which then rely on state
            // set up by the FunctionBase constructor, such as getEnvironment.
            clazz.addSuperConstructorCall();
            generateApplyMethod(clazz);
            generateIsCacheableMethod(clazz);
            generateBodyTextMethod(clazz);
            generateStringRepMethod(clazz);
            generateGetEnvironmentSchemaMethod(clazz);
            generateIsErrorMethod(clazz);
            return clazz;
        }

        @Override
        public String getHash() {
            return getType().getName();
        }

        @Override
        public FunctionGen getGenerator() {
            return FunctionGen.this;
        }

        @Override
        public void setBuildPromise(Future<?> buildPromise) {
            getType().setTypePromise(buildPromise);
        }

        private void generateIsCacheableMethod(TopClassDecl clazz) {
            MethodDecl isCacheableMethod = MethodDecl.override(FunctionBase.class, "isCacheable");
            isCacheableMethod.add(new Return(CG.literal(isCacheable)));
            clazz.add(isCacheableMethod);
        }

        private void generateIsErrorMethod(TopClassDecl clazz) {
            MethodDecl isError = MethodDecl.override(FunctionBase.class, "isError");
            // Decided at build time: true only when the unwrapped body is a ThrowFunc, as
            // substituted by compile for a failed body.
            boolean result = expr.getUnwrappedVersion() instanceof ThrowFunc;
            isError.add(new Return(CG.literal(result)));
            clazz.add(isError);
        }

        /**
         * The generated apply receives an argument object, a result object and an argument count.
         * It casts the first two to the argument data class and the one-field result data class.
         * It binds the handles so that field references in the body resolve to those objects,
         * evaluates the coerced body, stores the value in result field 0 and returns the result
         * object.
         */
        private void generateApplyMethod(TopClassDecl clazz) {
            MethodDecl apply = MethodDecl.override(FunctionBase.class, "apply");
            GenerationContext ctxt = new GenerationContext(apply, clazz);
            DataClassGen argDC = DataClassCache.createSharedDataClass(in);
            DataClassGen envDC = DataClassCache.createSharedDataClass(environment);
            DataClassGen resultDC = DataClassCache.createSharedDataClass(new CType[] { returnType });
            // make fields for the arguments and the environment
            VarDecl castArgs = argDC.cast(ctxt, apply.getArg(0).ref());
            VarDecl castResult = resultDC.cast(ctxt, apply.getArg(1).ref());
            ctxt.defineFields(argHandle, argDC, castArgs);
            // Environment fields are read through getEnvironment on the generated instance, not
            // from an apply argument.
            ctxt.defineFields(envHandle, envDC, envDC.cast(ctxt, new This().call("getEnvironment")));
            // The metadata argc field comes from apply's third argument.
            ctxt.defineField(metadataHandle, "argc", CType.INT.fromExternalExpression(ctxt, apply.getArg(2).ref()));
            VarDecl nextCallArgs = null;
            if (tailcalls) {
                // wrap the entire body of the apply() function with the following while loop structure:
                //
                // boolean doTailcall = true;
                // T nextCallArgs = Util.clone(T);
                // while(doTailcall) {
                //     doTailcall = false;
                //     <body>
                //     Data temp = nextCallArgs; nextCallArgs = arg1; arg1 = temp;
                // }
                VarDecl doTailcall = new VarDecl(Boolean.TYPE, CG.unique("doTailcall"), CG.literal(true));
                ctxt.add(doTailcall);
                // The clone gives nextCallArgs its own object distinct from castArgs. The swap at
                // the end of each pass depends on having two separate objects.
                nextCallArgs = argDC.varDecl(CG.unique("nextCallArgs"), new Cast(argDC.getType(), new StaticMethodCall(Util.class, "clone", castArgs)));
                ctxt.add(nextCallArgs);
                ctxt = ctxt.startWhile(doTailcall.ref());
                ctxt.add(doTailcall.assign(CG.literal(false)));
                // These properties expose the loop flag, the spare argument object and the result
                // object to the code generated for the body while it is inside the loop.
                ctxt.setProperty(DO_TAILCALL_KEY, doTailcall);
                ctxt.setProperty(INPUT_DC_KEY, nextCallArgs);
                ctxt.setProperty(OUTPUT_DC_KEY, castResult);
            }

            if (name != null) {
                // The recursion field's component is This, so a self-call through the function's
                // name invokes this same generated instance.
                ctxt.defineField(recursionHandle, name, new CValue(Location.NOWHERE, new CFunctionType(in, returnType)) {
                    @Override
                    public Expr componentRef(int i) {
                        return new This();
                    }

                    @Override
                    protected String getStringRepImpl() {
                        return name;
                    }
                });
            }

            // now add the value of the body
            CValue result = Coercer.coerce(expr, returnType).calculate(ctxt);

            // assign it to the return data class
            resultDC.assignValue(ctxt, 0, castResult, result);
            // After each pass the argument objects trade places. The values written for the next
            // call become the current arguments, and the old object becomes the spare. Without the
            // swap, a repeated pass would read the previous arguments again.
            if (tailcalls) {
                VarDecl swapArgs = argDC.varDecl(CG.unique("swapArgs"), castArgs);
                ctxt.add(swapArgs);
                ctxt.add(castArgs.assign(nextCallArgs));
                ctxt.add(nextCallArgs.assign(swapArgs));
                ctxt = ctxt.endWhile();
            }
            // return it to the framework
            ctxt.add(new Return(castResult));
            clazz.add(apply);
        }

        private void generateGetEnvironmentSchemaMethod(TopClassDecl clazz) {
            MethodDecl getEnvironmentSchema = MethodDecl.override(FunctionBase.class, "getEnvironmentSchema");
            // Returns the environment schema as a literal, which is the empty schema when compile
            // had no environment.
            getEnvironmentSchema.add(new Return(CG.literal(environment)));
            clazz.add(getEnvironmentSchema);
        }

        private void generateBodyTextMethod(TopClassDecl clazz) {
            MethodDecl bodyText = MethodDecl.override(FunctionBase.class, "getBodyText");
            // The text is that of the tail-call-marked body, after unwrapping.
            bodyText.add(new Return(CG.literal(expr.getUnwrappedVersion().getStringRep())));
            clazz.add(bodyText);
        }

        private void generateStringRepMethod(TopClassDecl clazz) {
            MethodDecl stringRep = MethodDecl.override(FunctionBase.class, "getStringRep");
            // The string has the form "function", then the name and a space if one is set, then
            // the input schema, "->", the return type and the body in braces.
            stringRep.add(new Return(CG.literal("function " + (Util.isEmpty(name) ? "" : name + " ")
                    + in.toHumanString() + "-> " + returnType + " { " + expr.getUnwrappedVersion().getStringRep() + " }")));
            clazz.add(stringRep);
        }
    }
}
