/*
 * Builds a Java operator whose runtime side is a caretaker nested in the module, with calls
 * crossing it in both directions. Tuples go in through the input methods, which call
 * processDataClass and turn StreamBaseException into EvalException. They come back out through
 * sendOutputImplOther, which picks the port's targets by number and turns EvalException into
 * StreamBaseException. The caretaker's constructor passes fixed typechecked settings to
 * OperatorCaretakerImpl, and its overrides report the parameter schemas, storage method and output
 * schemas. The module's operators-level init block then builds and registers the caretaker, in a
 * fixed order.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.OperatorCaretakerImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Generates a Java operator: an inner class of the module extending {@link OperatorCaretakerImpl}
 * that instantiates the operator's class, a field of the module holding it (made and registered
 * with the module at the operators level, after the operator's string parameters are set), input
 * methods that hand each tuple to the caretaker, and the caretaker's output method, which calls
 * the targets of the output port.
 */
public class JavaGenerator extends OpGenerator {

    @Override
    protected void generateForwards() {
        // The typecheck info for this operator is a JavaTypecheckInfo, and every setting baked
        // into the generated code comes from it.
        JavaTypecheckInfo ti = (JavaTypecheckInfo) getTypecheckInfo();
        Type moduleType = getClassDecl().getType();

        // The caretaker is a public inner class of the module, so its code reaches the module
        // through the qualified this.
        InnerClassDecl caretaker = new InnerClassDecl(getClassDecl(), createName("Caretaker"), Modifier.PUBLIC,
                                                      OperatorCaretakerImpl.class);
        getClassDecl().add(caretaker);

        // Constructor: the module, the operator path, the output stream names, the class and
        // the cluster settings.
        CtorMethodDecl ctor = new CtorMethodDecl(caretaker, Modifier.PUBLIC);
        ctor.addThrows(StreamBaseException.class);
        // One name per output port, in port order, taken from the stream each output is connected
        // to.
        Expr[] outputNames = new Expr[getOutputCount()];
        for (int i = 0; i < outputNames.length; i++) {
            outputNames[i] = CG.literal(getOperator().getOutput(i).getStream().getName());
        }
        String[] partitions = ti.getClusterAwareActivePartitions();
        // When there are no active partitions, the code passes an empty String[] rather than null.
        Expr[] partitionExprs = new Expr[partitions == null ? 0 : partitions.length];
        for (int i = 0; i < partitionExprs.length; i++) {
            partitionExprs[i] = CG.literal(partitions[i]);
        }
        // startWithApp defaults to true when it is not set, and a null value inside it is also
        // taken as true when the literal is built.
        Boolean startWithApp = ti.getStartWithApp() == null ? Boolean.TRUE : ti.getStartWithApp().getValue();
        // The arguments must follow the order of the superclass constructor: the module, the
        // operator's child path under the module's path, the output names, the class name, the
        // start flag, the cluster type, the quorum-lost setting, the availability zone (null when
        // unset), the active nodes, the partitions and the platform's native byte order.
        ctor.add(new CallConstructor.CallSuper(
                new This(moduleType),
                new MethodCall(new This(moduleType), "getPath").call("child", CG.literal(getOperatorName())),
                new NewArray(String[].class, outputNames),
                CG.literal(ti.getClazz()),
                CG.literal(startWithApp == null || startWithApp.booleanValue()),
                new EnumRef(ti.getClusterAwareType()),
                CG.literal(ti.getClusterAwareQuorumLost()),
                ti.getClusterAwareActiveAvailabilityZone() == null ? CG.Null
                        : CG.literal(ti.getClusterAwareActiveAvailabilityZone()),
                CG.literal(ti.getClusterAwareActiveNodes()),
                new NewArray(String[].class, partitionExprs),
                new StaticMethodCall(ByteOrder.class, "nativeOrder")));
        caretaker.add(ctor);

        // The schemas the operator was typechecked with.
        MethodDecl paramSchemas = MethodDecl.override(OperatorCaretakerImpl.class, "getParamSchemas");
        // Without schema parameters, the list returned is empty.
        Expr[] schemas = new Expr[ti.getSchemaParameters() == null ? 0 : ti.getSchemaParameters().size()];
        for (int i = 0; i < schemas.length; i++) {
            schemas[i] = CG.literal(ti.getSchemaParameters().get(i));
        }
        paramSchemas.add(new Return(new StaticMethodCall(Arrays.class, "asList", new NewArray(Schema[].class, schemas))));
        caretaker.add(paramSchemas);

        // Where the operator keeps its data, as typechecked (OperatorCaretaker asks every caretaker).
        MethodDecl storage = MethodDecl.override(OperatorCaretakerImpl.class, "getDataStorageMethod");
        storage.add(new Return(CG.literal(ti.getDataStorageMethod())));
        caretaker.add(storage);

        MethodDecl outputSchema = MethodDecl.override(OperatorCaretakerImpl.class, "getGeneratedOutputSchema");
        Expr[] outSchemas = new Expr[getOutputCount()];
        for (int i = 0; i < outSchemas.length; i++) {
            outSchemas[i] = CG.literal(getOutputSchema(i));
        }
        // The argument is a port index into an array of the output schemas in port order. An index
        // beyond the output count raises ArrayIndexOutOfBoundsException at runtime.
        outputSchema.add(new Return(new NewArray(Schema[].class, outSchemas).arrayElement(outputSchema.getArg(0))));
        caretaker.add(outputSchema);

        MethodDecl emitError = MethodDecl.override(OperatorCaretakerImpl.class, "emitError", boolean.class,
                                                   com.melnodor.sb.runtime.exceptions.AdapterException.class);
        // The second argument, the exception, is passed to Msg.error.
        emitError.add(new StaticMethodCall(Msg.class, "error", emitError.getArg(1)));
        caretaker.add(emitError);

        // Every init level of InitLevels gets an override, but only the operators level calls
        // init; the rest are empty.
        for (InitLevels.Blocks level : InitLevels.Blocks.values()) {
            MethodDecl m = MethodDecl.override(InitLevels.class, level.getInitMethod());
            if (level == InitLevels.Blocks.OPERATORS) {
                m.add(new MethodCall(new This(), "init"));
            }
            caretaker.add(m);
        }

        // Output: the caretaker hands each tuple on to the output port's targets.
        MethodDecl send = MethodDecl.override(OperatorCaretakerImpl.class, "sendOutputImplOther");
        caretaker.add(send);
        GenerationContext sendCtxt = newGenerationContext(send, caretaker);
        sendCtxt.setModule(new This(moduleType));
        // One if per output port tests the port index in the second argument. A port index with no
        // branch sends nothing.
        for (int port = 0; port < getOutputCount(); port++) {
            If ifPort = new If();
            sendCtxt.add(ifPort);
            Block b = ifPort.addCondition(Op.EQ(send.getArg(1), CG.literal(port)));
            GenerationContext portCtxt = sendCtxt.push(b);
            DataClassGen dcg = DataClassCache.createSharedDataClass(getOutputSchema(port));
            Try tryBlock = new Try();
            portCtxt.add(tryBlock);
            GenerationContext tryCtxt = portCtxt.push(tryBlock.getBlock());
            // The tuple argument is cast to the port's shared data class and handed to that port's
            // targets.
            callOutputs(tryCtxt, port, dcg.asMethodArgument(send.getArg(2).cast(dcg.getType())));
            VarDecl e = new VarDecl(EvalException.class, "e");
            // EvalException from the targets is rethrown wrapped in StreamBaseException, the
            // reverse of the wrapping in the input methods.
            tryBlock.addCatch(e).add(new Throw(new New(StreamBaseException.class, e)));
        }

        // The caretaker lives in a field of the module; it is made, given its parameters and
        // registered at the operators level.
        FieldDecl field = new FieldDecl(caretaker.getType(), createName("caretaker"), Modifier.PUBLIC);
        getClassDecl().add(field);
        GenerationContext init = newGenerationContext(getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS));
        // Only parameters whose values are strings are passed on; other kinds of parameters are
        // left out.
        Map<String, String> stringParams = new HashMap<>();
        if (ti.getParams() != null) {
            for (Map.Entry<String, JavaTypecheckInfo.PropertyValue> p : ti.getParams().entrySet()) {
                if (p.getValue().isString()) {
                    stringParams.put(p.getKey(), p.getValue().getStringValue());
                }
            }
        }
        // A fresh map is made in the generated init code and filled with one put per string
        // parameter, and a null value becomes a null literal.
        VarDecl params = new VarDecl(HashMap.class, createName("params"), new New(HashMap.class));
        init.add(params);
        for (Map.Entry<String, String> p : stringParams.entrySet()) {
            init.add(params.call("put", CG.literal(p.getKey()), p.getValue() == null ? CG.Null : CG.literal(p.getValue())));
        }
        // The module gets the parameters under the operator's name before the caretaker is
        // constructed.
        init.add(new MethodCall(new This(moduleType), "setOperatorParams", CG.literal(getOperatorName()), params));
        // The caretaker is built with the module as its outer instance and stored in the field,
        // which the later init calls and the input methods read.
        init.add(field.assign(new This(moduleType), caretaker.newInstance(new This(moduleType))));
        // The runtime operator is typechecked again on its input schemas, with its parameters
        // (OperatorCaretakerImpl.setParameters sets them through its bean properties).
        for (int port = 0; port < getInputCount(); port++) {
            // Input schemas are added in port order before setParameters is called.
            init.add(field.ref(new This(moduleType)).call("addInputSchema", CG.literal(getInputSchema(port))));
        }
        // No located item and no schema provider are passed; the nulls are cast to their parameter
        // types.
        init.add(field.ref(new This(moduleType)).call("setParameters", CG.Null.cast(LocatedItem.class), params,
                CG.Null.cast(SchemaUtil.SchemaProvider.class)));
        // Registration comes last, after the caretaker has its schemas and parameters.
        init.add(new MethodCall(new This(moduleType), "registerOperator", CG.literal(getOperatorName()),
                                field.ref(new This(moduleType))));

        // Input: each tuple goes to the caretaker.
        for (int port = 0; port < getInputCount(); port++) {
            GenerationContext in = newGenerationContext(INPUT(port));
            Try tryBlock = new Try();
            in.add(tryBlock);
            // Each input method passes its port number and the tuple's data class instance to
            // processDataClass.
            tryBlock.getBlock().add(field.ref(new This(moduleType)).call("processDataClass", CG.literal(port),
                    getInputArgs(port).getDataClassInstance(in)));
            VarDecl e = new VarDecl(StreamBaseException.class, "e");
            // StreamBaseException from the caretaker is rethrown wrapped in EvalException.
            tryBlock.addCatch(e).add(new Throw(new New(EvalException.class, e)));
        }
    }
}
