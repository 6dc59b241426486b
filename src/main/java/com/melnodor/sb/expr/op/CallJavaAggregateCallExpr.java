/*
 * Generates code for an aggregate backed by a user Java class. makeAggregateCallOp resolves the
 * accumulate method and result type through findForTypes. The constructor adds a state field
 * holding a new instance of the class, and the generated init, increment and calculate code call
 * init, accumulate and calculate on that instance. The string form keys a registration that lets
 * equal aggregates in one data class share the window field. Copies keep the accumulate method
 * already resolved.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * The calljava aggregate: a Java class extending {@link AggregateWindow}, one instance of which
 * holds the state of each window. init() starts a window, accumulate(...) takes the values of
 * a row (rows with a null for a primitive parameter are left out), and calculate() gives the
 * result, whose type the accumulate method's {@link CustomFunctionResolver} computes if it has
 * one, else the Java return type of calculate gives.
 */
public class CallJavaAggregateCallExpr extends AggregateFunctionBase {

    private static final String ACCUMULATE = "accumulate", CALCULATE = "calculate", INIT = "init";

    private final Class<?> clazz;
    private final CallJavaUtil.JavaMethodDescriptor accumulate;
    /**
     * These are in the order of accumulate's parameters; incrImpl indexes them against the
     * method's parameter types.
     */
    private final AggregateExpr[] args;

    /** The window instance, a field of the aggregate state. */
    private FieldDecl window;

    private CallJavaAggregateCallExpr(String functionName, Location loc, Class<?> clazz,
            CallJavaUtil.JavaMethodDescriptor accumulate, AggregateExpr[] args) {
        super(functionName, loc, accumulate.getReturnCType(), true, args);
        this.clazz = clazz;
        this.accumulate = accumulate;
        this.args = args;
        // Each state gets its own instance from the public no-argument constructor, whose
        // existence findForTypes has checked.
        this.window = new FieldDecl(clazz, null, Modifier.PUBLIC + Modifier.FINAL, new New(clazz));
        addState(window);
    }

    public static CallJavaAggregateCallExpr makeAggregateCallOp(String functionName, Location loc, Class<?> clazz,
            AggregateExpr[] args) throws ExprException {
        // The argument types alone select the accumulate overload and the result type.
        CType[] types = new CType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getType();
        }
        return new CallJavaAggregateCallExpr(functionName, loc, clazz, findForTypes(loc, clazz, types), args);
    }

    /**
     * The accumulate method of clazz for arguments of the types types, with the type of the
     * aggregate's result; an ExprException if clazz is no aggregate or takes no such arguments.
     */
    public static CallJavaUtil.JavaMethodDescriptor findForTypes(Location loc, Class<?> clazz, CType[] types)
            throws ExprException {
        if (!AggregateWindow.class.isAssignableFrom(clazz)) {
            throw new ExprException(loc, Msg.format("Java class {0} does not extend {1}", clazz.getName(),
                    AggregateWindow.class.getName()));
        }
        try {
            // This only checks that the constructor exists; the instance itself is created by the
            // generated field initializer.
            clazz.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new ExprException(loc, Msg.format("Java class {0} has no public constructor without arguments",
                    clazz.getName()));
        }
        CompleteDataType[] cdts = new CompleteDataType[types.length];
        for (int i = 0; i < types.length; i++) {
            // The null literal has no data type; null stands for it here, which fits any reference
            // parameter but no primitive.
            cdts[i] = CType.NULL.equals(types[i]) ? null : types[i].createCompleteDataType();
        }
        List<Method> methods = CallJavaUtil.getMatchingMethods(loc, clazz, ACCUMULATE, cdts);
        // Exactly one fitting method is required, and it must be an instance method because it is
        // called on the window. Fitting static methods are preferred, so a static accumulate that
        // fits hides every instance overload and ends here.
        if (methods.size() != 1 || Modifier.isStatic(methods.get(0).getModifiers())) {
            throw new ExprException(loc, Msg.format("Java class {0} has {1} public methods {2} taking {3}",
                    clazz.getName(), methods.size(), ACCUMULATE, Arrays.asList(cdts)));
        }
        Method acc = methods.get(0);
        CType result;
        // With a resolver the result type depends on the argument types; otherwise it is the type
        // of calculate's Java return type, looked up here as a method without parameters.
        if (acc.getAnnotation(CustomFunctionResolver.class) != null) {
            result = CallJavaUtil.returnType(loc, acc, cdts);
        } else {
            try {
                result = CallJavaUtil.returnType(loc, clazz.getMethod(CALCULATE), new CompleteDataType[0]);
            } catch (NoSuchMethodException e) {
                throw new ExprException(loc, Msg.format("Java class {0} has no public method {1}()", clazz.getName(),
                        CALCULATE));
            }
        }
        return new CallJavaUtil.JavaMethodDescriptor(acc, result);
    }

    @Override
    protected String getStringRepImpl() {
        // Gives, for example, f('p.Agg', a, b); this same string is the key under which equal
        // aggregates share a window.
        StringBuilder ret = new StringBuilder(getFunctionName()).append("('").append(clazz.getName()).append('\'');
        for (AggregateExpr arg : args) {
            ret.append(", ").append(arg.getStringRep());
        }
        return ret.append(')').toString();
    }

    @Override
    public boolean isPurelyFunctional() {
        return true; // depends only on the values of the window
    }

    @Override
    protected void initImpl(GenerationContext genCtxt) {
        genCtxt.add(window.ref(genCtxt.getWindowObj()).call(INIT));
    }

    @Override
    protected void incrImpl(GenerationContext genCtxt) {
        Class<?>[] params = accumulate.getMethod().getParameterTypes();
        Expr[] values = new Expr[args.length];
        // This is the OR of the null flags of arguments bound to primitive parameters, which
        // cannot receive null; it starts false, so a method with no primitives never skips a row.
        Expr anyNull = CG.literal(false);
        for (int i = 0; i < args.length; i++) {
            CValue v = args[i].calculate(genCtxt);
            values[i] = v.toExternalExpression(genCtxt, params[i]);
            if (params[i].isPrimitive()) {
                anyNull = Op.OR(anyNull, v.nullExpr());
            } else {
                // Reference parameters receive a typed null for a null value, and the casts keep
                // the generated call on the resolved overload. Example: for accumulate(int,
                // String), row (null, "x") is skipped and row (3, null) calls accumulate(3, null).
                values[i] = Op.TERNARY(v.nullExpr(), CG.Null.cast(params[i]), values[i].cast(params[i]));
            }
        }
        GenerationContext ctxt = genCtxt.startIf(Op.NOT(anyNull));
        ctxt.add(window.ref(genCtxt.getWindowObj()).call(ACCUMULATE, values));
        ctxt.endIf();
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        Class<?> retClass;
        try {
            retClass = clazz.getMethod(CALCULATE).getReturnType();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e); // checked by findForTypes
        }
        CVarDecl ret = new CVarDecl(getLocation(), getType()).add(genCtxt);
        // The Java result is held in a local of calculate's return class, so calculate is called
        // once and the value is then tested and converted.
        VarDecl result = new VarDecl(Type.forClass(retClass), null, window.ref(genCtxt.getWindowObj()).call(CALCULATE));
        genCtxt.add(result);
        GenerationContext ctxt = genCtxt;
        // Only a reference result can be null; a null result sets the expression result to null,
        // and the conversion below goes in the else branch.
        if (!retClass.isPrimitive()) {
            ctxt = genCtxt.startIf(result.isNull());
            ret.setNull(ctxt);
            ctxt = ctxt.addElse();
        }
        // Classes with an unwrapper (boxed numbers, primitives, CharSequence and the like) convert
        // through it; any other class is left to the result type's fromJavaObject.
        if (CallJavaUtil.getUnwrapper(retClass) != null) {
            ret.assignFrom(ctxt, getType(), CallJavaUtil.makeArgUnwrapper(result, retClass));
        } else {
            ret.assignFrom(ctxt, getType().fromJavaObject(ctxt, result.ref()));
        }
        if (!retClass.isPrimitive()) {
            ctxt.endIf();
        }
        return ret;
    }

    @Override
    public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
        super.setupInnerDataClass(dataClass, key);
        // Registers this aggregate under the hash of key and its string form, which
        // setInnerDataClass looks up later.
        dataClass.putRef(prepareHash(key, getStringRepImpl()), this);
    }

    /** Shares the window of the equal aggregate registered under the same key. */
    @Override
    public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
        super.setInnerDataClass(dataClass, key);
        CallJavaAggregateCallExpr agg = dataClass.getIns(prepareHash(key, getStringRepImpl()), this);
        // Takes over the registered aggregate's window field, so equal aggregates in the data
        // class refer to one field; this relies on setupInnerDataClass having registered under the
        // same key.
        this.window = agg.window;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The accumulate method resolved for the old children is kept; it is not resolved again
        // for the new children's types.
        return new CallJavaAggregateCallExpr(getFunctionName(), getLocation(), clazz, accumulate,
                children.toArray(new AggregateExpr[children.size()]));
    }
}
