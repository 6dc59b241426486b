/*
 * Generates, during application code generation, a "debug frame" method for each stream that wraps
 * the real stream output and downstream consumer code with calls into the event flow debugger.
 * callEachTarget is the entry point: it creates the frame once per stream method, caches it as a
 * property on the class, and emits a call to it. Each frame declares debug locals and builds a
 * tuple from the stream values. It then calls interceptor hooks before the output and before each
 * target consumer. Operator and module hooks are declared lazily as static methods on a separate
 * generated class, and the interceptorMethods set ensures each name is declared only once. Two
 * static helpers evaluate expression strings against a tuple, in a module's context when one is
 * given.
 */
package com.melnodor.sb.appgen.eventflowdebug;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.IStreamConsumer;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassTupleGen;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CUtil;
import com.google.common.base.Throwables;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.NoopAppItemVisitor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OutputPort;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.eventflowdebug.TablesDebugProxy;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Generates class for intercepting calls in the generated application.
 */
public class EventFlowDebugGenerator extends IEventFlowDebugGeneratorConstants {
    /**
     * Suffix marker in operator intercept names, giving for example "intercept" +
     * makeJavaSafe(target) + "Port2" for port 2.
     */
    static final String PORT_LITERAL = "Port";
    /**
     * Sentinel port used by output frames: it suppresses the operator-specific intercept and is
     * encoded as "-1" in the target variable.
     */
    static final int NO_PORT = -1;

    /**
     * Four String locals declared in every generated debug method; a fresh instance is made per
     * method so each body declares its own locals.
     */
    private static class DebugVars {
        private final VarDecl sourceTypeNameAndPort = new VarDecl(String.class, SOURCE_TYPE_NAME_AND_PORT);
        private final VarDecl targetNameAndPort = new VarDecl(String.class, TARGET_NAME_AND_PORT);
        private final VarDecl modulePath = new VarDecl(String.class, MODULE_PATH);
        private final VarDecl javaOpClass = new VarDecl(String.class, JAVA_OPERATOR_CLASS);
    }

    /**
     * Generated top-level class holding the static init method and every intercept method; it is
     * registered as an associated compilable of the enclosing top class so it is emitted alongside
     * it.
     */
    private final TopClassDecl interceptorClassDecl;
    /**
     * Names of intercept methods already declared on interceptorClassDecl, so repeated targets
     * reuse one declaration instead of adding duplicates.
     */
    private final Set<String> interceptorMethods = new HashSet<>();

    // A new FieldRef is created for each use, so the same object is never reused for that field reference.
      private final Supplier<Expr> shouldCallModuleIntercept = () -> {
          return new FieldRef(MODULE_INSTANCE_BREAKPOINT_FLAG);
      };

    /**
     * Creates the interceptor class named fname with the enclosing top class's main class
     * declaration as its last constructor argument, and adds a public static void init method that
     * is given no statements here.
     */
    public EventFlowDebugGenerator(GenerationContext genCtxt, String fname) {
        interceptorClassDecl = new TopClassDecl(Type.forName(fname),
                                                Modifier.PUBLIC,
                                                null,
                                                genCtxt.getEnclosingClass().getTopClassDecl()
                                                                           .getMainClassDecl());
        genCtxt.getEnclosingClass().getTopClassDecl().addAssociatedCompilable(interceptorClassDecl);

        MethodDecl interceptMethod = new MethodDecl(DEBUG_INTERCEPTOR_INIT_METHOD_NAME,
                                                    Modifier.PUBLIC | Modifier.STATIC,
                                                    void.class, false);
        interceptorClassDecl.add(interceptMethod);
    }

    /**
     * Looks up the frame by the real stream method's name, so every emission for the same stream
     * in this class shares one frame. The frame is built on first use, then a call is emitted
     * passing values and callStreamOutputExpr for the frame's extra boolean parameter.
     */
    public final void callEachTarget(ClassDecl clazz, StreamGen streamGen, GenerationContext genCtxt,
            CMethodArguments values, Expr callStreamOutputExpr) {
        // The cast relies on any property stored under this name being a CMethodDecl; the key is
        // the unprefixed real method name.
        CMethodDecl debugMethod = (CMethodDecl) clazz.getProperty(streamGen.getMethodDecl().getName());
        if (null == debugMethod) {
            debugMethod = createDebugMethod(genCtxt, clazz, streamGen, values);
            clazz.setProperty(streamGen.getMethodDecl().getName(), debugMethod);
        }
        genCtxt.add(debugMethod.callPassThrough(genCtxt, new This(clazz.getType()), values, callStreamOutputExpr));
    }

    // Creates a method which takes the input to the stream and wraps the
    // real stream call, so that each stream call gets its own debug frame.
    private CMethodDecl createDebugMethod(GenerationContext genCtxt, ClassDecl clazz,
            StreamGen streamGen, CMethodArguments inputArgs) {

        Stream stream = streamGen.getStream();
        CMethodDecl realMethod = streamGen.getMethodDecl();
        String debugMethodName = DEBUG_METHOD_PREFIX + realMethod.getName();
        // Same return type as the real method, one extra boolean parameter plus the C types of the
        // input values; throws are copied so the body can call the real output and consumer code.
        CMethodDecl debugMethod = MethodFactory.newDecl(realMethod.getReturnType(), debugMethodName, 0,
                new Type[] { Type.BOOLEAN }, CUtil.toCTypes(inputArgs.getCValues()), clazz, false);
        debugMethod.addThrows(realMethod.getThrows());

        clazz.add(debugMethod);

        // Expression for the extra boolean parameter, used below as the condition that decides
        // whether the real stream output is called.
        Expr callStreamOutputExpr = debugMethod.getSimpleDecl(0);
        // Downstream calls receive the frame's own parameters rather than the caller's
        // expressions, since the body runs inside the new method.
        CMethodArguments downStreamMethodArgs = MethodFactory.toMethodArgs(debugMethod.getInputArgs().getCValues());

        GenerationContext debugCtxt = debugMethod.getBody();
        // Locals are declared before any assignment so later generated statements can assign them
        // in any order.
        DebugVars vars = addDebugVariables(debugCtxt);

        Schema schema = streamGen.getSchema();
        VarDecl schemaExpr = new VarDecl(Schema.class, EVENT_FLOW_DEBUG_SCHEMA_VARIABLE, CG.literal(schema));
        schemaExpr.addTo(debugCtxt);

        // The tuple is built from the schema and this module's capture manager, then assign copies
        // the frame's input values into it; the interceptors receive this tuple.
        DataClassTupleGen dcg = DataClassTupleGen.createTuple(schema);
        VarDecl tupleExpr = new VarDecl(dcg.getType(), EVENT_FLOW_DEBUG_TUPLE_VARIABLE,
                        dcg.New(genCtxt.getRuntimeEnv(), CG.literal(schema), new This().call("getCaptureManager")));
        debugCtxt.add(tupleExpr);
        dcg.assign(debugCtxt, debugMethod, tupleExpr, true);

        VarDecl tablesProxy = new VarDecl(TablesDebugProxy.class, EVENT_FLOW_TABLES_PROXY_VARIABLE_NAME,
                  new New(TablesDebugProxy.class, new Expr[] { new This(clazz.getType()) }));
        debugCtxt.add(tablesProxy);

        // Source variables are assigned once per frame, because they are the same for the output
        // and for every target below.
        assignDebugSourceVariables(debugCtxt, stream, vars);

        Expr module = new This(clazz.getType());
        // Only when the boolean argument is true do the output frame, its interceptors and the
        // real output method run. The dynamic variable setter and the target consumers after endIf
        // run either way.
        debugCtxt = debugCtxt.startIf(callStreamOutputExpr);
        if (stream.isExplicitOutputStream()) {
            MethodDecl outputStreamFrame = makeOutputStreamFrame(debugCtxt, clazz, module, stream);
            // Explicit output streams are intercepted with the stream name as target and port 0.
            addDebugInterceptorCalls(stream, stream.getName(), 0, debugCtxt, vars, tupleExpr);
            debugCtxt.add(outputStreamFrame.call(module, tupleExpr, schemaExpr));
        }
        debugCtxt.add(streamGen.getOutputMethodDecl().callPassThrough(debugCtxt, module, downStreamMethodArgs));
        debugCtxt = debugCtxt.endIf();

        // Pass the stream values on to the dynamic variable setter if the stream has dynamic variable consumers
        if (stream.hasDynamicVariableConsumers()) {
            debugCtxt.add(streamGen.getDynamicVariableSetterMethod().callPassThrough(
                    debugCtxt, module, downStreamMethodArgs));
        }

        // For each target, the Java class variable is set, the interceptors run, and then the
        // consumer's code is inlined. Setting the variables before intercepting lets the debugger
        // see the current target rather than the previous one.
        for (InputPort port : stream.getTargets()) {
            Box box = port.getBox();
            // Assumes every target box's generator implements IStreamConsumer; another generator
            // type fails this cast during generation.
            IStreamConsumer consumer = (IStreamConsumer) AppGenUtil.getGen(box);

            String javaClassName = null;
            if (box instanceof Operator) {
                TypecheckInfo info = ((Operator) box).getTypecheckInfo();
                if (info instanceof JavaTypecheckInfo) {
                    javaClassName = ((JavaTypecheckInfo) info).getClazz().getName();
                }
            }
            // Assigned on every iteration, null unless the box is an Operator with Java typecheck
            // info, so a non-Java target never shows the previous target's class.
            debugCtxt.add(vars.javaOpClass.assign(CG.literal(javaClassName)));
            addDebugInterceptorCalls(stream, getBoxName(box), port.getIndex(), debugCtxt, vars, tupleExpr);
            consumer.consumeStream(port, debugCtxt, module, downStreamMethodArgs);
        }

        return debugMethod;
    }

    /**
     * Declares the four debug locals without initializers in the body of ctxt and returns them for
     * assignment.
     */
    private DebugVars addDebugVariables(GenerationContext ctxt) {
        DebugVars vars = new DebugVars();
        ctxt.add(vars.sourceTypeNameAndPort);
        ctxt.add(vars.targetNameAndPort);
        ctxt.add(vars.modulePath);
        ctxt.add(vars.javaOpClass);
        return vars;
    }

    /**
     * Encodes the stream's source as type, name and port joined by newlines. A stream with no
     * source port is encoded as "stream", its own name and port 0. The module path is assigned in
     * every case.
     */
    private void assignDebugSourceVariables(GenerationContext ctxt, final Stream source, DebugVars vars) {
        final OutputPort port = source.getSource();
        if (port != null) {
            Box box = port.getBox();

            box.visit(new NoopAppItemVisitor<RuntimeException, Object>() {
                @Override
                public void visitDefault(Item item, Object visitContext) {
                    // Source boxes that are neither operators nor module references stop
                    // generation with an unchecked exception.
                    throw new RuntimeException("Box was expected to be an operator or Module reference");
                }

                @Override
                public void visitOperator(Operator op, Object visitContext) {
                    // The operator's type is the first encoded part, for example an operator type
                    // T named F on output port 1 gives "T\nF\n1".
                    String typeNameAndPort =
                            encodeSourceTypeNameAndPort(op.getType(), getBoxName(port.getBox()), port.getIndex());
                    ctxt.add(vars.sourceTypeNameAndPort.assign(CG.literal(typeNameAndPort)));
                }

                @Override
                public void visitModuleReference(ModuleReference item, Object visitContext) {
                    String typeNameAndPort =
                            encodeSourceTypeNameAndPort("moduleRef", getBoxName(port.getBox()), port.getIndex());
                    ctxt.add(vars.sourceTypeNameAndPort.assign(CG.literal(typeNameAndPort)));
                }
            }, null);

        } else {

            String typeNameAndPort = encodeSourceTypeNameAndPort("stream", source.getName(), 0);
            ctxt.add(vars.sourceTypeNameAndPort.assign(CG.literal(typeNameAndPort)));
        }

        ctxt.add(vars.modulePath.assign(CG.literal(getModulePath(source))));
    }

    /**
     * For example name "F" and index 2 give "F\n2"; a null name with NO_PORT gives "\n-1".
     */
    private void assignDebugTargetVariables(GenerationContext ctxt, String name, int index, DebugVars vars) {
        String nameAndPort = encodeTargetNameAndPort(name, index);
        ctxt.add(vars.targetNameAndPort.assign(CG.literal(nameAndPort)));
    }

    /**
     * Uses the original item's name when one is present, otherwise the box's own name.
     */
    private static String getBoxName(Box box) {
        return box.getOriginalItem() == null
                ? box.getName() : box.getOriginalItem().getName();
    }

    /**
     * Builds a separate public void method taking the tuple and schema, named
     * "debugFrame__OutputFrame_" plus the mangled stream name. It declares its own proxy and debug
     * locals, reassigns the source variables, and passes a null target with NO_PORT, so only the
     * module intercept and the global intercept are generated. The method is returned so the
     * caller emits the call.
     */
    private MethodDecl makeOutputStreamFrame(GenerationContext callerCtxt, ClassDecl clazz, Expr module, Stream stream) {
        String name = DEBUG_METHOD_PREFIX + "_OutputFrame_" + AppGenUtil.mangle(stream.getName());
        VarDecl tupleExpr = new VarDecl(Tuple.class, EVENT_FLOW_DEBUG_TUPLE_VARIABLE);
        VarDecl schemaExpr = new VarDecl(Schema.class, EVENT_FLOW_DEBUG_SCHEMA_VARIABLE);
        MethodDecl method = new MethodDecl(name, Modifier.PUBLIC, void.class, false,
                new VarDecl[] { tupleExpr, schemaExpr });
        clazz.add(method);

        GenerationContext methodCtxt = callerCtxt.push(method);

        VarDecl tablesProxy = new VarDecl(TablesDebugProxy.class, EVENT_FLOW_TABLES_PROXY_VARIABLE_NAME,
                  new New(TablesDebugProxy.class, new Expr[] { module }));
        methodCtxt.add(tablesProxy);

        DebugVars vars = addDebugVariables(methodCtxt);
        assignDebugSourceVariables(methodCtxt, stream, vars);

        addDebugInterceptorCalls(stream, null, NO_PORT, methodCtxt, vars, tupleExpr);

        return method;
    }

    /**
     * Drops the last component of the stream's fully qualified path and keeps the rest.
     */
    private static String getModulePath(Stream stream) {
        return stream.getFullyQualifiedPath().getAllButLastComponent().toString();
    }

    /**
     * Generated order: assign the target variable, call the operator intercept when a port is
     * given, call the module intercept when the module flag field is set, then always call
     * EventFlowInterceptor.intercept. Every call passes the tuple for both parameters.
     */
    private void addDebugInterceptorCalls(final Stream stream, String targetName, final int targetPort,
                                          GenerationContext genCtxt, DebugVars vars, VarDecl tupleExpr) {
        assignDebugTargetVariables(genCtxt, targetName, targetPort, vars);

        String canonicalModuleName = stream.getOwnerApp().getFullyQualifiedTypeName();
        if (targetPort != NO_PORT) {
            // For SSQL files the operator name is left out of the interceptor method name.
            if (stream.getOwnerApp().getFilename().endsWith(".ssql")) {
                targetName = "";
            }
            String interceptorMethodName = computeOperatorInterceptMethodName(
                                              canonicalModuleName, targetName, targetPort);
            callInterceptMethod(genCtxt, interceptorMethodName, tupleExpr);
        }

        // Reads a field named shouldCallModuleIntercept on the generated class, so the
        // module-level hook can be switched on and off at run time without regenerating code.
        genCtxt = genCtxt.startIf(shouldCallModuleIntercept.get());
            String interceptorMethodName = computeModuleInterceptMethodName(canonicalModuleName);
            callInterceptMethod(genCtxt, interceptorMethodName, tupleExpr);
        genCtxt = genCtxt.endIf();

        // Unconditional final hook, reached on every intercepted path regardless of the module
        // flag.
        genCtxt.add(new StaticMethodCall(Type.forName(EVENT_FLOW_INTERCEPTOR), "intercept", tupleExpr, tupleExpr));
    }

    /**
     * Adds a call to an interceptMethodName to the provided generation context; and will
     * create the intercept method if needed
     */
    private void callInterceptMethod(GenerationContext genCtxt, String interceptorMethodName, Expr tupleExpr) {
        if (!interceptorMethods.contains(interceptorMethodName)) {
            MethodDecl method = new MethodDecl(interceptorMethodName,
                    Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, void.class, false,
                    new VarDecl[] { new VarDecl(Tuple.class, "t"), new VarDecl(Tuple.class, "tuple") });
            interceptorClassDecl.add(method);
            // Under the internal test property each new intercept method throws a
            // NullPointerException; otherwise its body stays empty.
            if (InternalProperties.Test.THROW_EXCEPTIONS_FROM_INTERCEPTORS) {
                Throw throwStmt = new Throw(NullPointerException.class, "Testing only");
                method.add(throwStmt);
            }
            interceptorMethods.add(interceptorMethodName);
        }
        genCtxt.add(new StaticMethodCall(interceptorClassDecl.getType(), interceptorMethodName, tupleExpr, tupleExpr));
    }

    /**
     * Creates the operator intercept method name such that we can be sure that if it gets
     * added to an EventFlowInterceptor, that this will be the name it will be give.
     */
    public final static String computeOperatorInterceptMethodName(
            String canonicalModuleName, String targetName, int targetPort) {
        // The canonical module name does not affect the result. Target "F" with port 2 gives
        // "intercept" + makeJavaSafe("F") + "Port2", an empty SSQL target gives "interceptPort2",
        // and NO_PORT drops the port suffix.
        return DEBUG_INTERCEPTOR_METHOD_NAME
                + Util.makeJavaSafe(targetName)
                + (targetPort == NO_PORT ? "" : PORT_LITERAL + Integer.toString(targetPort));
    }

    /**
     * Creates the Module intercept method name such that we can be sure that if it gets
     * added to an EventFlowInterceptor, that this will be the name it will be give.
     */
    public final static String computeModuleInterceptMethodName(String canonicalModuleName) {
        // The module name is made Java-safe first and then only its last Path component is
        // appended to "intercept".
        return DEBUG_INTERCEPTOR_METHOD_NAME + new Path(Util.makeJavaSafe(canonicalModuleName)).getLastComponent();
    }

    /**
     * With a module, evaluation is delegated to it. Without one, a warning is logged and the
     * expression is evaluated against the static builtin environment with the tuple injected as
     * "input". A throwable result is rethrown through Guava's propagate, a null result gives
     * false, and any other non-Boolean raises EvalException.
     */
    public static boolean evalDynamicBooleanExpr(String expr, Tuple t, com.melnodor.sb.runtime.Module mod) throws Exception {
        if (mod != null) {
            return mod.evaluateBoolExprInContext(expr, t);
        } else {
            Msg.warn("Reference to running module is not available. Conditional expressions will NOT be evaluated in " +
                    "the module's context, which means dynamic variables and constants will not be useable in the " +
                    "expressions.");
            ExprContext ctxt = new ExprContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
            EvalUtil.injectVariables(ctxt, "input", t);
            // A one-element array is evaluated and only its single result is read.
            Evaluator.Result result = Evaluator.evaluate(
                    new String[] { expr },
                    ctxt)[0];
            if (result.isThrowable()) {
                Throwables.propagate(result.getThrowable());
            }
            if (result.getValue() instanceof Boolean) {
                return ((Boolean)result.getValue()).booleanValue();
            } else if (result.getValue() == null) {
                return false;
            } else {
                throw new EvalException(
                        MessageFormat.format("Could not convert the result of the " +
                                "expression {0} to a boolean", expr));
            }
        }
    }

    /**
     * Same fallback as evalDynamicBooleanExpr but returns the raw value, which may be null,
     * without converting it.
     */
    public static Object evalDynamicExpr(String expr, Tuple t, com.melnodor.sb.runtime.Module mod) throws Exception {
        if (mod != null) {
            return mod.evaluateExprInContext(expr, t);
        } else {
            Msg.warn(
                "Reference to running module is not available. Epressions will NOT be evaluated in " +
                "the module's context, which means dynamic variables, " +
                "constants and named-schemas will not be useable in the " +
                "expressions.");
            ExprContext ctxt = new ExprContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
            EvalUtil.injectVariables(ctxt, "input", t);
            Evaluator.Result result = Evaluator.evaluate(
                    new String[] { expr },
                    ctxt)[0];
            if (result.isThrowable()) {
                Throwables.propagate(result.getThrowable());
            }

            return result.getValue();
        }
    }
}
