/*
 * Describes the compile-time type of a function value: an argument schema plus a return type, with
 * the function object held in one component at index EXECUTABLE_IND. Code generation moves that
 * object between three forms: the generated component, an external Function, and a
 * length-prefixed, word-padded JSON encoding in buffers. An external Function is either wrapped as
 * a CompiledFunctionImpl or unwrapped from one, and any other implementation is compiled at run
 * time. Coercion between function types wraps the value in a coerce call with field transformers
 * for arguments and result, while builtins are bound into a new function instance.
 * rateCoercionFrom and scoreTypeForFunctionCall rank candidate types for a call by OR-ing
 * per-field scores.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.appgen.CaptureManagerGen;
import com.melnodor.sb.codegen.activevoice.CompiledFunctionImpl;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CBuiltinFunction;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.FunctionUtil;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * this is the class which represents all streambase functions.
 * Can only be created from an output type and an input schema type.
 */
public class CFunctionType extends CFixedRepType {
    /**
     * Argument schema, with one field per parameter in call order; it is used for equality,
     * coercion ranking and the argument data class built in toExternalExpression.
     */
    private final Schema input;
    /**
     * Return type; wherever a schema is needed for the result, it becomes the only field of a data
     * class or of a one-field schema named f0.
     */
    private final CType output;

    /**
     * Index of the one component, the function object, that a value of this type has; getClassName
     * asserts that no other index is asked for.
     */
    public static final int EXECUTABLE_IND = 0;

    public CFunctionType(Schema input, CType output) {
        // Function is the external Java class, and FunctionBase is the class of the single
        // component.
        super(Function.class, DataType.FUNCTION, new Class[] { FunctionBase.class} );
        this.input = input;
        this.output = output;
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }


    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.FunctionEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getFunctionEvalCache";
    }

    @Override
    public CValue createNullValue() {
        // The null value's component is the null literal, so the null check that nullExprImpl
        // makes on component 0 is true for it.
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int index) {
                return CG.Null;
            }
            @Override
            protected String getStringRepImpl() {
                return "function " + getType().toString() + "{}";
            }
        };
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof CFunctionType) {
            CFunctionType cft = (CFunctionType) other;
            // Two function types are equal when both argument schemas and return types are equal;
            // coerceFrom relies on this to return a value unchanged.
            return input.equals(cft.input) && output.equals(cft.output);
        }
        return false;
    }

    @Override
    public String getClassName(int i) {
        assert i == EXECUTABLE_IND : i;
        return "function";
    }

    @Override
    public void setNull(IStmtContainer block, CLValue value) {
        // Clears the function object; a null component is what nullExprImpl tests for.
        block.add(value.assign(0, CG.Null));
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        // The complete type nests the return type's own complete type, so a function returning a
        // function recurses here.
        return CompleteDataType.forFunction(input, output.createCompleteDataType());
    }

    @Override
    public String toString() {
        return input.toHumanString() + "->" + output.toString();
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block,
            ByteOpGenerator bog, VarDecl foffset, CLValue value) {
        // The layout matches putDataToBufferImpl: a 4-byte length at foffset, then that many bytes
        // of JSON, then padding to a word boundary.
        VarDecl size = new VarDecl(Type.INT, CG.unique("fnsize"), bog.getPrimitive(Type.INT, foffset));
        block.add(size);
        // The JSON starts 4 bytes past the length field, counted from the array's base offset.
        Expr off = Op.ADD(bog.getArrayOffset(), foffset, CG.literal(4));
        VarDecl json = new VarDecl(String.class, null,
                StrGen.fromBytes(bog.getArray(), off, size));
        block.add(json);
        // The text is parsed against this type's complete data type, and the resulting Function is
        // converted by fromJavaObject into the component.
        value.assignFrom(block, fromJavaObject(block,
                FunctionGen.readFromString(CG.literal(createCompleteDataType()), json)));
        // Bytes consumed are the length field plus the JSON, rounded the same way
        // advanceToWordBoundary pads on write; for example, a size of 10 gives 14 before rounding.
        return BitOpsGen.roundToWord(Op.ADD(size, CG.literal(4)));
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block,
            DataOutputGen dataGen, CValue value) {
        // Write out JSON representation.
        VarDecl json = new VarDecl(String.class, null, value.componentRef(0).call("getJSONString"));
        block.add(json);
        // The length is unknown until the bytes are written, so a marker is kept at the length
        // slot and -1 is written there first.
        VarDecl lengthPlaceholder = dataGen.prepareMarker(block);
        block.add(dataGen.writeInt(CG.literal(-1))); // Add placeholder for length.
        VarDecl startBytes = dataGen.prepareMarker(block);
        block.add(dataGen.writeBytes(json.call("getBytes")));
        // endBytes is taken before the padding, so the stored length counts only JSON bytes, which
        // is what getDataFromBufferImpl reads back as size.
        VarDecl endBytes = dataGen.prepareMarker(block);
        block.add(dataGen.advanceToWordBoundary());
        VarDecl endEverything = dataGen.prepareMarker(block);
        // Go back to the placeholder and overwrite it with the real length, then return past the
        // padding. Without the final restore, the writer would be left just after the length field
        // and later writes would overwrite the JSON.
        dataGen.restoreMarker(block, lengthPlaceholder);
        block.add(dataGen.writeInt(Op.SUBSTRACT(endBytes, startBytes)));
        dataGen.restoreMarker(block, endEverything);
    }

    @Override
    protected Expr nullExprImpl(CValue decl) {
        // A value is null exactly when its function object is null.
        return decl.componentRef(0).isNull();
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // The string form is the body text that the function object reports.
        return value.componentRef(0).call("getBodyText");
    }

    @Override
    public CValue zero() {
        throw new RuntimeException("Not yet");
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        // Makes a function from the internal representation.
        VarDecl external = new VarDecl(Function.class);
        genCtxt.add(external);
        // Each startIf, addElse and endIf returns the context that the next statements go into;
        // reusing the old one would put statements in the wrong branch.
        genCtxt = genCtxt.startIf(value.nullExpr());
        genCtxt.add(external.assign(CG.Null));
        genCtxt = genCtxt.addElse();
        // CompiledFunctionImpl receives the capture manager, the function object, the complete
        // type, and fresh data class instances for the arguments and for a one-field record of the
        // return type.
        DataClassGen inputsDC = DataClassCache.createSharedDataClass(input);
        DataClassGen outputDC = DataClassCache.createSharedDataClass(new CType[] { getReturnType() });
        genCtxt.add(external.assign(new New(CompiledFunctionImpl.class,
                genCtxt.getCaptureManager(), value.componentRef(EXECUTABLE_IND),
                CG.literal(createCompleteDataType()),
                inputsDC.New(), outputDC.New())));
        genCtxt = genCtxt.endIf();
        return external;
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        // Functions that are not already compiled are compiled with
        // FunctionGen.OPTIONS_FOR_ENQUEUE.
        return fromExternalExpression(block, expr, new StaticVarRef(FunctionGen.class,
                "OPTIONS_FOR_ENQUEUE"));
    }

    /**
     * Builds the internal value from a Function expression. Null stays null, a
     * CompiledFunctionImpl gives back its FunctionBase without recompiling, and any other Function
     * is compiled at run time.
     */
    private CValue fromExternalExpression(GenerationContext block, Expr expr, Expr options) {
        CVarDecl decl = new CVarDecl(this);

        // The expression is evaluated once into a local, so the tests and the compile call do not
        // repeat it.
        VarDecl inputDecl = new VarDecl(Function.class, null, expr);
        block.add(inputDecl);
        // The value's variables are declared before the branch so every arm can assign them.
        decl.add(block);
        block = block.startIf(inputDecl.isNull());
        decl.setNull(block);
        block = block.addElseIf(new Op.InstanceOf(inputDecl, CompiledFunctionImpl.class));
        block.add(decl.assign(EXECUTABLE_IND,
                new Cast(CompiledFunctionImpl.class, inputDecl).call("getFunctionBase")));
        block = block.addElse();
        // Not already compiled, so need to do an actual compile
        VarDecl exDecl = new VarDecl(ExprException.class);
        block = block.startTry();
        // Compilation uses the generated class's own class loader, the capture manager, the
        // runtime environment and the given options.
        block.add(decl.assign(EXECUTABLE_IND,
                new StaticMethodCall(FunctionUtil.class, "compile",
                        inputDecl, new This().call("getClass").call("getClassLoader"),
                        block.getCaptureManager(), block.getRuntimeEnv(), options)
        ));
        // A compile failure, an ExprException, is rethrown as an EvalException that wraps it.
        block = block.addCatch(exDecl);
        block.add(new Throw(new New(EvalException.class, exDecl)));
        block = block.endTry();
        block = block.endIf();
        return decl;
    }

    @Override
    public Type getExternalExpressionType() {
        return Type.forClass(Function.class);
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext genCtxt, Expr tuple, Expr field,
            CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        // Reads the field as a Function and converts it with fromJavaObject into the component.
        decl.assignFrom(genCtxt, fromJavaObject(genCtxt, tuple.call("getFunction", field)));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field,
            CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        // Converts the component to an external Function first, then stores it with setFunction.
        block.add(tuple.call("setFunction", field, toJavaObject(cValue, block, promoteExceptionsTo)));
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    public Schema getArgumentSchema() {
        return input;
    }

    public CType getReturnType() {
        return output;
    }

    @Override
    public Class<?> getUtilClass() {
        return FunctionUtil.class;
    }

    @Override
    public CValue coerceFrom(final CValue value) {
        // Cases are tried in order: identical type, the untyped NULL, another function type, then
        // a builtin; anything else is rejected with IllegalArgumentException.
        if (value.getType().equals(this)) {
            return value;
        } else if (CValue.NULL.equals(value)) {
            return CValue.nullValue(this);
        } else if (value.getType() instanceof CFunctionType) {
            final CFunctionType fromType = (CFunctionType) value.getType();
            return new CValue(value.getLocation(), this) {
                @Override
                public Expr componentRef(final int ind) {
                    // A transformer is skipped, and null is passed, when the argument schemas have
                    // the same fields or the return types are equal. These checks and the data
                    // class lookups run again on every componentRef call.
                    boolean noInTf  = CFunctionType.this.getArgumentSchema().sameFieldsAs(fromType.getArgumentSchema());
                    boolean noOutTf = CFunctionType.this.getReturnType().equals(fromType.getReturnType());
                    DataClassGen in0 = noInTf ? null : DataClassCache.createSharedDataClass(CFunctionType.this.getArgumentSchema());
                    DataClassGen in1 = noInTf ? null : DataClassCache.createSharedDataClass(fromType.getArgumentSchema());
                    DataClassGen out0 = noOutTf ? null
                            : DataClassCache.createSharedDataClass(new CType[] { CFunctionType.this.getReturnType() });
                    // The source return type's data class is always built, since its schema is
                    // passed to coerce even when no output transformer is needed.
                    DataClassGen out1 = DataClassCache.createSharedDataClass(new CType[] { fromType.getReturnType() });
                    // The generated call wraps the source function object with coerce, passing the
                    // argument transformer, the result transformer, the source result schema and
                    // the source's complete type.
                    return value.componentRef(ind).call("coerce",
                            noInTf  ? CG.Null : in1.createFieldTransformer(in0,
                                    EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET), CapturedSchemas.EMPTY).New(),
                            noOutTf ? CG.Null : out0.createFieldTransformer(out1,
                                    EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET), CapturedSchemas.EMPTY).New(),
                            CG.literal(out1.getSchema()),
                            CG.literal(fromType.createCompleteDataType()));
                }
                @Override
                protected String getStringRepImpl() {
                    return value.getStringRep();
                }
            };
        } else if (value.getType() instanceof CBuiltinType) {
            assert value instanceof CBuiltinFunction.CBuiltinValue : value;
            final CBuiltinType cbt = (CBuiltinType) value.getType();
            // The builtin is bound to this function type once, when the coercion is built. Each
            // componentRef then emits a new instance with the builtin value's runtime environment,
            // an empty data class and null.
            final FunctionGen gen = cbt.bindToFunction(value, this);
            final DataClassGen emptyDCG = DataClassCache.createSharedDataClass(new CType[0]);
            return new CValue(value.getLocation(), this) {
                @Override
                public Expr componentRef(int i) {
                    assert i == 0;
                    return gen.New(((CBuiltinFunction.CBuiltinValue) value).getRuntimeEnv(), emptyDCG.New(), null);
                }

                @Override
                protected String getStringRepImpl() {
                    // Shows the value as source text: the keyword, the argument schema, the return
                    // type, then a body that calls the builtin by its key with the argument field
                    // names. For example, fields a and b give key(a, b).
                    final SQLRep rep = new SQLRep();
                    rep.print("function");
                    rep.printSchema(CFunctionType.this.getArgumentSchema());
                    rep.print(" -> ");
                    rep.print(CFunctionType.this.getReturnType().createCompleteDataType().toHumanString());
                    rep.println("{");
                    rep.print(cbt.getKey());
                    rep.print("(");
                    rep.print(Util.join(", ", CFunctionType.this.getArgumentSchema().getFieldNames()));
                    rep.print(") }");
                    return rep.toString();
                }
            };
        } else {
            throw new IllegalArgumentException(Msg.format("cannot coerce {0} to {1}", value.getType(), this));
        }
    }

    /**
     * Rates coercion from fromType to this.
     */
    private long rateCoercionFrom(CFunctionType fromType) {
        // Scores are combined with bitwise OR, so each one acts as a set of bits; for example, 1 |
        // 4 gives 5. A Long.MAX_VALUE from any part stays Long.MAX_VALUE as long as no other score
        // is negative.
        long score = 0l;
        Schema mySchema = getArgumentSchema();
        Schema fromInputSchema = fromType.getArgumentSchema();
        if (mySchema.getFieldCount() != fromInputSchema.getFieldCount()) {
            // Tuple widening/narrowing not supported.
            return Long.MAX_VALUE;
        }
        for (int i = 0; i < mySchema.getFieldCount(); i++) {
            // Arguments are matched by position, not by name, and each is rated from the source's
            // field to this type's field.
            score = score |
                    rateFunctionArgCoercion(fromInputSchema.getField(i).getCompleteDataType(),
                                            mySchema.getField(i).getCompleteDataType());
        }
        // The return type is rated as a coercion from the source's return type to this one.
        return score | getReturnType().rateCoercion(fromType.getReturnType());
    }

    private long rateFunctionArgCoercion(CompleteDataType from, CompleteDataType to) {
        // A tuple must face a tuple with the same field count, and the two are rated field by
        // field with these same rules. A tuple against anything else, or one of a different size,
        // scores Long.MAX_VALUE.
        if (from.getDataType() == DataType.TUPLE) {
            if (to.getDataType() != DataType.TUPLE) {
                return Long.MAX_VALUE;
            }
            Schema fromSchema = from.getSchema();
            Schema toSchema = to.getSchema();
            if (fromSchema.getFieldCount() != toSchema.getFieldCount()) {
                return Long.MAX_VALUE;
            }
            long score = 0l;
            for (int i = 0; i < fromSchema.getFieldCount(); i++) {
                score = score | rateFunctionArgCoercion(fromSchema.getField(i).getCompleteDataType(),
                                                        toSchema.getField(i).getCompleteDataType());
            }
            return score;
        } else if (from.getDataType() == DataType.LIST) {
            // A list must face a list; only the element types are then rated, recursively.
            if (to.getDataType() != DataType.LIST) {
                return Long.MAX_VALUE;
            }
            // Score should not be affected by the capacity in list arguments.
            return rateFunctionArgCoercion(from.getElementType(), to.getElementType());
        }
        // Types that are neither tuples nor lists fall back to the complete type's own rating.
        return from.rateCoercion(to);
    }

    /** 
     * Scores how well a function of type hasType fits fnType for a function call.
     * 
     * @param fnType type of function as specified in operator prototype (could be CBuiltinType)
     * @param hasType type of function that client has
     */
    public static long scoreTypeForFunctionCall(CType fnType, CFunctionType hasType) {
        // A builtin prototype rates the client's function type itself, and a function prototype
        // rates coercion from the client's type to itself. Any other prototype type scores
        // Long.MAX_VALUE and so can never match.
        if (fnType instanceof CBuiltinType) {
            return ((CBuiltinType) fnType).rateCoercion(hasType);
        } else if (fnType.getDataType() == DataType.FUNCTION) {
            // Any CType whose data type is FUNCTION is cast to CFunctionType here.
            return ((CFunctionType) fnType).rateCoercionFrom(hasType);
        } else {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public CValue fieldMap(final CValue value, Set<SchemaUtil.CoercionOptions> options,
            CapturedSchemas schemaMap, GenerationContext genCtxt) {
        // This path is taken only when the source is a function type and the options allow
        // captures to be transformed; otherwise the plain coerceFrom path is used.
        if (value.getType() instanceof CFunctionType && SchemaUtil.CoercionOptions.canTransformCaptures(options)) {
            CFunctionType fromType = (CFunctionType) value.getType();
            Expr inputArgumentSchema = CG.literal(fromType.getArgumentSchema());
            // The return types are wrapped in one-field schemas named f0 so they can be passed to
            // the schema-based transformer factory.
            Expr inputReturnTypeSchema = CG.literal(new Schema(null,
                    new Schema.Field[] { new Schema.Field("f0", fromType.getReturnType().createCompleteDataType()) }));
            Expr outputArgumentSchema = CG.literal(getArgumentSchema());
            Expr outputReturnTypeSchema = CG.literal(new Schema(null,
                    new Schema.Field[] { new Schema.Field("f0", getReturnType().createCompleteDataType()) }));
            // The captured schemas are turned into a runtime value once and shared by both
            // transformers.
            Expr capturedSchemas = CaptureManagerGen.generateRuntimeCapturedSchemas(genCtxt, schemaMap, true);
            // The argument transformer runs from this type's argument schema to the source's, with
            // the options inverted, since arguments are passed into the wrapped function. The
            // result transformer runs from the source's result schema to this type's, with the
            // options as given.
            final Expr in = new StaticMethodCall(DataClassFactories.class,
                    "getFieldTransformer",
                    outputArgumentSchema, inputArgumentSchema,
                    literal(SchemaUtil.CoercionOptions.invert(options)), capturedSchemas);
            final Expr out = new StaticMethodCall(DataClassFactories.class,
                    "getFieldTransformer", inputReturnTypeSchema, outputReturnTypeSchema,
                    literal(options), capturedSchemas);
            return new CValue(value.getLocation(), this) {
                @Override
                public Expr componentRef(int i) {
                    assert i == 0;
                    // Unlike coerceFrom, both transformers are created by runtime factory calls
                    // and are always passed, never null.
                    return value.componentRef(i).call("coerce", in, out, inputReturnTypeSchema,
                            CG.literal(value.getType().createCompleteDataType()));
                }
                @Override
                protected String getStringRepImpl() {
                    return value.getStringRep();
                }
            };
        } else {
            return coerceFrom(value);  // Use default implementation.
        }
    }

    /**
     * Builds the generated expression new HashSet(Arrays.asList(new Object[] {...})), holding each
     * enum constant in iteration order; an empty collection gives an empty array and so an empty
     * HashSet.
     */
    private static Expr literal(Collection<? extends Enum<?>> enumSet) {
        Expr[] enumLiterals = new Expr[enumSet.size()];
        int i = 0;
        for (Enum<?> e: enumSet) {
            enumLiterals[i++] = CG.literal(e);
        }
        return new New(HashSet.class,
                (Expr) new StaticMethodCall(Arrays.class, "asList", new NewArray(
                        Object[].class, enumLiterals)));
    }
}
